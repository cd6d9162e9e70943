/*
 * The status, status text and decoded body of one answer; the content is null when a body meant
 * for a non-String type was blank.
 */
package io.toro.coder.integrate.api.http;

public class CoderHttpResponse<T> {

	private final int status;

	private final String statusMessage;

	private final T content;

	public CoderHttpResponse(int status, String statusMessage, T content) {
		this.status = status;
		this.statusMessage = statusMessage;
		this.content = content;
	}

	public int getStatus() {
		return status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public T getContent() {
		return content;
	}
}
