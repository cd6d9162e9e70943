/*
 * An immutable pair of name and base URL; the store keys instances by name, and the HTTP and
 * WebSocket clients build their addresses from the URL.
 */
package io.toro.coder.integrate.api;

/**
 * An Integrate instance: its name is the workspace project that holds its packages, its URL the
 * base of its HTTP API and WebSocket.
 */
public class IntegrateInstance {

	private final String name;

	private final String url;

	public IntegrateInstance(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
