package com.tallarix.gear.ogp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface for a socket which supports both socket communication and a
 * port-less read/write communication. When using a port-less read/write
 * communication channel such as an embedded processor, it is desired to continue
 * supporting the use of a Socket, Input and Output Stream. That way the
 * majority of code can be shared between the 2 types of comms.
 *
 */
public interface IVirtualSocket {

  /**
   * Provides the Java InputStream related to this socket.
   *
   * @return the Java InputStream related to this socket.
   * @throws IOException on error
   */
  InputStream getInputStream() throws IOException;

  /**
   * Provides the Java OutputStream related to this socket.
   *
   * @return the Java OutputStream related to this socket.
   * @throws IOException on error
   */
  OutputStream getOutputStream() throws IOException;

  /**
   * Attempt to close the socket.
   *
   * @throws IOException on error
   */
  void close() throws IOException;

  /**
   * Indicates if the port/socket is closed.
   *
   * @return true if the port is closed.
   */
  boolean isClosed();

}
