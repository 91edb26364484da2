package com.talnoro.ghTester.ant.vie.stubs;

/**
 * The response time option handed on to the stub server.
 */
public class ResponseTimeConfiguration {
}
