/*
 * Streams a device's parameter values to TCP clients as one-line XML stat elements and pushes
 * later changes to them. createDeviceStreamer keeps one server and streamer per device in a shared
 * map and records registered owners. Each returned handle removes its owner, and the last owner
 * out shuts the server down and drops the map entry. A new connection gets a welcome line and a
 * full snapshot. After that, each readAndProcessCommand call writes at most one changed parameter
 * from that socket's queue, which paramChanged fills for every connection.
 */
package com.tallarix.gear.util;

import com.tallarix.common.connection.util.BlockingQueueImpl;
import com.tallarix.common.connection.util.GenericConnection;
import com.tallarix.common.connection.util.GenericServer;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener2;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.structs.ParamStruct;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class XMLDeviceStreamer implements GenericConnection.ICommandProcessor, ParamListener, IMustBeClosed, DeviceListener2
{
	public static final int DEFAULT_PORT = 2222;
	private static class StreamingServer implements IMustBeClosed
	{
		public GenericServer server;
		public XMLDeviceStreamer device;
		/**
		 * Insertion-ordered set, so registering the same owner twice still needs only one close.
		 */
		private Set<Object> owners = new LinkedHashSet<Object>();
		public void register(final Object owner)
		{
			synchronized(this)
			{
				owners.add(owner);
			}
		}
		
		/**
		 * The last owner to leave triggers a full shutdown, done outside the owner lock but under
		 * the streamers lock.
		 */
		public void close(final Object owner)
		{
			boolean close = false;
			// Locks streamers before this, the same order createDeviceStreamer uses when it calls
			// register.
			synchronized(streamers)
			{
				synchronized(this)
				{
					owners.remove(owner);
					close = owners.isEmpty();
				}
				if(close)
				{
					close();
				}
			}
		}
		
		@Override
		public void close()
		{
			// Fields are cleared before their resources are closed, so a re-entrant close through
			// the streamer's override finds them null and does nothing further.
			final GenericServer server = this.server;
			final XMLDeviceStreamer device = this.device;
			if(server != null)
			{
				this.server = null;
				server.destroyConnection();
			}
			if(device != null)
			{
				this.device = null;
				device.close();
			}
			owners.clear();
		}
	}
	
	private static Map<Device, StreamingServer> streamers = new HashMap<Device, StreamingServer>();

	public static IMustBeClosed createDeviceStreamer(final Device device, final int port, final Object owner) throws IOException
	{
		synchronized(streamers)
		{
			StreamingServer s = null;
			// A later call for a device already in the map reuses its server and ignores the port
			// argument.
			if(!streamers.containsKey(device))
			{
				final StreamingServer newServer = new StreamingServer();
				s = newServer;
				final XMLDeviceStreamer streamer = new XMLDeviceStreamer(device)
				{
					// Closing the streamer also closes its server, and removes the map entry only
					// while that entry still maps to this server.
					@Override
					public void close()
					{
						super.close();
						newServer.close();
						synchronized(streamers)
						{
							streamers.remove(device, newServer);
						}
					}	
				};
				GenericServer server = new GenericServer(port, streamer);
				try
				{
					server.start();
					newServer.device = streamer;
					newServer.server = server;
					streamers.put(device, newServer);
				}
				catch(IOException e)
				{
					server.stop();
					streamer.close();
					throw e;
				}
			}
			else
			{
				s = streamers.get(device);
			}
			final StreamingServer fServer = s;
			fServer.register(owner);
			// Each caller gets its own handle, and closing it releases only that caller's owner.
			return new IMustBeClosed()
			{
				@Override
				public void close()
				{
					fServer.close(owner);
				}
			};
		}
	}
	
	private Device device;
	/**
	 * Sockets that have been greeted; readAndProcessCommand checks membership to decide whether to
	 * greet first.
	 */
	private Collection<Socket> sets = new CopyOnWriteArrayList<Socket>();
	/**
	 * One queue of pending changed parameters per socket; a missing entry means the socket needs a
	 * full snapshot.
	 */
	private Map<Socket, BlockingQueueImpl<Param<?>>> allConnections = new ConcurrentHashMap<Socket, BlockingQueueImpl<Param<?>>>();
	
	private XMLDeviceStreamer(Device device)
	{
		this.device = device;
		this.device.addAllParamChangeListener(this);
	}
	
	public void close()
	{
		sets.clear();
		device.removeAllParamChangeListener(this);
	}

	/* (non-Javadoc)
	 * @see com.tallarix.common.connection.util.GenericConnection.ICommandProcessor#connected(java.net.Socket, java.io.DataInputStream, java.io.DataOutputStream)
	 */
	public void connected(Socket socket, DataInputStream dis, DataOutputStream dos)
	{
		try
		{
			sets.add(socket);
			dos.write("Welcome\r".getBytes("UTF-8"));
			dos.flush();
			socket.setSoTimeout(5000);
			allConnections.put(socket, new BlockingQueueImpl<Param<?>>());
			writeDevice(device, dos);
		}
		catch(IOException e)
		{
			// On any write failure the socket is dropped from both collections.
			disconnected(socket);
		}
	}

	protected boolean writeDevice(final Device device, final DataOutputStream dos) throws IOException
	{
		final ParamTable table = device.getParams();
		if(table != null)
		{
			final Param<?>[] allParams = table.getOrderedParams(false);
			if(allParams != null)
			{
				for(Param<?> p : allParams)
				{
					writeParameter(p, dos);
				}
				return true;
			}
		}
		return true;	
	}
	
	protected boolean writeParameter(final Param<?> p, final DataOutputStream dos) throws IOException
	{
		// Parameters whose stream client property is explicitly FALSE are skipped; a missing
		// property still streams.
		if(p == null || Boolean.FALSE.equals(p.getClientProperty("stream")))
			return false;
		int i;
		for(i=0;i<p.getElementCount();i++)
		{
			writeParameter(p,i,dos);
		}
		return true;
	}
	
	protected boolean writeParameter(final Param<?> p, final int index, final DataOutputStream dos) throws IOException
	{
		if(p == null || Boolean.FALSE.equals(p.getClientProperty("stream")) || p instanceof ParamStruct)
			return false;
		String pName = p.getName();
		String oidStr = p.getOid().toString();
		// Array elements get their index appended, so element 2 of oid X is written as X[2] in
		// both name and oid.
		if(p.isArrayParameter())
		{
			oidStr += "["+index+"]";
			pName += "["+index+"]";
		}
		String valAsString = p.getValueAsString(index);
		String numValStr = null;
		String internalString = null;
		// For a numeric choice, the raw value is kept for a numeric attribute and also used as the
		// displayed value when there is no display text.
		if(p instanceof ParamNumber && p.getConstraint() instanceof ConstraintIntChoice)
		{
			Object numVal = p.getValue(index);
			if(numVal != null)
			{
				numValStr = numVal.toString();
				if(numValStr != null && valAsString == null)
				{
					valAsString = numValStr;
				}
			}
		}
		if(p instanceof ParamString && p.getConstraint() instanceof ConstraintStringStringChoice)
		{
			Object internalStr = p.getValue(index);
			if(internalStr != null)
			{
				internalString = XMLUtils.replaceSpecialCharacters(internalStr.toString());
			}
		}
		// Extra attributes are spliced in by closing the value quote, giving for example <stat
		// name="Mode" oid="..." value="Auto" numeric="2"/> followed by a carriage return.
		if(valAsString != null)
		{
			pName = XMLUtils.replaceSpecialCharacters(pName);
			oidStr = XMLUtils.replaceSpecialCharacters(oidStr);
			valAsString = XMLUtils.replaceSpecialCharacters(valAsString);
			if(numValStr != null)
			{
				numValStr = XMLUtils.replaceSpecialCharacters(numValStr);
				valAsString += "\" numeric=\""+numValStr;
			}
			if(internalString != null)
			{
				valAsString += "\" string=\""+internalString;
			}
			final String writeValue = "<stat name=\""+pName+
					"\" oid=\"" + oidStr +
					"\" value=\"" + valAsString + "\"/>";
			dos.write(writeValue.getBytes("UTF-8"));
			dos.write(13);
			dos.flush();
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.common.connection.util.GenericConnection.ICommandProcessor#readAndProcessCommand(java.net.Socket, java.io.DataInputStream, java.io.DataOutputStream)
	 */
	public boolean readAndProcessCommand(Socket socket, DataInputStream dis,
			DataOutputStream dos) throws IOException
		{
		if(!socket.isConnected())
			return false;

		// An unknown socket is greeted here instead, and the result tells the caller whether the
		// greeting succeeded.
		if(!sets.contains(socket))
		{
			connected(socket, dis, dos);
			return sets.contains(socket);
		}
		final BlockingQueueImpl<Param<?>> impl = allConnections.get(socket);
		if(impl != null)
		{
			try
			{
				// Takes at most one changed parameter, with a bounded wait of 1000, and writes
				// only that one; with nothing queued the call still returns true.
				Param<?> changed = (Param<?>)impl.get(1000);
				if(changed != null)
				{
					writeParameter(changed, dos);
				}
			}
			catch(InterruptedException e) {}
		}
		else
		{
			// A socket without a queue, as after deviceChanged clears them all, gets a fresh queue
			// and a full snapshot.
			allConnections.put(socket, new BlockingQueueImpl<Param<?>>());
			writeDevice(device, dos);
		}
		return true;
		}

	/* (non-Javadoc)
	 * @see com.tallarix.common.connection.util.GenericConnection.ICommandProcessor#disconnected(java.net.Socket)
	 */
	public void disconnected(Socket socket)
	{
		sets.remove(socket);
		allConnections.remove(socket);
	}

	public void paramChanged(final Param<?> param)
	{
		final Iterator<BlockingQueueImpl<Param<?>>> iter = allConnections.values().iterator();
		while(iter.hasNext())
		{
			// Each connected socket's queue receives the same changed parameter.
			iter.next().put(param);
		}
	}

	public void propertyUpdated(String property, Object oldValue, Object newValue)
	{
	}

	public void statusChanged(Device dev)
	{
	}
	
	public void deviceChanged(Device dev)
	{
		// Dropping every queue makes each connection resend the whole device on its next
		// readAndProcessCommand call.
		allConnections.clear();
	}

	public void deviceClosed(Device dev)
	{
		close();
	}

}
