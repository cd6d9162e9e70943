/*
 * Builds a path on an instance's base URL one escaped segment at a time.
 */
package io.toro.coder.integrate.api.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A URL on an instance, built segment by segment from its base URL.
 */
public class CoderUrl {

	private final StringBuilder url;

	public CoderUrl(String baseUrl) {
		// Trailing slashes are trimmed so that each appended segment starts with exactly one
		// slash.
		this.url = new StringBuilder(baseUrl.replaceAll("/+$", ""));
	}

	public CoderUrl withCoderApi() {
		return paths("api", "coder");
	}

	public CoderUrl paths(String... segments) {
		for (String segment : segments) {
			// URLEncoder turns a space into +, which a path reads as a literal plus, so + becomes
			// %20: "my service" becomes my%20service.
			url.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
		}
		return this;
	}

	@Override
	public String toString() {
		return url.toString();
	}
}
