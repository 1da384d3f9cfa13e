package com.tallarix.gear.ogp;

import com.tallarix.common.connection.util.BlockingQueueImpl;

import java.io.IOException;

/**
 * Process-wide singleton over the native pcan_jni library. The native side pushes received packets
 * into rxQueue.
 */
public class OgpPcanPort implements OgpPort {

    public final static String PORT_NAME = "LocalPort";

    private static boolean loaded = false;
    private BlockingQueueImpl<OgpPacket> rxQueue;

    private static OgpPcanPort port = null;
    private final static Object classlock = OgpPcanPort.class;
	private boolean tested;

    private OgpPcanPort() {
        rxQueue = new BlockingQueueImpl<OgpPacket>();
        // The queue is created before the native init, so callbacks from init can already enqueue.
        init();
    }

    @Override
	public boolean isTested(){
		return tested;
	}

    @Override
	public void setTested(boolean tested){
		this.tested = tested;
	}
	
    /**
     * Static method to get the singleton instance of the Pcan port,
     * loading the native library first if needed.
     */
    public static OgpPcanPort instance() throws IOException {
        // Loading and creation share one class lock, so only one instance is ever created.
        synchronized (classlock) {
            if (! loaded) {
                loadLibrary();
            }
            if (port == null) {
                port = new OgpPcanPort();
            }
            return port;
        }
    }

    /**
     * Reads port without the lock. Reports true when no instance exists or it is closed.
     */
    public static boolean isPortAvailable() {
        if (port != null && port.isOpen()) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Reads the next available packet, blocking if necessary.
     */
    @Override
    public OgpPacket read() throws InterruptedException {
        return rxQueue.get();
    }

    /**
     * Waits for packet to be available up to specified timeout (blocks).
     */
    @Override
    public OgpPacket read(int timeout) throws InterruptedException {
        return rxQueue.get(timeout);
    }

    /**
     * write(OgpPacket) ignores the native return value.
     */
    protected native int write(int source, int dest, int type, byte[] content);

    /**
     * Write a packet to this port through the native layer.
     */
    @Override
    public void write(OgpPacket packet) {
        write(packet.getSource(), packet.getDest(), packet.getType(), packet.getContent());
    }

    /**
     * When a packet is received, this method will be invoked from JNI.
     * It should post the packet to the end of the receive queue.
     */
    protected void messageReceived(int source, int dest, int type, byte[] content) {
        // Runs on the native caller's thread; the queue hands the packet to read().
        rxQueue.put(new OgpPacket(source, dest, type, content));
    }

    @Override
    public String toString() {
        return PORT_NAME;
    }

    @Override
    public native void setTurboMode(boolean turbo);

    @Override
    public native void init();

    /**
     * Same as close().
     */
    @Override
    public void disconnect() {
        close();
    }
    
    @Override
    public native void close();

    @Override
    public native boolean isOpen();

    /**
     * loaded becomes true only on success; after a failure, the next instance() call tries to load
     * again.
     */
    static void loadLibrary() throws IOException {
        String libname = "pcan_jni";
        if (! loaded) {
            try {
                System.loadLibrary(libname);
                loaded = true;
            } catch (UnsatisfiedLinkError e) {
                throw new IOException("unable to load library "+libname);
            }
        }
    }

    @Override
    public int getQueueSize(){
        return rxQueue.size();
    }
    
} // OgpPcanPort
