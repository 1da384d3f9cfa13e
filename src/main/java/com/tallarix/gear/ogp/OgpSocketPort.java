package com.tallarix.gear.ogp;

import com.tallarix.common.connection.util.BlockingQueueImpl;
import com.tallarix.common.connection.util.IPeriodicRunnable;
import com.tallarix.common.connection.util.PeriodicQueueThread;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** OgpSocketPort uses sockets to implement OgpPort
 **
 */
public abstract class OgpSocketPort implements OgpPort, Runnable
{

    /*-----------------------------------------------------------------------------
    ** constant(s)
    **---------------------------------------------------------------------------*/

    static final int CONNECTION_TIMEOUT = 4000;
    /**
     * Both timeouts are in milliseconds and are the defaults for the ogp.connect.timeout and
     * ogp.read.timeout properties.
     */
    static final int READ_TIMEOUT = 10000;

    /*-----------------------------------------------------------------------------
    ** datamember(s)
    **---------------------------------------------------------------------------*/

    public static final int SYNCWORD = 0xBAD2ACE5;

    //Variables used in connection retries
    static final int MAX_SLEEP = 15;
    
    /**
     * The streams are replaced on reconnect under the lock on this; write() reads dos under the
     * same lock.
     */
    private DataOutputStream dos;
    private DataInputStream dis;
    private InputStream socketInput;
    private OutputStream socketOutput;
    private Thread thread;

    /// Socket receive data is read here
    private BlockingQueueImpl<OgpPacket> rxQueue = new BlockingQueueImpl<OgpPacket>();

    /// Set true to keep socket alive and reconnecting
    private volatile boolean stayAlive = false;
    /// Set true after open() if the most recent socket open() was successful
    private boolean connected = false;

    /**
     * Allows one immediate reconnect attempt before falling back to scheduled retries; set back to
     * true after a successful reconnect.
     */
    private volatile boolean firstRetry = true;
    /**
     * Retry delay in seconds. Each failed attempt doubles it up to MAX_SLEEP, e.g. 3, 6, 12, 15,
     * 15; a successful open resets it to 3.
     */
    private int nextSleep = 1;
    private OgpPortListener listener;

    /** The most recent ogp packet processed by the listener thread */
    private volatile OgpPacket lastIn;
    
    /** The last ogp packet transmitted to the device */
    private volatile OgpPacket lastOut;
    
    /**
     * Set only by close(); once true, initAndTest returns early and isStayAlive is false, so the
     * port never restarts.
     */
    private volatile boolean destroyed;

    /**
     * Time receivePackets last started; an immediate reconnect is only tried if the link lived
     * more than a second.
     */
    private long timeAlive = 0;
    
	/**
	 * Cleared whenever the connection closes or new streams replace the old ones.
	 */
	private boolean tested = false;

    /*-----------------------------------------------------------------------------
    ** constructor(s)
    **---------------------------------------------------------------------------*/

    //-----------------------------------------------------------------------------
    public OgpSocketPort()
        throws IOException
    {
        this( new OgpPortListener()
        {
            public void portStatusChanged( OgpPort port )
            {
                // This is intentionally empty if the caller passes no listener
            }
        } );
    }

    //-----------------------------------------------------------------------------
    public OgpSocketPort( OgpPortListener listener )
        throws IOException
    {
        this.listener = listener;
    }

    /*-----------------------------------------------------------------------------
    ** method(s)
    **---------------------------------------------------------------------------*/

    //-----------------------------------------------------------------------------
    public OgpPacket read()
        throws InterruptedException
    {
        // Blocks until the receive thread queues a packet.
        return rxQueue.get();
    }

    //-----------------------------------------------------------------------------
    public OgpPacket read( int timeout )
        throws InterruptedException
    {
        return rxQueue.get( timeout );
    }

    //-----------------------------------------------------------------------------
    public abstract String getAddress();

    //-----------------------------------------------------------------------------
    public abstract int getPortNum();

