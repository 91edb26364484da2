// Stand-in for the stub server, which deploys stubs onto agent machines and is not part of this
// project: it implements StubsService from stubs/stubs.txt and deploys nothing.
package com.talnoro.ghTester.ant.vie.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Plain stand-in for the stub server: locates stubs listed in stubs/stubs.txt, and reports the
 * i-th instance it starts as DEPLOYING until i seconds after the start, then RUNNING.
 */
public class LocalStubsService implements StubsService {
	private final String stubName;
	private long startMillis;

	public LocalStubsService(String stubName) {
		this.stubName = stubName;
	}

	@Override
	public List<StubDefinition> locateStubs() throws IOException {
		List<StubDefinition> stubs = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get("stubs", "stubs.txt"))) {
			String[] fields = line.trim().split("\\s+", 3);
			if (fields[0].equals(this.stubName)) {
				stubs.add(new StubDefinition(fields[0], fields[0], fields[1], fields[2]));
			}
		}
		return stubs;
	}

	@Override
	public List<StubInstance> startStub(StubDefinition stubDefinition,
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
		this.startMillis = System.currentTimeMillis();
		List<StubInstance> instances = new ArrayList<>();
		for (int i = 1; i <= instanceCount; i++) {
			instances.add(new StubInstance(stubDefinition.getName() + "/" + i, "DEPLOYING"));
		}
		return instances;
	}

	@Override
	public StubInstance getInstance(StubInstance instance) {
		String href = instance.getHref();
		int i = Integer.parseInt(href.substring(href.lastIndexOf('/') + 1));
		boolean running = System.currentTimeMillis() - this.startMillis >= i * 1000L;
		return new StubInstance(href, running ? "RUNNING" : "DEPLOYING");
	}
}
