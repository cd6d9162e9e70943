/*
 * Implements the request builder with HttpURLConnection. execute opens the built URL, writes the
 * body as JSON only when one is set, then reads the whole response body and decodes it into the
 * requested type. For a status of 400 or above the body is read from the error stream, so an error
 * answer comes back as content and is not thrown.
 */
package io.toro.coder.integrate.api.http.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.http.CoderHttpRequest;
import io.toro.coder.integrate.api.http.CoderHttpResponse;
import io.toro.coder.integrate.api.http.CoderHttpService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.osgi.service.component.annotations.Component;

/**
 * Sends the requests with the JDK's HttpURLConnection, bodies as JSON through Jackson.
 */
@Component(service = CoderHttpService.class)
public class JdkCoderHttpService implements CoderHttpService {

	private final ObjectMapper mapper = new ObjectMapper();

	@Override
	public CoderHttpRequest from(IntegrateInstance instance) {
		return new CoderHttpRequest(instance.getUrl()) {

			@Override
			public <T> CoderHttpResponse<T> execute(Class<T> type) throws IOException {
				HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
				connection.setRequestMethod(method);
				if (body != null) {
					// setDoOutput must come before getOutputStream, and the body has to be written
					// before getResponseCode so that it is sent with the request.
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json");
					try (OutputStream out = connection.getOutputStream()) {
						mapper.writeValue(out, body);
					}
				}
				int status = connection.getResponseCode();
				String text = "";
				try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
					// getErrorStream can be null when the server sent no body, and then the text
					// stays empty.
					if (in != null)
						text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
				// String asks for the raw text; a blank body maps to null instead of making
				// Jackson fail on empty input.
				T content = type == String.class ? type.cast(text) : text.isBlank() ? null : mapper.readValue(text, type);
				return new CoderHttpResponse<>(status, connection.getResponseMessage(), content);
			}
		};
	}
}
