package com.talnoro.ghTester.ant.vie.stubs;

import java.util.Objects;

/**
 * One started instance of a stub, with its state as the stub server reports it (DEPLOYING,
 * RUNNING or ERROR).
 */
public class StubInstance {
	private final String href;
	private final String state;

	public StubInstance(String href, String state) {
		this.href = href;
		this.state = state;
	}

	public String getHref() {
		return this.href;
	}

	public String getState() {
		return this.state;
	}

	/**
	 * Equality covers href and state, so an expectation keyed on a DEPLOYING instance misses the
	 * same href in any other state.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof StubInstance)) {
			return false;
		}
		StubInstance instance = (StubInstance) other;
		return Objects.equals(this.href, instance.href) && Objects.equals(this.state, instance.state);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.href, this.state);
	}
}
