/*
 * A worker thread takes packets from the OutputBuffer one at a time. Unless a packet supplies its
 * own socket, the thread opens a new one to the connection's host and port. It writes the XML and
 * then reads replies until the stream ends, handing each complete OAP message to InputHandler. An
 * interrupt while waiting for a packet ends the thread. A socket failure marks that packet in
 * error and moves on to the next.
 */
package network.multiple;

import activity.IdRegister;

import gui.GUI;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import network.Connection;
import network.InputHandler;
import network.OutputBuffer;
import network.PacketHandler;

public class MultipleWriter extends Thread {

    private OutputBuffer outputBuffer;
    private Connection connection;
    private GUI gui;
    private StringBuilder stringBuilder;
    private InputHandler inputHandler;
    
    
    public MultipleWriter(Connection connection, OutputBuffer outputBuffer, GUI gui, PacketHandler packetHandler, IdRegister idRegister) {
        super("MultipleWriter");
        this.connection = connection;
        this.outputBuffer = outputBuffer;
        this.gui = gui;
        // Shared across calls to readResponses, and cleared only after a complete message is
        // handed on.
        stringBuilder = new StringBuilder(1000);
        inputHandler = new InputHandler(gui, packetHandler, idRegister);
    }
    
    
    public void run() {
        while (true) {
            OutputBuffer.Packet packet = null;
            boolean keepSocket = false;
            Socket socket = null;
            try {
                packet = outputBuffer.get(); 
                
                // A packet with its own socket is written on that socket. With keepSocket set, the
                // socket is neither half-closed nor closed here.
                if (packet.getSocket() != null) {
                    socket = packet.getSocket();
                    keepSocket = packet.getKeepSocket();
                } else {
                    socket = new Socket();
                    socket.setTcpNoDelay(true);
                    // The connect gives up after 250 ms, and the failure lands in the IOException
                    // branch, which marks the packet in error.
                    socket.connect(new InetSocketAddress(connection.getHost(), connection.getPort()), 250);
                }
                
                // The charset is read for each packet, so a change on the connection applies from
                // the next send.
                String charset = connection.getCharset();
                BufferedWriter writer;
                writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), charset));
                BufferedReader reader;
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), charset));
                
                writer.write(packet.getXml());
                writer.newLine();
                writer.flush();
                // Half-closing ends the request but keeps input open, so the peer can still reply.
                // readResponses then reads until the peer closes.
                if (!keepSocket) socket.shutdownOutput();
                readResponses(reader);
                if (!keepSocket) socket.close();
            } catch (InterruptedException e) {
                break;
            } catch (IOException e) {
                if (packet != null) packet.setHasError(gui);
                // The socket is released as after a good send, unless the packet keeps it.
                if (socket != null && !keepSocket) {
                    try {
                        socket.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
    }

    
    /**
     * Failures while reading are swallowed here, so a reset after the write does not mark the
     * already sent packet as failed.
     */
    private void readResponses(BufferedReader reader) throws IOException {
        try {
            while (true) {
                String line = reader.readLine();
                if (line == null) break;
                stringBuilder.append(line + "\n");
                // A message ends on a line that starts or ends with a closing request or response
                // tag. A version 3 response fits this, because its closing tag ends the last line.
                if (line.startsWith("</OAP-response>") || 
                        line.startsWith("</OAP-request>") ||
                        line.endsWith("</OAP-response>") ||
                        line.endsWith("</OAP-request>")) {
                    inputHandler.handle(stringBuilder.toString(), null);
                    stringBuilder.setLength(0);
                }
            }
        } catch (IOException e) {
            // Reading ends when the transport fails or is closed
        }
    }
    
    
}
