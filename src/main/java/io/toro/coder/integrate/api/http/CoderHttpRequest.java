/*
 * A fluent builder for one request to an instance: each call changes this object and returns it,
 * and a subclass sends the request in execute.
 */
package io.toro.coder.integrate.api.http;

import java.io.IOException;
import java.util.function.UnaryOperator;

/**
 * A request to an instance: GET unless post is called, with an optional JSON body.
 */
public abstract class CoderHttpRequest {

	protected String method = "GET";

	protected Object body;

	/**
	 * Starts at the instance's base URL; url() replaces it with the builder's result, e.g. url ->
	 * url.withCoderApi().paths(...).
	 */
	protected CoderUrl url;

	protected CoderHttpRequest(String baseUrl) {
		this.url = new CoderUrl(baseUrl);
	}

	public CoderHttpRequest post() {
		method = "POST";
		return this;
	}

	public CoderHttpRequest bodyJSON(Object body) {
		this.body = body;
		return this;
	}

	public CoderHttpRequest url(UnaryOperator<CoderUrl> builder) {
		url = builder.apply(url);
		return this;
	}

	/**
	 * The content is the body as text for String, else read from JSON, whatever the status.
	 */
	public abstract <T> CoderHttpResponse<T> execute(Class<T> type) throws IOException;

}