    //-----------------------------------------------------------------------------
    /**
     * 
     *
     * @return socket or null if the socket can't be created.
     * @throws IOException
     */
    protected abstract IVirtualSocket getSocket( 
        boolean attemptCreation )
        throws IOException;

    //-----------------------------------------------------------------------------
    /**
     * Try to open the socket and retrieve the in and out streams.
     *
     * @throws IOException
     */
    private void openConnection()
        throws IOException
    {
        boolean notify = false;
        // The socket lookup and stream swap happen together under the lock so write() never sees a
        // half-replaced pair.
        synchronized ( this )
        {
            // Try to get a socket.  If the socket is closed this will open
            // a new socket
            IVirtualSocket socket = getSocket( true );
            if ( socket != null )
            {
                boolean wasConnected = connected;
                // Get a modifiable reference to the input and output streams.
                InputStream socketIS = socket.getInputStream();
                OutputStream socketOS = socket.getOutputStream();

                // Streams are rebuilt only when the socket's raw streams differ from the last ones
                // seen; an unchanged socket keeps its existing dis, so bytes already buffered
                // there are not lost.
                if ( !wasConnected || socketIS != socketInput || socketOS != socketOutput )
                {
                	// A new connection has not been tested yet.
                	setTested(false);
                	
                    // If the socket is now closed (but was previously open) or
                    // if we have just reconnected a new socket then we must reconnect
                    // the Input and Output streams for blocking IO.
                    dis = new DataInputStream( new BufferedInputStream( 
                    	socket.getInputStream() ) );
                    dos = new DataOutputStream( new BufferedOutputStream( 
                    	socket.getOutputStream() ) );
                    socketInput = socketIS;
                    socketOutput = socketOS;
                }
                connected = true;
                // A successful open resets the retry backoff to 3 seconds.
                nextSleep = 3;

                // Only a change from disconnected to connected notifies the listener; repeated
                // opens on a live link stay silent.
                if ( !wasConnected )
                {
                    notify = true;
                }
            }
        }

        // Post events outside synchronized block to avoid deadlocks
        if ( notify )
        {
            listener.portStatusChanged( this );
        }
    }

    //-----------------------------------------------------------------------------
    protected void readSyncWord( DataInputStream din )
        throws IOException
    {
        try
        {
            // readInt takes four bytes big-endian. Any other value means framing is lost; there is
            // no resynchronisation, so the exception drops the connection.
            int syncword = din.readInt();
            if ( syncword != OgpSocketPort.SYNCWORD )
            {
                throw new IOException( "error in sync word: " + Integer.toHexString( syncword ) );
            }
        }
        catch ( IOException e )
        {
            throw e;
        }
   }

    public boolean isTested() {
		return tested;
	}

	public void setTested(boolean tested) {
		this.tested = tested;
	}

	//-----------------------------------------------------------------------------
    private void receivePackets( 
        DataInputStream din ) 
        throws IOException 
    { //client thread - receive OGP responses
        timeAlive = System.currentTimeMillis();
        // Ends when the port shuts down or disconnect() clears thread, so a replaced thread stops
        // reading.
        while ( isStayAlive()
           && Thread.currentThread() == thread )
        {
             try
             {
                 readSyncWord( din );
             }
             catch ( IOException e )
             {
                IDebugInfo bugInfo = DebugInfoFactory.getDebugInfo();
                if ( bugInfo != null )
                {
                    bugInfo.reportException(
                        lastOut,
                        lastIn,
                        "Exception reading sync word in at " + getAddress(),
                        e );
                }

                throw e;
             }

             // Preset to zero so the debug report shows which header fields were read before a
             // failure.
             int srcAddr=0, destAddr=0, msgType=0, length=0;
             OgpPacket packet = null;
             try
             {
                 // Frame after the sync word: source, dest and type bytes, a 2-byte unsigned
                 // big-endian length, then that many content bytes; e.g. length 0x0102 means 258
                 // bytes, at most 65535.
                 srcAddr = din.read();
                 destAddr = din.read();
                 msgType = din.read();
                 length = din.readUnsignedShort(); //bytes in content.
                 byte[] content = new byte[ length ];
                 din.readFully( content );
                 packet = new OgpPacket( srcAddr, destAddr, msgType, content );
                 lastIn = packet;
             }
             catch ( IOException e )
             {
                IDebugInfo bugInfo = DebugInfoFactory.getDebugInfo();
                if ( bugInfo != null )
                {
                    bugInfo.reportException(
                        lastOut,
                        lastIn,
                        "Exception in socket receive thread: src=" + srcAddr +
                            ", dest=" + destAddr + ", msgType=" + msgType,
                        e );
                }

                throw e;
             }
             // A packet is queued only after its whole frame has been read.
             rxQueue.put( packet );
        }
    }

