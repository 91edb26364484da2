package com.talnoro.ghTester.ant.vie.stubs;

import java.util.Collections;

/**
 * The command-line start: starts a stub through the stand-in stub server and exits with the
 * ExitCode's ordinal.
 */
public class StartStub {
	public static void main(String[] args) throws Exception {
		// Too few arguments exit with status 1, the same status as ACTION_ERROR.
		if (args.length < 2) {
			System.err.println("Usage: StartStub <stub name> <instance count> [true to return without waiting]");
			System.exit(1);
		}
		// Only a third argument of "true", in any case, skips waiting.
		StubStarter stubStarter = new StubStarter(
				new LocalStubsService(args[0]),
				args.length > 2 && Boolean.parseBoolean(args[2]),
				null,
				null,
				null,
				Integer.parseInt(args[1]),
				Collections.<String>emptyList(),
				false,
				Collections.<String>emptyList(),
				null,
				false,
				Collections.<String>emptySet(),
				Collections.<String>emptySet());
		System.exit(stubStarter.startStub().ordinal());
	}
}
