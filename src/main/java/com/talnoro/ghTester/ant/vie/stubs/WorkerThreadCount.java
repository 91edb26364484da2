package com.talnoro.ghTester.ant.vie.stubs;

/**
 * The worker thread count option handed on to the stub server.
 */
public class WorkerThreadCount {
}