    //-----------------------------------------------------------------------------
    /** Closes the IVirtualSocket, drops the streams and marks the port
     ** as disconnected.
     **
     ** Posts an event if the socket was previously connected but
     ** is not now.
     */
    private void closeConnection()
    {
    	tested = false;
        boolean wasConnected = connected;
        synchronized( this )
        {
            try
            {
                IVirtualSocket socket = getSocket( false );
                if ( socket != null )
                {
                    // Close errors are ignored because the connection is being discarded anyway.
                    socket.close();
                }
            }
            catch ( Exception e )
            {
                //ignore exception
            }
            // With the streams dropped and connected false, write() refuses to send and run()
            // waits for a reconnect instead of reading.
            dis = null;
            dos = null;

            connected = false;
        }

        // Post events outside synchronized block to avoid deadlocks

        if ( wasConnected )
        {
            listener.portStatusChanged( this );
        }
    }

    //-----------------------------------------------------------------------------
    /** Implements the Runnable.run() interface.  Holds the background thread
     ** for this connection open.
     */
    public void run()
    {
        try
        {
            while ( isStayAlive() // stays alive until closed
                && Thread.currentThread() == thread )
            {
                try
                {
                    // Will re-open socket if closed otherwise returns always.
                    // if reopen is successful it sets connected to true and allows it to flow on.
                    openConnection();
                    // dis is null when no socket was available, so the thread goes to the retry
                    // logic instead of reading.
                    if ( dis != null )
                    {
                        receivePackets( dis );
                        // We will only get here if we lose our socket connection - just loop and retry...
                        closeConnection();
                    }
                    else
                    {
                        waitForReconnect();
                    }
                }
                catch( Exception e )
                {
                    closeConnection();

                    if ( isStayAlive() )
                    {
                        try
                        {
                            waitForReconnect();
                        }
                        catch( InterruptedException e2 )
                        {
                            //ignore
                        }
                    }
                }
            }
        }
        finally
        {
            boolean wasConnected = false;
            synchronized ( this )
            {
                // Only the thread still registered as the port's thread cleans up; after
                // disconnect() has cleared thread, the old thread exits without touching state or
                // notifying again.
                if ( Thread.currentThread() == thread )
                {
                    wasConnected = true;
                    thread = null;
                    rxQueue.clear();
                    connected = false;
                    closeConnection();
                }
            }
            if ( wasConnected && listener != null )
            {
                // Post events outside synchronized block to avoid deadlocks
                listener.portStatusChanged( this );
            }
        }
    }

