package com.tallarix.gear.ogp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class OgpTcpPort
    extends OgpSocketPort
{
    private String hostName;
    private InetAddress hostAddress;
    private int port;
    private boolean ssl;
    private IVirtualSocket socket;
    //.........................................................................................
    public OgpTcpPort( String addr, int portnum, boolean ssl )
        throws IOException
    {
        this( addr, portnum, ssl, new OgpPortListener()
        {
            public void portStatusChanged( OgpPort port )
            {
                // This is intentionally empty if the caller passes no listener
            }
        } );
    }

    //.........................................................................................
    public OgpTcpPort( String addr, int portnum, boolean ssl, OgpPortListener listener )
        throws IOException
    {
        super( listener );  //Passes Listener to Super
        this.ssl = ssl; //Sets SSL
        this.hostName = addr.trim(); //Sets Trimmed
        // The name is resolved once here; an unknown host throws from the constructor and
        // reconnects reuse this address. A null addr throws at trim.
        this.hostAddress = InetAddress.getByName( hostName ); //gets hostAddress
        this.port = portnum; //Sets PortNumber
    }

    //.........................................................................................
    public String getAddress()
    {
        return hostName;
    }
    
    //.........................................................................................
    public int getPortNum()
    {
        return port;
    }
    
    //.........................................................................................
    public String toString()
    {
        return hostName + ":" + port;
    }
    
    //.........................................................................................
    /** Returns the IVirtualSocket representing this connection. This may or may not
     ** be currently connected.
     ** @return the IVirtualSocket
     */
    protected IVirtualSocket getSocket( 
        boolean attemptCreation )
        throws IOException
    {
        synchronized ( this )
        {
            // Connects only while the port is active and the socket is missing or closed; with
            // attemptCreation false it never connects, which is what closeConnection relies on.
            if ( isStayAlive() && attemptCreation && ( socket == null || socket.isClosed() ) )
            {
                testSocket();
            }
            return socket;
        }
    }

    //.........................................................................................
    /*
    ** testSocket opens a new connection; it is kept only if the port is still
    ** active and has no open socket.
    **
    ** @throws IOException
    */
    protected void testSocket()
        throws IOException
    {
        boolean socketGood = false;
        Socket socket = null;
        try
        {
            // The system properties override the defaults in milliseconds; a non-numeric value
            // makes parseInt throw NumberFormatException.
            int connectTimeout = Integer.parseInt( System.getProperty( "ogp.connect.timeout",
                String.valueOf( CONNECTION_TIMEOUT ) ) ); //get the default connection timeout - 4000.
            int readTimeout = Integer.parseInt( System.getProperty( 
                "ogp.read.timeout", String.valueOf( READ_TIMEOUT ) ) ); //get the default read timeout - 10,000.
            
            // We have either been explicitly closed, or the socket is closed
            // We need to create a new socket in any case
            if ( ssl == true )
            {
            	// This path connects a plain socket with the connect timeout, then layers TLS on it
            	// and checks the server name against the certificate.
            	socket = new Socket();
            	socket.setSoTimeout( readTimeout );
            	socket.connect( new InetSocketAddress( hostAddress, port ), connectTimeout );
            	SSLSocket sslSocket = (SSLSocket) ( (SSLSocketFactory) SSLSocketFactory.getDefault() )
            	    .createSocket( socket, hostName, port, true );
            	SSLParameters sslParams = sslSocket.getSSLParameters();
            	sslParams.setEndpointIdentificationAlgorithm( "HTTPS" );
            	sslSocket.setSSLParameters( sslParams );
            	socket = sslSocket;
                socket.setSoTimeout( readTimeout );
            }
            else
            {
                socket = new Socket();
                // Set before connect so the very first read is already bounded.
                socket.setSoTimeout( readTimeout ); //set in milliseconds.
                SocketAddress addr = new InetSocketAddress( hostAddress, port );
                socket.connect( addr, connectTimeout ); // Pass in milliseconds. 
            }
            socketGood = true;
        }
        finally
        {
            // If all went well, create the new IVirtualSocket wrapper to hold the socket.
            if ( socketGood )
            {
                synchronized ( this )
                {
                    // The connect ran outside the lock, so this is checked again: if the port
                    // closed meanwhile or another socket is already open, the new one is closed.
                    if ( socketGood && isStayAlive() && ( this.socket == null || this.socket.isClosed() ) )
                    {
                        this.socket = new VirtualSocketWrapper( socket );
                    }
                    else
                    {
                        // If we are no longer active, just close the socket and get out.
                        socketGood = false;
                    }
                }
            }
            
            // socket is still null if creation threw; close then throws NullPointerException,
            // which is swallowed here.
            if ( !socketGood )
            {
                try
                {
                    socket.close();
                }
                catch ( Exception e1 )
                {
                    //ignored
                }
            }
        }
    }
}
