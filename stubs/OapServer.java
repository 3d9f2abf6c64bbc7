/*
 * Stand-in for the server of the OAP-request/OAP-response XML protocol, so that the client can be
 * tried on this machine: a small replacement, not the real server.
 *
 *   java stubs/OapServer.java PORT [CHARSET]
 *
 * It listens on 127.0.0.1:PORT (CHARSET defaults to UTF-8; use ISO-8859-1 for version 3). Each
 * request is answered with an acceptance (Type 1) of the same id and version, Code 200, or 400 for a
 * version other than 3.x or 4.x; a version 4 request that asks for availability or delivery status
 * also gets a Type 2 and a Type 3 response on a new connection to the client's reply port.
 * subscriptionStart, subscriptionStop and removeClient keep the subscriptions per client. Typed on
 * standard input, "userdata TEXT" and "alarm TEXT" send a request holding TEXT to every client
 * subscribed to that type. Every document received or sent is printed on one line.
 */

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.time.LocalTime;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class OapServer {
	private static Charset charset;
	// The clients that sent a subscriptionStart, by "address:reply port"
	private static final Map<String, Client> clients = new ConcurrentHashMap<>();
	private static final AtomicLong nextId = new AtomicLong(1);

	private static class Client {
		final InetAddress address;
		final int port;
		final String version;
		final Set<String> services = ConcurrentHashMap.newKeySet();

		Client(InetAddress address, int port, String version) {
			this.address = address;
			this.port = port;
			this.version = version;
		}

		boolean isV4() {
			return version.startsWith("4");
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java stubs/OapServer.java PORT [CHARSET]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		charset = Charset.forName(args.length > 1 ? args[1] : "UTF-8");
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		print("listening on 127.0.0.1:" + port + ", " + charset);

		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				}
			} catch (IOException e) {
				print("accept failed: " + e.getMessage());
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();

		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = stdin.readLine()) != null) {
			String[] command = line.trim().split("\\s+", 2);
			String text = command.length > 1 ? command[1] : "";
			if (command[0].equals("userdata")) {
				sendToSubscribers(true, text);
			} else if (command[0].equals("alarm")) {
				sendToSubscribers(false, text);
			} else {
				print("commands: userdata TEXT | alarm TEXT");
			}
		}
		System.exit(0);
	}

	/**
	 * Answers what comes on one connection, until the client closes it or half-closes it.
	 */
	private static void serve(Socket socket) {
		String peer = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
		try (socket) {
			Writer out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), charset));
			readDocuments(socket, peer, document -> {
				if (document.getDocumentElement().getTagName().equals("OAP-request"))
					handleRequest(document.getDocumentElement(), socket, out);
			});
		} catch (IOException e) {
			print(peer + " " + e.getMessage());
		}
	}

	/**
	 * Reads documents line by line, each ending on a line that starts or ends with a closing root
	 * tag, and prints and hands on each one that parses.
	 */
	private static void readDocuments(Socket socket, String peer, Consumer<Document> handler) {
		StringBuilder xml = new StringBuilder();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), charset));
			String line;
			while ((line = in.readLine()) != null) {
				xml.append(line).append('\n');
				if (line.startsWith("</OAP-response>") || line.startsWith("</OAP-request>")
						|| line.endsWith("</OAP-response>") || line.endsWith("</OAP-request>")) {
					Document document = parse(xml.toString());
					xml.setLength(0);
					if (document != null) {
						print("<- " + peer + " " + describe(document));
						handler.accept(document);
					}
				}
			}
		} catch (IOException e) {
			// The connection ended
		}
	}

	private static void handleRequest(Element request, Socket socket, Writer out) {
		String id = request.getAttribute("id");
		String version = request.getAttribute("version");
		double versionValue;
		try {
			versionValue = Double.parseDouble(version);
		} catch (NumberFormatException e) {
			versionValue = 0;
		}
		boolean supported = versionValue >= 3 && versionValue < 5;
		String peer = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
		send(out, peer, response(id, version, 1, supported ? 200 : 400));
		if (!supported)
			return;

		Element header = firstElement(request, "Header");
		Element port = header == null ? null : firstElement(header, "Port");
		if (port == null)
			return;
		// The reply goes to the address the connection came from, whatever the header says.
		InetAddress address = socket.getInetAddress();
		int replyPort = Integer.parseInt(port.getTextContent().trim());
		if (versionValue >= 4) {
			if (firstElement(header, "AvailabilityStatus") != null)
				sendOnNewConnection(address, replyPort, response(id, version, 2, 200));
			if (firstElement(header, "DeliveryStatus") != null)
				sendOnNewConnection(address, replyPort, response(id, version, 3, 200));
		}

		String key = address.getHostAddress() + ":" + replyPort;
		Element body = firstElement(request, "Body");
		Element service = body == null ? null : firstElement(body, "Service");
		String bodyService = body == null ? "" : body.getAttribute("service");
		if (bodyService.equals("subscriptionStart") && service != null) {
			clients.computeIfAbsent(key, k -> new Client(address, replyPort, version)).services
					.add(service.getTextContent().trim());
		} else if (bodyService.equals("subscriptionStop") && service != null) {
			Client client = clients.get(key);
			if (client != null)
				client.services.remove(service.getTextContent().trim());
		} else if (bodyService.equals("removeClient")) {
			clients.remove(key);
		}
	}

	private static String response(String id, String version, int type, int code) {
		return "<OAP-response version=\"" + version + "\" id=\"" + id + "\">\n"
				+ "<Status>\n<Type>" + type + "</Type>\n<Code>" + code + "</Code>\n</Status>\n"
				+ "</OAP-response>\n";
	}

	private static void send(Writer out, String peer, String xml) {
		try {
			out.write(xml);
			out.flush();
			print("-> " + peer + " " + describe(parse(xml)));
		} catch (IOException e) {
			print("-> " + peer + " failed: " + e.getMessage());
		}
	}

	private static void sendOnNewConnection(InetAddress address, int port, String xml) {
		try (Socket socket = new Socket(address, port)) {
			send(new OutputStreamWriter(socket.getOutputStream(), charset),
					address.getHostAddress() + ":" + port, xml);
		} catch (IOException e) {
			print("-> " + address.getHostAddress() + ":" + port + " failed: " + e.getMessage());
		}
	}

	/**
	 * Sends a user data or alarm request to every client subscribed to it, each on a new
	 * connection to its reply port, and prints the responses that come back on it.
	 */
	private static void sendToSubscribers(boolean userData, String text) {
		int sent = 0;
		for (Client client : clients.values()) {
			String service = userData ? (client.isV4() ? "User_data" : "1") : (client.isV4() ? "Alarm" : "2");
			if (!client.services.contains(service))
				continue;
			String xml = "<OAP-request version=\"" + client.version + "\" id=\""
					+ Long.toHexString(nextId.getAndIncrement()) + "\">\n<Header>\n"
					+ (client.isV4() ? "<AvailabilityStatus />\n<DeliveryStatus />\n" : "")
					+ "</Header>\n<Body service=\"" + service + "\">"
					+ text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					+ "</Body>\n</OAP-request>\n";
			String peer = client.address.getHostAddress() + ":" + client.port;
			try {
				Socket socket = new Socket(client.address, client.port);
				send(new OutputStreamWriter(socket.getOutputStream(), charset), peer, xml);
				socket.shutdownOutput();
				Thread reader = new Thread(() -> {
					readDocuments(socket, peer, document -> {});
					try {
						socket.close();
					} catch (IOException e) {
					}
				});
				reader.setDaemon(true);
				reader.start();
				sent++;
			} catch (IOException e) {
				print("-> " + peer + " failed: " + e.getMessage());
			}
		}
		if (sent == 0)
			print("no client subscribed to " + (userData ? "user data" : "alarms"));
	}

	private static Document parse(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml.stripLeading())));
		} catch (Exception e) {
			print("XML error: " + e.getMessage());
			return null;
		}
	}

	private static Element firstElement(Element parent, String tagName) {
		Node node = parent.getElementsByTagName(tagName).item(0);
		return (Element) node;
	}

	private static String describe(Document document) {
		Element root = document.getDocumentElement();
		String text = root.getTagName() + " id=" + root.getAttribute("id") + " version="
				+ root.getAttribute("version");
		Element body = firstElement(root, "Body");
		if (body != null)
			text += " service=" + body.getAttribute("service") + " " + body.getTextContent().trim().replaceAll("\\s+", " ");
		Element type = firstElement(root, "Type");
		Element code = firstElement(root, "Code");
		if (type != null && code != null)
			text += " type=" + type.getTextContent().trim() + " code=" + code.getTextContent().trim();
		return text;
	}

	private static void print(String line) {
		System.out.println(LocalTime.now() + " " + line);
	}
}
