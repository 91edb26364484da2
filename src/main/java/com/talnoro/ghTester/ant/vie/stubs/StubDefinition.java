/*
 * Holds the four strings of one located stub as given. Only the name can be read back, and
 * StubStarter prints it when instances start.
 */
package com.talnoro.ghTester.ant.vie.stubs;

/**
 * A stub published on the stub server.
 */
public class StubDefinition {
	private final String href;
	private final String name;
	private final String version;
	private final String description;

	public StubDefinition(String href, String name, String version, String description) {
		this.href = href;
		this.name = name;
		this.version = version;
		this.description = description;
	}

	public String getName() {
		return this.name;
	}
}
