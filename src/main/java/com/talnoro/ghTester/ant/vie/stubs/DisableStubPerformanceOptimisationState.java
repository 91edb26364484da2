package com.talnoro.ghTester.ant.vie.stubs;

/**
 * The performance optimisation option handed on to the stub server.
 */
public class DisableStubPerformanceOptimisationState {
}
