/*
 * Provides a socket-like object made of two in-memory pipe pairs: bytes given to writeToInput come
 * out of getInputStream, and bytes written to getOutputStream are read back by readFromOutput as
 * length-prefixed messages.
 */
package com.tallarix.gear.proxy;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.gear.ogp.IVirtualSocket;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Virtual socket whose input and output are backed by in-memory pipes.
 */
public class ProxySocket implements IVirtualSocket {
	
	private PipedInputStream inputReadStream;
	
	private PipedOutputStream inputWriteStream;
	
	private PipedInputStream outputReadStream;
	
	private PipedOutputStream outputWriteStream;
	
	private DataInputStream outputDataInputStream;
	
	/**
	 * Writes into the input pipe run on this queue, so writeToInput returns without waiting when
	 * the pipe's buffer is full.
	 */
	private IQueueThread writeToInputQueue = new QueueThread();
	
	private volatile boolean isClosed = false;
	
	/**
	 * Each pipe pair must be written and read from different threads, since a piped write blocks
	 * until the reader frees space.
	 */
	public ProxySocket( ) throws IOException {
		inputReadStream = new PipedInputStream();
		inputWriteStream = new PipedOutputStream( inputReadStream );
		outputReadStream = new PipedInputStream();
		outputWriteStream = new PipedOutputStream( outputReadStream );
		outputDataInputStream = new DataInputStream( new BufferedInputStream( outputReadStream ) );
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.ogp.IVirtualSocket#close()
	 */
	@Override
	public void close() throws IOException {
		// Each stream is closed separately, so one failure does not leave the others open; the
		// flag is set afterwards.
		try {
			inputReadStream.close();
		} catch (Exception e) {
			// Consume
		}
		try {
			inputWriteStream.close();
		} catch (Exception e) {
			// Consume
		}
		try {
			outputReadStream.close();
		} catch (Exception e) {
			// Consume
		}
		try {
			outputWriteStream.close();
		} catch (Exception e) {
			// Consume
		}
		isClosed = true;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.ogp.IVirtualSocket#isClosed()
	 */
	@Override
	public boolean isClosed() {
		return isClosed;
	}
	
	/**
	 * A failed write is swallowed on the queue thread, so the caller is never told of it.
	 */
	public void writeToInput(final byte [] bytes) throws IOException {
		writeToInputQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					inputWriteStream.write(bytes);
					inputWriteStream.flush();
				} catch (IOException e) {
					// Consume
				}
			}
		});
	}

	/**
	 * Returns null when no bytes are buffered; otherwise reads a 4-byte big-endian length and then
	 * that many bytes, blocking until all of them arrive. A prefix of 3 followed by three bytes
	 * returns a 3-byte array.
	 */
	public byte [] readFromOutput() throws IOException {
		byte [] value = null;
		if ( outputDataInputStream.available() > 0 ) {
			int length = outputDataInputStream.readInt();
			value = new byte[length];
			outputDataInputStream.readFully(value);
		}
		return value;
	}
	
	/* (non-Javadoc)
	 * @see com.tallarix.gear.ogp.IVirtualSocket#getInputStream()
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		return inputReadStream;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.ogp.IVirtualSocket#getOutputStream()
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		return outputWriteStream;
	}
}
