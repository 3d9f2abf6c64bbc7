package network;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.Socket;

public class NetworkReader extends Thread
{
	private BufferedReader in;
	private InputHandler inputHandler;
	private ConnectionHandler connectionHandler;
	private boolean disconnectOnEOF;
	private Socket socket;
	
	public NetworkReader(BufferedReader in, InputHandler inputHandler, ConnectionHandler connectionHandler,
			boolean disconnectOnEOF, Socket socket)
	{
		super("NetworkReader");
		this.in = in;
		this.inputHandler = inputHandler;
		this.connectionHandler = connectionHandler;
		this.disconnectOnEOF = disconnectOnEOF;
		this.socket = socket;
	}
	
	public void run()
	{
		StringBuilder sb = new StringBuilder(1000);
		
		try {
			while (true) {
				String line = in.readLine();
				
				if (line == null) {
					break;
				}
				
				// Since we don't know the size of the incoming XML data,
				// work with line by line. Successive lines are appended
				// together as a XML document, until the last line of a
				// document is reached. A short document may also arrive
				// as a single line, so both the start and the end of
				// each line are checked.
				sb.append(line + '\n');
				
				// A message is handed over only when a closing root tag starts or ends a line. Any
				// text after the tag on the same line stays in this message.
				if (line.startsWith("</OAP-response>") || line.startsWith("</OAP-request>") ||
						line.endsWith("</OAP-response>") || line.endsWith("</OAP-request>")) {
					inputHandler.handle(sb.toString(), socket);
					sb.setLength(0);
				}
			}
		} catch (IOException e) {
		}
		
		// Only the reader of the main connection disconnects at EOF or on an IO error. Any partly
		// collected message is discarded.
		if (disconnectOnEOF) {
			connectionHandler.disconnect();
		}
	}
}
