/*
 * Connects to port 5257 on localhost with a 1000-byte receive buffer. It reads at most 10 bytes at
 * a time, about once per second, and prints each chunk as UTF-8 text.
 */
package com.tallarix.gear.sharecentre;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SlowSocket {
	
	public SlowSocket() {
	}
	
	public static void main(String[] args) {
		try {
			Socket sock = new Socket();
			sock.connect(new InetSocketAddress("localhost", 5257));
			InputStream is = sock.getInputStream();
			sock.setReceiveBufferSize(1000);
			while(true) {
				byte[] bytes = new byte[10];
				int amt = is.read(bytes);
				// read returns -1 at end of stream, which closes the socket and ends the loop.
				if(amt < 0) {
					sock.close();
					break;
				}
				Thread.sleep(1000);
				System.out.println(new String(bytes, 0, amt, "UTF-8"));
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
