/*
 * Wraps one connected TCP socket with buffered data input and output streams, a queue thread
 * object and a connection counter. Every constructor ends in init, which builds the queue thread
 * and the streams; the address constructors connect first, so a failed connect throws before any
 * of that exists. Callers read and write through the data streams and call close when done, while
 * the synchronized counter methods let several users track how many share the wrapper.
 */
package com.tallarix.gear.proxy;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.QueueThread;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class DataSocketWrapper {
	
	private Socket socket;
	private InputStream internalIS = null;
	private OutputStream internalOS = null;	
	private DataOutputStream dos;
	private DataInputStream dis;
	
	private IQueueThread queueThread;
	
	private int numConnections = 0;	
	
	/**
	 * A connectTimeout of zero makes the connect wait with no time limit.
	 */
	public DataSocketWrapper(String ipAddress, int port, int connectTimeout) throws IOException {
		this(new InetSocketAddress(ipAddress, port), connectTimeout);
	}
	
	public DataSocketWrapper(InetSocketAddress address, int connectTimeout) throws IOException {
		Socket socket = new Socket();
		socket.connect(address, connectTimeout);
		init(socket);		
	}
	
	public DataSocketWrapper(Socket socket) throws IOException {
		init(socket);
	}
	
	/**
	 * Returns the count from before the change, so the first call returns 0 and leaves the count
	 * at 1; decrement likewise returns the old value.
	 */
	public synchronized int incrementNumConnections() {
		return numConnections++;
	}
	
	public synchronized int decrementNumConnections() {
		return numConnections--;
	}

	public synchronized int getNumConnections()
	{
		return numConnections;
	}
	
	private void init(Socket socket) throws IOException {
		
		// The queue thread is made before the try, so it exists even when stream setup fails.
		this.queueThread = new QueueThread();
		// can throw IOException
		try {
			this.socket = socket;
			internalIS = socket.getInputStream();
			internalOS = socket.getOutputStream();		
			dis = new DataInputStream(new BufferedInputStream(internalIS));
			dos = new DataOutputStream(new BufferedOutputStream(internalOS));	
		}
		catch (IOException e) {
			// if we get an IOException, we need to close open resources
			close();
			throw e;
		}
	}
	
	public IQueueThread getQueueThread()
	{
		return this.queueThread;
	}	

	public DataOutputStream getDataOutput() {
		return dos;
	}
	
	public DataInputStream getDataInput() {
		return dis;
	}
	
	public boolean isClosed() {
		return socket.isClosed();		
	}
	
	public boolean isConnected() {
		return socket.isConnected();			
	}
	
	public Socket getSocket() {
		return socket;
	}
	
	/**
	 * Closes only the raw socket streams and then the socket, swallowing every error so each later
	 * step still runs.
	 */
	public void close() {
		// attempt to close open resources
		try {if (internalIS != null) internalIS.close();}catch(Exception e){}
		try {if (internalOS != null) internalOS.close();}catch(Exception e){}
		try {if (socket != null) socket.close();}catch(Exception e){}
	}

}