    /*-----------------------------------------------------------------------------
    ** waitForReconnect()
    **-------------------------------------------------------------------------*/
    protected void waitForReconnect()
        throws InterruptedException
    {
        // Without an active settings object this returns at once and run() goes straight back to
        // openConnection.
        DashboardSettings settings = DashboardSettings.getFrameConnectionManager();
        if ( settings != null && settings.isActive() )
        {
            PeriodicQueueThread pqt = settings.getConnectionRetryThread();
            synchronized ( OgpSocketPort.this )
            {
                // Runs on the shared retry thread; it returns the absolute time of the next
                // attempt in milliseconds, or -1 to stop.
                IPeriodicRunnable runnable = new IPeriodicRunnable()
                {
                    public long run()
                    {
                        if ( !isStayAlive() )
                        {
                            // If our connection has already been closed just exit
                            return -1;
                        }
                        int oldNextSleep = nextSleep;
                        try
                        {
                            openConnection();
                            synchronized ( OgpSocketPort.this )
                            {
                                DataInputStream dis = OgpSocketPort.this
                                    .getDataInputStream();
                                if ( dis != null )
                                {
                                    // mark/reset peeks at the sync word to prove the link is live
                                    // without consuming it; receivePackets then reads the same
                                    // four bytes.
                                    dis.mark( 4 );
                                    readSyncWord( dis );
                                    dis.reset();
                                    // Wakes the port thread blocked in this.wait() below.
                                    OgpSocketPort.this.notifyAll();
                                    // Lets the next drop reconnect immediately again.
                                    firstRetry = true;
                                    return -1;
                                }
                            }
                        }
                        catch ( IOException e )
                        {
                            connected = false;
                            closeConnection();
                        }
                        // Backoff is based on the delay before this attempt, so a connect whose
                        // sync read then fails still doubles, e.g. from 6 to 12.
                        nextSleep = Math.min( 2 * oldNextSleep, MAX_SLEEP );
                        // If we still have a socket, reschedule this
                        // operation, otherwise retire.
                        if ( isStayAlive() )
                        {
                            return System.currentTimeMillis() + 1000 * nextSleep;
                        }
                        else
                        {
                            return -1;
                        }
                    }
                };

                // If this port is no longer active, just exit.
                if ( !isStayAlive() )
                {
                    return;
                }

                long aliveTime = System.currentTimeMillis() - timeAlive;
                // The immediate retry happens once per drop and only if the link had lived over a
                // second; a link failing faster goes straight to scheduled backoff.
                if ( firstRetry && aliveTime > 1000 )
                {
                    firstRetry = false;
                    // Don't wait to reconnect the first time only
                    if ( runnable.run() == -1 )
                    {
                        return;
                    }
                    // After a failed immediate attempt, pauses 2 seconds and restarts the backoff
                    // at 3 seconds.
                    Thread.sleep( 2000 );
                    nextSleep = 3;
                }

                pqt.invokeLater( runnable, System.currentTimeMillis() + 1000
                    * nextSleep );
                // wait releases the lock so the runnable can enter its synchronized block and call
                // notifyAll; disconnect() interrupts the thread to end this wait.
                this.wait();
            }
        }
    }

    //-----------------------------------------------------------------------------
    protected DataOutputStream getDataOutputStream()
    {
        return dos;
    }

    //-----------------------------------------------------------------------------
    protected DataInputStream getDataInputStream()
    {
        return dis;
    }

    //-----------------------------------------------------------------------------
    protected void writeSyncWord( DataOutputStream dos )
        throws IOException
    {
        dos.writeInt( OgpSocketPort.SYNCWORD ); //sync bytes
    }

    /*-----------------------------------------------------------------------------
    ** method(s) - OgpPort Methods
    **---------------------------------------------------------------------------*/

