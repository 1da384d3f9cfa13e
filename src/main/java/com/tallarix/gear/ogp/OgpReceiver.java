package com.tallarix.gear.ogp;

/**
 * The OgpReceiver is optionally started to listen on any OgpPort used 
 * to communicate with a device.
 */
public class OgpReceiver implements Runnable {

    private OgpPort port;

    private OgpPacketHandler handler;

    private volatile boolean stayAlive = false;

    private Thread thread = null;

    private Object syncObject = new Object();

    public OgpReceiver(OgpPort ogpPort, OgpPacketHandler ogpHandler) {
        this.port = ogpPort;
        this.handler = ogpHandler;
    }
    
    @Override
    public void run() {
        // Exceptions from the read or the handler are ignored, so only stop() ends this loop.
        while(stayAlive) {
            try {
                OgpPacket packet = null;

                // This read waits until a packet is read from the port,
                // an interrupt happens or the timeout expires.
                packet = port.read(20);

                synchronized (syncObject) {
                    syncObject.notifyAll();         // wake start() once the first read has completed
                    if (packet != null) {
                        handler.packetReceived(packet);
                    }
                }

            } catch (Exception e) {
            }
        }
    }

    public void start() {
        if(thread == null) {
            thread = new Thread(this, "OGP Receiver");
            // Daemon thread, so it does not keep the JVM alive.
            thread.setDaemon(true);
            stayAlive = true;

            // Wait until the receiver thread has completed its first read.
            synchronized (syncObject) {
                try {
                    // Started while holding syncObject, so the thread's first notifyAll cannot
                    // fire before wait() begins.
                    thread.start();
                    syncObject.wait();
                } catch (Exception e) {}
            }
        }
    }

    public OgpPort getPort() {
        return port;
    }

    /**
     * Closing the port first lets a pending read return. The thread exits at its next loop check,
     * and a later start() creates a new thread.
     */
    public void stop() {
        if (thread != null) {
            port.close();
            stayAlive = false;
            thread = null;
        }
    }

} // OgpReceiver
