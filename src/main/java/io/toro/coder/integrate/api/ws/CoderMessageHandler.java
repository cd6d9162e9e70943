/*
 * The callback for one received message, given its destination, all its headers and the body text.
 */
package io.toro.coder.integrate.api.ws;

import java.util.List;
import java.util.Map;

public interface CoderMessageHandler {

	public void handleMessage(String topic, Map<String, List<String>> headers, String message);

}
