/*
 * Tests a portal access filter end to end by starting an embedded Jetty server on the webapp
 * directory and sending raw HTTP requests with and without a Referer. It also calls the filter's
 * substring-matching helper directly. Each response is read to end of stream and cut at the first
 * blank line, so its body can be compared with the forbidden marker.
 */
package com.welmeren.crm.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class PortalAccessFilterTest {

	/**
	 * The exact body the filter returns when it blocks a request.
	 */
	private static final String FORBIDDEN = "// ACCESS FORBIDDEN";

	@Test
	public void webAppLetsOnlyRequestsWithRefererOrResourcesPathThroughAndPortalMenuOnlyToDeclaredPaths() throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// No port is set, so Jetty picks a free one, which is read back after start.
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
		try {
			int port = connector.getLocalPort();
			assertEquals(FORBIDDEN, body(get(port, "/portal/menu", null)));
			assertEquals(FORBIDDEN, body(get(port, "/portal/menu", "")));
			String withReferer = get(port, "/portal/menu", "http://localhost/crm");
			// A 404 instead of the forbidden body shows the request got past the filter.
			assertTrue(withReferer, withReferer.startsWith("HTTP/1.1 404"));
			assertEquals(FORBIDDEN, body(get(port, "/portal/menu", "http://localhost/portal/menu")));
			String declared = get(port, "/js/crm-services.js", "http://localhost/portal/menu");
			assertTrue(declared, declared.startsWith("HTTP/1.1 404"));
			String resources = get(port, "/resources/crm/info", null);
			assertTrue(resources, resources.startsWith("HTTP/1.1 404"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void stringContainsItemFromListLooksForEachItemInTheString() {
		ArrayList<String> items = new ArrayList<String>(Arrays.asList("/js/api", "/resources/report/print"));
		// Matches because "/resources/report/print" occurs inside the URL; no item occurs in the
		// second string.
		assertTrue(PortalAccessFilter.stringContainsItemFromList("/crm/resources/report/print?id=1", items));
		assertFalse(PortalAccessFilter.stringContainsItemFromList("/crm/html/task/task.js", items));
	}

	private static String get(int port, String path, String referer) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// HTTP/1.0 makes the server close the connection after replying, which ends the read
			// loop. A null referer leaves the header out; an empty one sends the header with no
			// value.
			String request = "GET " + path + " HTTP/1.0\r\n" + (referer == null ? "" : "Referer: " + referer + "\r\n") + "\r\n";
			OutputStream out = socket.getOutputStream();
			out.write(request.getBytes(StandardCharsets.US_ASCII));
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1;) {
				response.write(buffer, 0, read);
			}
			// ISO-8859-1 maps every byte to one char, so any body decodes.
			return response.toString("ISO-8859-1");
		}
	}

	private static String body(String response) {
		// If there is no blank line, indexOf gives -1 and the text from index 3 is returned.
		return response.substring(response.indexOf("\r\n\r\n") + 4);
	}
}
