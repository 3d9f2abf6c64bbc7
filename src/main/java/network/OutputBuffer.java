package network;

import activity.ActivityData;

import gui.GUI;

import java.net.Socket;
import java.util.LinkedList;

/*
This buffer holds the packets to be sent, and the packets are sent by
another thread from Connection.
 */
public class OutputBuffer
{
	/**
	 * The check is size > MAX_SIZE, so up to 1001 packets can be queued.
	 */
	private static final int MAX_SIZE = 1000;
	
	private GUI gui;
	private boolean killed;
	private LinkedList<Packet> list;
		
	public static class Packet
	{
		public enum Type { REQUEST, RESPONSE }
		
		private String xml;
		private String id;
		private String service;
		private ActivityData activityData;
		private Type type;
		private Socket socket;
		/**
		 * true on every response except the last one for a request, so the shared socket stays
		 * open for the responses that follow.
		 */
		private boolean keepSocket;
		
		public Packet(String xml, String id, String service, ActivityData activityData, Type type, Socket socket,
				boolean keepSocket)
		{
			this.xml = xml;
			this.id = id;
			this.service = service;
			this.activityData = activityData;
			this.type = type;
			this.socket = socket;
			this.keepSocket = keepSocket;
		}
		
		public String getXml()
		{
			return xml;
		}
		
		/**
		 * errormsg may be null.
		 */
		public void setHasError(GUI gui)
		{
			setHasError(gui, null);
		}
		
		public void setHasError(GUI gui, String errormsg)
		{
			if (activityData != null) {
				activityData.addRequestSendError();
			}
			
			// also update the GUI:
			switch (type) {
			case REQUEST:
				gui.addRequestSendError(service, id, errormsg);
				break;
			case RESPONSE:
				gui.addResponseSendError(service, id, errormsg);
				break;
			}
		}
		
		public String getId()
		{
			return id;
		}
		
		public Socket getSocket()
		{
			return socket;
		}
		
		public boolean getKeepSocket()
		{
			return keepSocket;
		}
	}
	
	public OutputBuffer(GUI gui)
	{
		this.gui = gui;
		
		killed = false;
		list = new LinkedList<Packet>();
	}
	
	/*
	This method is called by the consumer.
	It blocks until there is something to process.
	 */
	public synchronized Packet get() throws InterruptedException
	{
		// The loop guards against spurious wakeups. Interrupts are swallowed here, so only close()
		// ends the wait.
		while (list.isEmpty() && !killed) {
			try {
				wait();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		
		// After close, get always throws, even for callers that were already waiting.
		if (killed) {
			throw new InterruptedException();
		}
		
		return list.removeFirst();
	}
	
	public synchronized boolean isEmpty()
	{
		// Reports empty once closed, whatever the list holds.
		return killed || list.isEmpty();
	}
	
	/*
	This method is called by the producer to insert new packets.
	 */
	public synchronized void put(Packet packet)
	{
		// Packets put after close are dropped without an error report.
		if (killed) {
			return;
		}
		
		if (list.size() > MAX_SIZE) {
			// When the queue is full the producer does not block. The packet is reported as failed
			// instead.
			packet.setHasError(gui, "send queue full");
			return;
		}
		
		list.addLast(packet);
		notifyAll();
	}
	
	public synchronized void close()
	{
		killed = true;
		// Closing is final: killed is never reset, and queued packets are discarded without error
		// reports.
		list.clear();
		notifyAll();
	}
}
