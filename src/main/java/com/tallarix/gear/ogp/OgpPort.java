package com.tallarix.gear.ogp;

import java.io.IOException;

/**
 * OgpCmdSender falls back to the frame port when the device port's isOpen is false.
 */
public interface OgpPort {

    public boolean isTested(); 
    public void setTested(boolean tested);
    /**
     * Reads the next available packet, blocking if necessary.
     */
    public OgpPacket read() throws InterruptedException;
    
    /**
     * Waits for packet to be available up to specified timeout (blocks). 
     */
    public OgpPacket read(int timeout) throws InterruptedException;

    /**
     * Write a packet to this port, blocking if necessary.
     */
    public void write(OgpPacket packet) throws IOException;

    /**
     * OgpCmdSender turns this on before writing a command and off after its wait.
     */
    public void setTurboMode(boolean turbo);

    public void init();

    public void disconnect();
    
    public void close();

    public boolean isOpen();
    
    public int getQueueSize();

} // OgpPort
