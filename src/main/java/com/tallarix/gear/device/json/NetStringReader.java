package com.tallarix.gear.device.json;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**  A class that handles netstring reading and parsing from a socket channel, including
 * multi-part netstrings that carry an additional binary section.
 */
public class NetStringReader {
	
	private SocketChannel channel;
	private StringBuffer expectedLength = null;
	private ByteBuffer smallBuffer = ByteBuffer.allocateDirect(1);
	private ByteBuffer contentBuffer = null;
	private ByteBuffer binaryBuffer = null;
	private long rxStartTime = System.currentTimeMillis();
	private long lastRead = System.currentTimeMillis(); 
				
	public NetStringReader(SocketChannel channel) {
		this.channel = channel;
	}

	/** Note this method is synchronized, so the calling class doesn't need to lock on anything. If the
	 * read completes, the netstring, and data is returned as the first element in the array,
	 * any supplemental binary data is returned in the second element.
	 */
	public synchronized byte[][] readMessage() throws IOException {
		if (this.contentBuffer == null) {
			if (! smallBuffer.hasRemaining()) {
				smallBuffer.flip();
			}
			
			int amountRead = channel.read(smallBuffer);
			if (amountRead <= 0) {
				if (amountRead < 0) {
					throw new IOException("Stream Closed");
				}
				return null;
			}
			
			this.lastRead = System.currentTimeMillis();
			if (! smallBuffer.hasRemaining()) {
				smallBuffer.flip();
			}
			
			if (this.expectedLength == null) {
				expectedLength = new StringBuffer();
			}
			boolean delimiterHit = false;
			
			while (amountRead > 0) {
				this.lastRead = System.currentTimeMillis();
				char c = (char) smallBuffer.get();
				
				if (expectedLength.length() > 0 && c == ':') {
					this.rxStartTime = System.currentTimeMillis();
					delimiterHit = true;
					break;
				}
				
				if (Character.isDigit(c) || (c == ',' && expectedLength.length() > 0)) {
					// The ',' if we already have length data is the delimiter for multipart netstrings.
					// otherwise it's an invalid char.
					this.expectedLength.append(c);
				} else {
					throw new InvalidNetStringException("Non-digit character (" + c + ") encountered in length area: " + expectedLength);
				}
				
				if (! smallBuffer.hasRemaining()) {
					smallBuffer.flip();
					amountRead = channel.read(smallBuffer);
					if (! smallBuffer.hasRemaining()) {
						smallBuffer.flip();
					}
				}
			}
			
			if (! delimiterHit) {
				// we didn't find a delimiter, but the stream isn't necessarily closed.
				return null;
			} else if (expectedLength.length() <= 0){
				// we found a delimiter but didn't see any length digits so reset and try again.
				expectedLength = null;
				return null;
			}
			
			String expectedLengthString = expectedLength.toString();
			int multiPart = expectedLength.indexOf(",");
			if (multiPart > 0) {
				// It's a multipartNetString, so we need two buffers.
				int jsonLength = Integer.parseInt(expectedLength.substring(0, multiPart));
				// An empty binary length is not allowed, so throw an exception.
				String binLenStr = expectedLength.substring(multiPart + 1);
				if (binLenStr.isEmpty()) {
					throw new IOException("Invalid length count (binary length provided by empty): "
												 + expectedLengthString);
				}
				
				int binaryLength = Integer.parseInt(binLenStr); 
				this.contentBuffer = ByteBuffer.wrap(new byte[jsonLength]);
				if (binaryLength > 0) {
					this.binaryBuffer = ByteBuffer.wrap(new byte[binaryLength]);
				} else {
					this.binaryBuffer = null;
				}
			} else {
				// not a multipartNetString so the json wil come in one buffer.
				this.contentBuffer = ByteBuffer.wrap(new byte[Integer.parseInt(expectedLengthString)]);
			}
			expectedLength = null;
		}
		
		// if we get down here, we've already got contentBuffer filled in
		// if all 1 or 2 buffers aren't filled, we need to trigger a read, and then finish.
		// if they are, the packet should be complete, and we can get the array and null the
		// buffers out so they can be read into.
		if (this.contentBuffer != null) {
			if (this.contentBuffer.hasRemaining()) {
				while (this.contentBuffer.hasRemaining()) {
					int amountRead = channel.read(contentBuffer);
					if (amountRead < 0) {
						// channel closed
						throw new IOException("Stream Closed");
					} else if (amountRead == 0) {
						// channel open but didn't read anything.  Finish up and wait for next event.
						return null;
					}
					this.lastRead = System.currentTimeMillis();
				}
			}
			
			if (this.binaryBuffer != null && this.binaryBuffer.hasRemaining()) {
				while (this.binaryBuffer.hasRemaining()) {
					int amountRead = channel.read(binaryBuffer);
					if (amountRead < 0) {
						// channel closed
						throw new IOException("Stream Closed");
					} else if (amountRead == 0) {
						// channel open but didn't read anything.  Finish up and wait for next event.
						return null;
					}
					
					this.lastRead = System.currentTimeMillis();
				}
			}
			
			if (! this.contentBuffer.hasRemaining()) {
				// If we get down here we've filled all the buffers we were told
				// to fill.  Now to make sure the packet was sane, there should
				// be exactly one more byte to read, so fill the small buffer
				// and check it for ','.
				if (! smallBuffer.hasRemaining()) {
					smallBuffer.flip();
				}
				
				int amountRead = channel.read(smallBuffer);
				if (amountRead < 0) {
					throw new IOException("Stream Closed");
				} else if (amountRead > 0) {
					this.lastRead = System.currentTimeMillis();
					smallBuffer.flip();
					char lastByte = (char) smallBuffer.get();
					
					// if the last byte isn't ',' something bad happened, resynch of some type is
					// required.  Otherwise the packet went smoothly and we can pull arrays, null
					// the buffers, and return.
					if (lastByte == ',') {
						byte[] retJson = this.contentBuffer.array();
						this.contentBuffer = null;
						if (binaryBuffer == null) {
							return new byte[][] { retJson };
						} else {
							byte[] retBinary = this.binaryBuffer.array();
							this.binaryBuffer = null;
							return new byte[][] { retJson, retBinary };
						}
					} else {
						byte[] retJson = this.contentBuffer.array();
						this.contentBuffer = null;
						this.binaryBuffer = null;
						throw new InvalidNetStringException("Invalid packet (expected ',' and got '" +
								 lastByte + "' at end of " + new String(retJson, "UTF-8") + ")");
					}
				} else {
					// nothing read.  Finish up and wait for next event.
					return null;
				}
			}
		} 
		
		// contentBuffer just didn't have data this time for some reason so return nothing
		return null;
	}
	
	public boolean isReading() {
		return (this.contentBuffer != null || this.expectedLength != null);
	}
	
	public long getRXStartTime() {
		return this.rxStartTime;
	}
	
	public long getLastRX() {
		return this.lastRead;
	}
}
