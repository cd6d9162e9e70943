/*
 * The entry point for requests: each call starts a fresh request at the instance's URL.
 */
package io.toro.coder.integrate.api.http;

import io.toro.coder.integrate.api.IntegrateInstance;

/**
 * Builds requests to an instance's HTTP API.
 */
public interface CoderHttpService {

	public CoderHttpRequest from(IntegrateInstance instance);

}
