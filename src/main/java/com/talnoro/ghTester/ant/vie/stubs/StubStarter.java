/*
 * Starts the first stub the service locates and then, unless told to return at once, waits for its
 * instances to come up. The constructor only stores the options, and startStub passes all of them
 * unchanged to StubsService.startStub. It then prints each returned instance and, when waiting,
 * re-queries every instance after each sleep of pollingIntervalMillis. StartStub uses the ordinal
 * of the resulting ExitCode as the process status.
 */
package com.talnoro.ghTester.ant.vie.stubs;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Starts the first stub that the stub server locates and, unless asynchronous, polls each started
 * instance until all report RUNNING or one reports ERROR.
 */
public class StubStarter {
	private final StubsService stubsService;
	private final boolean asynchronous;
	private final ResponseTimeConfiguration responseTimeConfiguration;
	private final DisableStubPerformanceOptimisationState disableStubPerformanceOptimisationState;
	private final WorkerThreadCount workerThreadCount;
	private final int instanceCount;
	private final List<String> listOption1;
	private final boolean flagOption1;
	private final List<String> listOption2;
	private final String stringOption;
	private final boolean flagOption2;
	private final Set<String> setOption1;
	private final Set<String> setOption2;
	/**
	 * Sleep before every polling round, the first included. It is package-visible and not final,
	 * so code in the same package can change it before startStub.
	 */
	long pollingIntervalMillis = 1000;

	public StubStarter(StubsService stubsService,
			boolean asynchronous,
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
			Set<String> setOption2) {
		this.stubsService = stubsService;
		this.asynchronous = asynchronous;
		this.responseTimeConfiguration = responseTimeConfiguration;
		this.disableStubPerformanceOptimisationState = disableStubPerformanceOptimisationState;
		this.workerThreadCount = workerThreadCount;
		this.instanceCount = instanceCount;
		this.listOption1 = listOption1;
		this.flagOption1 = flagOption1;
		this.listOption2 = listOption2;
		this.stringOption = stringOption;
		this.flagOption2 = flagOption2;
		this.setOption1 = setOption1;
		this.setOption2 = setOption2;
	}

	public ExitCode startStub() throws IOException, InterruptedException {
		List<StubDefinition> stubs = this.stubsService.locateStubs();
		if (stubs.isEmpty()) {
			System.out.println("No stub found");
			return ExitCode.ACTION_ERROR;
		}
		// Only the first located stub is started, even when several match.
		List<StubInstance> instances = this.stubsService.startStub(stubs.get(0),
				this.responseTimeConfiguration,
				this.disableStubPerformanceOptimisationState,
				this.workerThreadCount,
				this.instanceCount,
				this.listOption1,
				this.flagOption1,
				this.listOption2,
				this.stringOption,
				this.flagOption2,
				this.setOption1,
				this.setOption2);
		for (StubInstance instance : instances) {
			System.out.println("Started " + stubs.get(0).getName() + " instance " + instance.getHref());
		}
		if (this.asynchronous) {
			return ExitCode.SUCCESS;
		}
		boolean allRunning;
		do {
			Thread.sleep(this.pollingIntervalMillis);
			allRunning = true;
			for (StubInstance instance : instances) {
				// The listed instances keep the state first reported, so each round asks the
				// service for a fresh copy of the same instance.
				String state = this.stubsService.getInstance(instance).getState();
				// An ERROR from any instance ends the wait at once with ACTION_ERROR, even if
				// others already report RUNNING.
				if ("ERROR".equals(state)) {
					System.out.println("Instance " + instance.getHref() + " reports ERROR");
					return ExitCode.ACTION_ERROR;
				}
				// Stays false once any instance is not RUNNING. For example, states RUNNING,
				// DEPLOYING, RUNNING leave it false, so another round follows. An instance that
				// never reaches RUNNING or ERROR keeps the loop going.
				allRunning &= "RUNNING".equals(state);
			}
		} while (!allRunning);
		System.out.println("All " + instances.size() + " instances are RUNNING");
		return ExitCode.SUCCESS;
	}
}
