package com.talnoro.ghTester.ant.vie.stubs;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * The tool's view of the stub server, which keeps published stubs and deploys their instances
 * onto agent machines.
 */
public interface StubsService {
	/** Returns the published stubs that this service was set up to look for. */
	List<StubDefinition> locateStubs() throws IOException;

	/** Asks the server to start instanceCount instances and returns them as first reported. */
	List<StubInstance> startStub(StubDefinition stubDefinition,
			ResponseTimeConfiguration responseTimeConfiguration,
			DisableStubPerformanceOptimisationState disableStubPerformanceOptimisationState,
			WorkerThreadCount workerThreadCount,
			int instanceCount,
			List<String> listOption1,
			boolean flagOption1,
			List<String> listOption2,
			String stringOption,
			boolean flagOption2,
			Set<String> setOption1,
			Set<String> setOption2) throws IOException;

	/** Returns the instance with its current state. */
	StubInstance getInstance(StubInstance instance) throws IOException;
}
