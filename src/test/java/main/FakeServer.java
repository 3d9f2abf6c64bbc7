/*
 * Listens on a loopback socket on a port the system picks, accepting connections on one daemon
 * thread and serving each connection on a daemon thread of its own. Each connection is read line
 * by line and cut into documents at a line that ends with a closing request or response tag. Every
 * document is added to received, and a request document is answered with whatever answer returns
 * for it, unless that is null. Tests replace answer to script replies, read received directly or
 * through requests, and end connections with dropConnections or close.
 */
package main;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A server socket of the tests on 127.0.0.1: it keeps every document it receives and answers each
 * request with what answer gives, by default an acceptance with code 200.
 */
class FakeServer implements Closeable {
	final ServerSocket server;
	final List<String> received = new CopyOnWriteArrayList<>();
	final List<Socket> sockets = new CopyOnWriteArrayList<>();
	/**
	 * The default reply copies the request's id and version and reports status type 1 with code
	 * 200. The field is volatile so that a reply function set by a test thread is seen by the
	 * serving threads.
	 */
	volatile Function<String, String> answer = request -> response(attribute(request, "id"),
			attribute(request, "version"), 1, 200);

	FakeServer() throws IOException {
		// Port 0 lets the system choose a free port, which port() reads back; the backlog is 50
		// and only the loopback address is bound.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			try {
				// The loop ends only when accept throws, which happens once close shuts the server
				// socket.
				while (true) {
					Socket socket = server.accept();
					// Sockets stay in this list after they close, so dropConnections may close
					// some a second time.
					sockets.add(socket);
					daemon(() -> serve(socket));
				}
			} catch (IOException e) {
				// closed
			}
		});
	}

	int port() {
		return server.getLocalPort();
	}

	private void serve(Socket socket) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			StringBuilder document = new StringBuilder();
			String line;
			// Text after the last closing tag stays in the buffer and is dropped when the stream
			// ends.
			while ((line = in.readLine()) != null) {
				document.append(line).append('\n');
				// Only the end of each line is checked, so a closing tag followed by more text on
				// the same line does not end a document.
				if (line.endsWith("</OAP-request>") || line.endsWith("</OAP-response>")) {
					String xml = document.toString();
					document.setLength(0);
					received.add(xml);
					// Responses are recorded but never answered; only a document containing a
					// request start tag reaches answer.
					String reply = xml.contains("<OAP-request") ? answer.apply(xml) : null;
					if (reply != null) {
						out.write(reply + "\n");
						out.flush();
					}
				}
			}
		} catch (IOException e) {
			// closed
		}
	}

	/** The requests received for this service, in order. */
	List<String> requests(String service) {
		// The match is anywhere in the document, so a requests("ping") call finds service="ping"
		// on the Body element.
		return received.stream().filter(xml -> xml.contains("service=\"" + service + "\""))
				.collect(Collectors.toList());
	}

	/** Closes every connection that was accepted, as a server that goes away does. */
	void dropConnections() throws IOException {
		for (Socket socket : sockets)
			socket.close();
	}

	@Override
	public void close() throws IOException {
		// Closing the server socket first ends the accept loop, so no new socket joins the list
		// while the accepted ones are closed.
		server.close();
		dropConnections();
	}

	/**
	 * For example response("7", "4", 1, 200) gives a root with version 4 and id 7 whose Status
	 * holds Type 1 and Code 200, each element on its own line and ending in a newline.
	 */
	static String response(String id, String version, int type, int code) {
		return "<OAP-response version=\"" + version + "\" id=\"" + id + "\">\n<Status>\n<Type>" + type
				+ "</Type>\n<Code>" + code + "</Code>\n</Status>\n</OAP-response>\n";
	}

	/** An attribute of the root element. */
	static String attribute(String xml, String name) {
		// The search starts at the first "<OAP-", skipping any XML declaration; with no such text
		// indexOf gives -1 and substring throws. The leading space stops a name such as id
		// matching the end of a longer attribute name, and the first match wins, which may lie in
		// a child element if the root lacks the attribute.
		Matcher matcher = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(xml.substring(xml.indexOf("<OAP-")));
		return matcher.find() ? matcher.group(1) : null;
	}

	/**
	 * Daemon threads do not keep the JVM alive after the tests finish.
	 */
	static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}
}
