/*
 * Tests how StubStarter waits on the instances it starts. In synchronous mode it keeps polling the
 * stubs service until every instance reports RUNNING, and it finishes with ACTION_ERROR when one
 * reports ERROR. It returns at once when no stub is located or when it runs asynchronously. Each
 * threaded test runs startStub on a daemon thread through StubStarterRunnable and sleeps three
 * polling intervals. It then suspends the thread, resets and replays the strict mock with new
 * getInstance answers, and resumes. The runnable hands the exit code, or any throwable, back to
 * the test thread.
 */
package com.talnoro.ghTester.ant.vie.stubs;

import static org.easymock.classextension.EasyMock.anyBoolean;
import static org.easymock.classextension.EasyMock.anyObject;
import static org.easymock.classextension.EasyMock.createStrictMock;
import static org.easymock.classextension.EasyMock.eq;
import static org.easymock.classextension.EasyMock.expect;
import static org.easymock.classextension.EasyMock.replay;
import static org.easymock.classextension.EasyMock.reset;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class StubStarterTest {
	/**
	 * The 10000 ms timeout stops the test if the starter never finishes polling.
	 */
	@Test(timeout= 10000)
	public void testTwoInstancesSynchronous() throws Throwable {

		StubDefinition stubDef = new StubDefinition("stubDef", "stubDef", "1.0", "Stub Def");

		String stubInstance1Href = "stub1";
		String stubInstance2Href = "stub2";


		// A strict mock also checks the order of calls. The andStubReturn answers below can be
		// returned any number of times, so repeated polling never runs out of recorded calls.
		StubsService serviceMock = createStrictMock(StubsService.class);

		expect(serviceMock.locateStubs()).andStubReturn(Arrays.asList(stubDef));
		// EasyMock needs every argument to be a matcher once one is, so stubDef and the count 2
		// are wrapped in eq() and the rest accept anything. Both returned instances start as
		// DEPLOYING.
		expect(serviceMock.startStub(
						eq(stubDef),
						(ResponseTimeConfiguration)anyObject(),
						(DisableStubPerformanceOptimisationState)anyObject(),
						(WorkerThreadCount) anyObject(),
						eq(2),
						(List)anyObject(),
						anyBoolean(),
						(List)anyObject(),
						(String)anyObject(),
						anyBoolean(),
						(Set)anyObject(),
						(Set)anyObject()))
				.andStubReturn(Arrays.asList(new StubInstance(stubInstance1Href, "DEPLOYING"), new StubInstance(stubInstance2Href, "DEPLOYING")));
		// These answers are matched by equals against the DEPLOYING instances that startStub
		// returned. In the first phase both stay DEPLOYING, so the starter has to keep waiting.
		expect(serviceMock.getInstance(new StubInstance(stubInstance1Href, "DEPLOYING"))).andStubReturn(    new StubInstance(stubInstance1Href,"DEPLOYING"));
		expect(serviceMock.getInstance(new StubInstance(stubInstance2Href, "DEPLOYING"))).andStubReturn(    new StubInstance(stubInstance1Href,"DEPLOYING"));
		replay(serviceMock);

		// The false second argument selects the synchronous mode that these tests poll. The 2 is
		// the instance count that the eq(2) expectation requires.
		StubStarter stubStarter = new StubStarter(
				serviceMock,
				false,
				null,
				null,
				null,
				2,
				null,
				false,
				null,
				null,
				false,
				Collections.<String>emptySet(),
				Collections.<String>emptySet());

		// Setting the field directly makes each wait below 3 × 500 = 1500 ms, which leaves room
		// for several polls per phase.
		stubStarter.pollingIntervalMillis = 500;

		StubStarterRunnable runnable = new StubStarterRunnable(stubStarter);
		Thread t = new Thread(runnable);
		// As a daemon, a worker that is still polling cannot keep the JVM alive after the test
		// ends.
		t.setDaemon(true);

		t.start();
		Thread.sleep(3* stubStarter.pollingIntervalMillis);

		Assert.assertFalse("Stub Starter should wait for first stub", runnable.isCompleted());

		// The worker is suspended before the mock is reset, so it cannot call the mock while the
		// expectations are being replaced.
		t.suspend();

		System.out.println("When the first stub has started");
		// When the first stub has started
		reset(serviceMock);
		// Only the first instance is now RUNNING and the second is still DEPLOYING, so completion
		// must still wait.
		expect(serviceMock.getInstance(new StubInstance(stubInstance1Href, "DEPLOYING"))).andStubReturn(    new StubInstance(stubInstance1Href, "RUNNING"));
		expect(serviceMock.getInstance(new StubInstance(stubInstance2Href, "DEPLOYING"))).andStubReturn(    new StubInstance(stubInstance1Href, "DEPLOYING"));
		replay(serviceMock);
		t.resume();
		Thread.sleep(3* stubStarter.pollingIntervalMillis);

		// isCompleted rethrows any throwable from the worker, so a mock failure shows up here
		// rather than as a plain false.
		Assert.assertFalse("Stub Starter should wait for second stub", runnable.isCompleted());

		t.suspend();

		System.out.println("When the second stub has started");
		// When the second stub has started
		reset(serviceMock);
		expect(serviceMock.getInstance(new StubInstance(stubInstance1Href, "DEPLOYING"))).andStubReturn(    new StubInstance(stubInstance1Href, "RUNNING"));
		// With both answers RUNNING, the next poll should let startStub return within the
		// following 1500 ms.
		expect(serviceMock.getInstance(new StubInstance(stubInstance2Href, "DEPLOYING"))).andStubReturn(    new StubInstance(stubInstance1Href, "RUNNING"));
		replay(serviceMock);
		t.resume();
		Thread.sleep(3* stubStarter.pollingIntervalMillis);

		Assert.assertTrue("Stub Starter should have completed", runnable.isCompleted());
		// Success needs every instance to have reached RUNNING.
		Assert.assertEquals("Exit code", ExitCode.SUCCESS, runnable.getExitCode());
	}

	@Test(timeout= 10000)
	public void testTwoInstancesSynchronousSecondFails() throws Throwable {

		StubDefinition stubDef = new StubDefinition("stubDef", "stubDef", "1.0", "Stub Def");

		String stubInstance1Href = "stub1";
		String stubInstance2Href = "stub2";


		StubsService serviceMock = createStrictMock(StubsService.class);

		expect(serviceMock.locateStubs()).andStubReturn(Arrays.asList(stubDef));
		expect(serviceMock.startStub(
				eq(stubDef),
				(ResponseTimeConfiguration)anyObject(),
				(DisableStubPerformanceOptimisationState)anyObject(),
				(WorkerThreadCount) anyObject(),
				eq(2),
				(List)anyObject(),
				anyBoolean(),
				(List)anyObject(),
				(String)anyObject(),
				anyBoolean(),
				(Set)anyObject(),
				(Set)anyObject()))
				.andStubReturn(Arrays.asList(new StubInstance(stubInstance1Href, "DEPLOYING"), new StubInstance(stubInstance2Href, "DEPLOYING")));
		expect(serviceMock.getInstance(new StubInstance(stubInstance1Href, "DEPLOYING"))).andStubReturn(    new StubInstance(stubInstance1Href,"DEPLOYING"));
		expect(serviceMock.getInstance(new StubInstance(stubInstance2Href, "DEPLOYING"))).andStubReturn(    new StubInstance(stubInstance1Href,"DEPLOYING"));
		replay(serviceMock);

		StubStarter stubStarter = new StubStarter(
				serviceMock,
				false,
				null,
				null,
				null,
				2,
				null,
				false,
				null,
				null,
				false,
				Collections.<String>emptySet(),
				Collections.<String>emptySet());

		stubStarter.pollingIntervalMillis = 500;

		StubStarterRunnable runnable = new StubStarterRunnable(stubStarter);
		Thread t = new Thread(runnable);
		t.setDaemon(true);

		t.start();
		Thread.sleep(3* stubStarter.pollingIntervalMillis);
		// Unlike the first test, there is no assertion before this phase change; the worker is
		// just paused after the first 1500 ms.
		t.suspend();

		System.out.println("When the first stub has started");
		// When the first stub has started
		reset(serviceMock);
		expect(serviceMock.getInstance(new StubInstance(stubInstance1Href, "DEPLOYING"))).andStubReturn(    new StubInstance(stubInstance1Href, "RUNNING"));
		// One ERROR answer must end the wait with ACTION_ERROR, even though the other instance is
		// RUNNING.
		expect(serviceMock.getInstance(new StubInstance(stubInstance2Href, "DEPLOYING"))).andStubReturn(    new StubInstance(stubInstance1Href, "ERROR"));
		replay(serviceMock);
		t.resume();
		Thread.sleep(3* stubStarter.pollingIntervalMillis);
		// Two waits give 3000 ms for the starter to see the ERROR and return.
		Thread.sleep(3* stubStarter.pollingIntervalMillis);


		Assert.assertTrue("Stub Starter should have completed", runnable.isCompleted());
		Assert.assertEquals("Exit code", ExitCode.ACTION_ERROR, runnable.getExitCode());
	}


	@Test(timeout= 10000)
	public void testTwoInstancesSynchronousSecondStartsFirst() throws Throwable {

		StubDefinition stubDef = new StubDefinition("stubDef", "stubDef", "1.0", "Stub Def");

		String stubInstance1Href = "stub1";
		String stubInstance2Href = "stub2";


		StubsService serviceMock = createStrictMock(StubsService.class);

		expect(serviceMock.locateStubs()).andStubReturn(Arrays.asList(stubDef));
		expect(serviceMock.startStub(
				eq(stubDef),
				(ResponseTimeConfiguration)anyObject(),
				(DisableStubPerformanceOptimisationState)anyObject(),
				(WorkerThreadCount) anyObject(),
				eq(2),
				(List)anyObject(),
				anyBoolean(),
				(List)anyObject(),
				(String)anyObject(),
				anyBoolean(),
				(Set)anyObject(),
				(Set)anyObject()))
				.andStubReturn(Arrays.asList(new StubInstance(stubInstance1Href, "DEPLOYING"), new StubInstance(stubInstance2Href, "DEPLOYING")));
		expect(serviceMock.getInstance(new StubInstance(stubInstance1Href, "DEPLOYING"))).andStubReturn(    new StubInstance(stubInstance1Href,"DEPLOYING"));
		expect(serviceMock.getInstance(new StubInstance(stubInstance2Href, "DEPLOYING"))).andStubReturn(    new StubInstance(stubInstance1Href,"DEPLOYING"));
		replay(serviceMock);

		StubStarter stubStarter = new StubStarter(
				serviceMock,
				false,
				null,
				null,
				null,
				2,
				null,
				false,
				null,
				null,
				false,
				Collections.<String>emptySet(),
				Collections.<String>emptySet());

		stubStarter.pollingIntervalMillis = 500;

		StubStarterRunnable runnable = new StubStarterRunnable(stubStarter);
		Thread t = new Thread(runnable);
		t.setDaemon(true);

		t.start();
		Thread.sleep(3* stubStarter.pollingIntervalMillis);
		t.suspend();

		System.out.println("When the first stub has started");
		// When the first stub has started
		reset(serviceMock);
		expect(serviceMock.getInstance(new StubInstance(stubInstance1Href, "DEPLOYING"))).andStubReturn(    new StubInstance(stubInstance1Href, "RUNNING"));
		// Both answers switch to RUNNING in the same phase, so the starter should succeed
		// whichever instance it finds ready first.
		expect(serviceMock.getInstance(new StubInstance(stubInstance2Href, "DEPLOYING"))).andStubReturn(    new StubInstance(stubInstance1Href, "RUNNING"));
		replay(serviceMock);
		t.resume();
		Thread.sleep(3* stubStarter.pollingIntervalMillis);
		Thread.sleep(3* stubStarter.pollingIntervalMillis);


		Assert.assertTrue("Stub Starter should have completed", runnable.isCompleted());
		Assert.assertEquals("Exit code", ExitCode.SUCCESS, runnable.getExitCode());
	}
	@Test(timeout= 10000)
	public void testNoStubLocatedAndAsynchronous() throws Throwable {

		StubDefinition stubDef = new StubDefinition("stubDef", "stubDef", "1.0", "Stub Def");

		// No stub located: ACTION_ERROR, and the strict mock fails on any startStub call.
		StubsService serviceMock = createStrictMock(StubsService.class);
		expect(serviceMock.locateStubs()).andReturn(Collections.<StubDefinition>emptyList());
		replay(serviceMock);
		// locateStubs is recorded with andReturn, so it is allowed exactly once. Under a strict
		// mock, any later startStub call would fail the test.
		Assert.assertEquals("Exit code", ExitCode.ACTION_ERROR, new StubStarter(serviceMock, false, null, null, null, 2, null, false, null, null, false,
				Collections.<String>emptySet(), Collections.<String>emptySet()).startStub());

		// Asynchronous: SUCCESS once started, and the strict mock fails on any getInstance call.
		reset(serviceMock);
		expect(serviceMock.locateStubs()).andReturn(Arrays.asList(stubDef));
		// No matchers are used here, so the arguments must match exactly. Everything passed to the
		// constructor after the mode flag, from the three nulls through the count 2 to the two
		// empty sets, is expected to reach startStub in the same order, behind stubDef.
		expect(serviceMock.startStub(stubDef, null, null, null, 2, null, false, null, null, false,
				Collections.<String>emptySet(), Collections.<String>emptySet()))
				.andReturn(Arrays.asList(new StubInstance("stub1", "DEPLOYING")));
		replay(serviceMock);
		// Passing true as the second argument means the starter returns SUCCESS without polling.
		// No getInstance is recorded, so a poll would fail the strict mock.
		Assert.assertEquals("Exit code", ExitCode.SUCCESS, new StubStarter(serviceMock, true, null, null, null, 2, null, false, null, null, false,
				Collections.<String>emptySet(), Collections.<String>emptySet()).startStub());
	}
	/**
	 * This wraps a blocking startStub call so that the test thread can sleep, swap the mock's
	 * answers and check progress while the call runs.
	 */
	private class StubStarterRunnable implements  Runnable {
		public StubStarter  stubStarter;
		/**
		 * These fields are volatile so that writes made on the worker thread are visible to the
		 * test thread's checks.
		 */
		public volatile Throwable exception;
		private volatile boolean completed = false;
		private volatile ExitCode exitCode;

		private StubStarterRunnable(StubStarter stubStarter) {
			this.stubStarter = stubStarter;
		}

		@Override
		public void run() {
			try {
				this.exitCode = this.stubStarter.startStub();
				// completed becomes true only after startStub returns normally. A throwable leaves
				// it false and is stored instead.
				this.completed = true;
			} catch (Throwable e) {
				this.exception = e;
				// The trace is printed because the worker thread's failure would otherwise only
				// surface when the test thread next asks for the result.
				e.printStackTrace();
			}
		}

		public boolean isCompleted() throws Throwable {
			if (this.exception != null) {
				throw this.exception;
			}
			return this.completed;
		}

		/**
		 * If the worker stored a throwable, it is rethrown here, so the assertion fails with the
		 * real cause instead of comparing a null exit code.
		 */
		public ExitCode getExitCode() throws Throwable {
			if (this.exception != null) {
				throw this.exception;
			}
			return this.exitCode;
		}
	}
}