    /**
     * Writes the specified packet to the port.
     *
     * @param packet
     *      the packet to write.
     */
    //-----------------------------------------------------------------------------
    public void write( OgpPacket packet )
        throws IOException
    {
        try 
        { //try to write out and return good write 
        	// connected is checked before taking the lock; a failure afterwards still surfaces as
        	// an IOException from the writes.
        	if (!isOpen())
        	{ //If there is no open connection return exception
        		throw new IOException( "Port is not open.  Cannot write" );
        	}

            synchronized ( this ) //always lock on this first
            {
                if (dos != null)
                {
                    lastOut = packet;
                    writeSyncWord( dos );
                    dos.writeByte( packet.getSource() );
                    dos.writeByte( packet.getDest() );
                    dos.writeByte( packet.getType() );
                    // The length field is 16 bits, so content must be at most 65535 bytes to match
                    // the bytes written after it.
                    dos.writeShort( packet.getContentLength() );
                    dos.write( packet.getContent() );
                    // The output is buffered, so without flush the frame could stay in memory and
                    // never reach the device.
                    dos.flush();
                }
            }
        }
        catch ( Exception any )
        {
            // A failed write may have sent part of a frame, so the stream cannot be reused and the
            // connection is dropped.
            closeConnection();
            //See if this is exception is of type IOException and throwing it again,
            //in order to preserve the callstack, or create a new IOException and
            //throw it along with the original exception.
            if (any instanceof IOException)
            {
                throw (IOException)any;
            }
               
            //Wrap any other exception in an IOException
            throw new IOException( any );
        }
    }

    //-----------------------------------------------------------------------------
    public void setTurboMode( boolean turbo )
    {
        // There is no way to implement this for socket ports - do nothing
    }

    //-----------------------------------------------------------------------------
    public void init()
    {
        try
        {
            // Starts the background thread without a pre-test; connecting then happens on that
            // thread.
            initAndTest( false );
        }
        catch ( Exception e )
        {
            // A failure to initialize is ignored here; the port thread retries the connection
        }
    }

    //-----------------------------------------------------------------------------
    protected abstract void testSocket()
        throws IOException;

    //-----------------------------------------------------------------------------
    protected String getThreadName()
    {
        return "OGP Socket Port";
    }

    //-----------------------------------------------------------------------------
    public void initAndTest(
        boolean test )
        throws IOException
    {
        if ( destroyed )
        {
            return;
        }

        // With test set, a failing connection attempt throws before the thread starts, so the
        // caller sees the error.
        if ( test )
        {
           try
            {
                testSocket();
            }
            catch ( IOException e )
            {
                throw e;
            }
        }

        synchronized( this ) //always lock on this first
        {
            // Only one receive thread per port; calling again while it runs does nothing.
            if ( thread == null )
            {
                thread = new Thread( this, getThreadName() );
                // stayAlive is set before start so run's loop condition holds on its first check.
                stayAlive = true;
                // A daemon thread does not keep the JVM alive on its own.
                thread.setDaemon( true );
                thread.start();
                return;
            }
        }
    }

    //-----------------------------------------------------------------------------
    /** Return true while this device connection should try to stay alive for communications
     **
     ** @return true if thread should continue.
     */
    protected boolean isStayAlive()
    {
        if ( stayAlive && !destroyed )
        {
            return true;
        }
        return false;
    }

    //-----------------------------------------------------------------------------
    public boolean isClosed()
    {
        return destroyed;
    }

    //-----------------------------------------------------------------------------
    public void disconnect()
    {
        // Local copy, because run's finally block may set this.thread to null at the same time.
        Thread thread = this.thread;
        if ( thread != null )
        {

            synchronized( this ) //always lock on this first
            {
                if (this.thread==thread)
                {
                    this.thread=null;
                }
                    
                rxQueue.clear();
                
            }
            
            // Clearing stayAlive and thread makes both run() loops and the retry runnable stop.
            stayAlive=false;

            closeConnection();
            
            // The interrupt ends a wait or sleep in waitForReconnect.
            thread.interrupt();
            try
            {
                thread.join();
            }
            catch ( Exception e ) 
            { 
                //ignore exception
            } // wait for the receive thread to finish
		
        }
    }

    public void close()
    {
        // Set before disconnect so every loop and retry sees the port is finished.
        destroyed = true;

        disconnect();
    }

    //-----------------------------------------------------------------------------
    public boolean isOpen()
    {
       if (connected && !destroyed)
        {
            return true;
        }
        return false;
    }

    //-----------------------------------------------------------------------------
    public int getQueueSize()
    {
        return rxQueue.size();
    }
    
}
