package com.talnoro.ghTester.ant.vie.stubs;

/**
 * How a start ended; the start exits with the ordinal, so SUCCESS is status 0.
 */
public enum ExitCode {
	/**
	 * Ordinals are the exit statuses, so reordering them changes what callers see.
	 */
	SUCCESS,
	ACTION_ERROR
}
