/*
 * Console harness that opens an OGP port to one card slot and lets a user fire single request
 * types at it while measuring send timing. The constructor picks a PCAN or TCP port from the
 * arguments and initializes it. It then builds a sender addressed to the slot and starts a
 * receiver that hands each incoming packet back to the sender's test check. run reads short
 * commands from standard input and maps each to one fixed request. That request goes through send,
 * which repeats it in timed batches and prints the statistics. A command starting with q closes
 * the port and stops the receiver.
 */
package com.tallarix.gear.ogp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OgpPortTest {

    private static Logger cat = LoggerFactory.getLogger(OgpPortTest.class);
    public static final boolean USE_PCAN = false;

    private OgpPort port;
    private OgpCmdSender sender;
    private OgpReceiver receiver;

    private long sentAt;


    /**
     * args[0] is the slot number and goes through Integer.parseInt, so a non-numeric value throws
     * before any port is opened; with no arguments the usage line is printed and the JVM exits.
     */
    private OgpPortTest(String args[]) throws Exception {
        int portnum = 1;
        if (args.length > 0)
            portnum = Integer.parseInt(args[0]);
        else {
            System.out.println("usage: OgpPortTest slot host");
            System.exit(0);
        }

        // A single argument selects the shared PCAN port instance; a second argument is taken as a
        // host and connected on TCP port 6666.
        if (args.length < 2)
            port = OgpPcanPort.instance();
        else {
            port = new OgpTcpPort(args[1], 6666, false);
        }
        port.init();
        
        // The destination is 0x10 plus the slot, so slot 1 gives 0x11.
        sender = new OgpCmdSender(port, 0, 0x10+portnum);
        receiver = new OgpReceiver(port, new OgpPacketTester());
        receiver.start();
    }

    /**
     * This handler is the one installed in the receiver, so every incoming packet is checked by
     * sender.testResponse rather than printed.
     */
    private class OgpPacketTester implements OgpPacketHandler {
        public void packetReceived(OgpPacket opkt) {
            sender.testResponse(opkt);
        }

    }


    /**
     * Decodes a response by its request type and prints it; any decoding exception is caught and
     * reported with the raw packet type, so one bad packet does not stop the receiver callback.
     */
    class OgpPacketPrinter implements OgpPacketHandler {
        public void packetReceived(OgpPacket opkt) {
            try {
                long rxAt = System.currentTimeMillis();
                // 0x80 marks a response packet
                if ((opkt.getType() & OgpTypes.RESPONSE_FLAG) != 0)
                System.out.println("rx - tx = " + (rxAt - sentAt));

                // XOR clears the response flag so the value compares against request codes, e.g. a
                // packet type of 0x85 becomes 0x05.
                int type = (opkt.getType()^OgpTypes.RESPONSE_FLAG);
                if (type == OgpTypes.GET_MENU_COUNT)
                System.out.println(new MenuCountResponse(opkt));
                if (type == OgpTypes.GET_MENUSET_NAME)
                System.out.println(new MenuNameResponse(opkt));
                if (type == OgpTypes.GET_MENU_NAME)
                System.out.println(new SubmenuNameResponse(opkt));
                if (type == OgpTypes.GET_MENU_OIDS)
                System.out.println(new SubmenuOidsResponse(opkt));
                if (type == OgpTypes.GET_NUMPARAMS)
                System.out.println(new ParamCountResponse(opkt));
                if (type == OgpTypes.GET_PARAM_OIDS)
                System.out.println(new ParamOidsResponse(opkt, false));
                if (type == OgpTypes.GET_PARAM_NAME)
                System.out.println(new ParamNameResponse(opkt, OgpTypes.GET_PARAM_NAME));
                if (type == OgpTypes.GET_DESCRIPTOR)
                System.out.println(new ParamDescResponse(opkt, OgpTypes.GET_DESCRIPTOR));
                if (type == OgpTypes.UPLOAD_PAGE)
                System.out.println(new UploadPageResponse(opkt));
                if (type == OgpTypes.VERIFY_UPLOAD)
                System.out.println(new VerifyUploadResponse(opkt));
                if (type == OgpTypes.REBOOT_DEVICE)
                    System.out.println(new RebootResponse(opkt));
            }
            catch (Exception ex) {
                System.out.println("exception converting " + opkt.getType() + " "
                                   + ex.getMessage());
            }
        }
    }



	/**
	 * Sends the same request 2000 times as 20 batches of 100, recording each batch's wall time in
	 * milliseconds, then prints every batch time plus min, max and the integer average of the 20.
	 * min starts at 100000 so the first batch replaces it. An IOException aborts the remaining
	 * batches, and nothing is printed beyond the logged warning.
	 */
	protected void send(OgpRequest cmd) {
		try {
			StringBuffer sb = new StringBuffer("send time: ");
			long min = 100000;
			long max = 0;
			long sum = 0;
			for (int test = 0; test < 20; test++) {
				long start = System.currentTimeMillis();
				for (int i = 0; i < 100; i++)
					sender.send(cmd);
				long finish = System.currentTimeMillis();

				long diff = finish - start;
				if (diff < min) min = diff;
				if (diff > max) max = diff;
				sum += diff;
				if (test > 0)
					sb.append(", ");
				sb.append(diff);
			}
			System.out.println(sb.toString());
			System.out.println("min: "+min+"  max: "+max+"  avg: "+(sum/20));
		} catch (IOException e) {
			cat.warn("Error while sending OgpRequest.", e);
		}
	}
	
    protected void run() throws IOException {
        BufferedReader in = new 
            BufferedReader(new InputStreamReader(System.in));

        while (true) {
            System.out.print(">");
            String str = in.readLine();
            // End of input is treated as a quit command, so closing standard input shuts the
            // harness down instead of looping on null.
            if (str == null)
                str = "q";
            if (str != null) {
                str = str.trim().toLowerCase();
                if (str.equals("mcr")) {
                    send(new MenuCountRequest(0));
                }
                else if (str.equals("mnr")) {
                    send(new MenuNameRequest(0));
                }
                else if (str.equals("snr")) {
                    send(new SubmenuNameRequest(1, 1));
                }
                else if (str.equals("sor")) {
                    send(new SubmenuOidsRequest(1, 1));
                }
                else if (str.equals("pcr")) {
                	send(new ParamCountRequest());
                }
                else if (str.equals("por")) {
                    send(new ParamOidsRequest(0, false));
                }
                else if (str.equals("pnr")) {
                	// The name, descriptor and value requests all target the same fixed OID
                	// 0x0301.
                	send(new ParamNameRequest(com.tallarix.gear.param.OIDUtils.getFrom(0x0301), OgpTypes.GET_PARAM_NAME));
                }
                else if (str.equals("pdr")) {
                	send(new ParamDescRequest(com.tallarix.gear.param.OIDUtils.getFrom(0x0301), OgpTypes.GET_DESCRIPTOR));
                }
                else if (str.equals("pvr")) {
                	send(new ParamValueRequest(com.tallarix.gear.param.OIDUtils.getFrom(0x0301)));
                }
                else if (str.equals("upr")) {
                	send(new UploadPageRequest(1, 8, new byte[1]));
                }
                else if (str.equals("vpr")) {
                    send(new VerifyUploadRequest(1));
                }
                else if (str.equals("reb")) {
                    send(new RebootRequest());
                }
                else if (str.startsWith("q")) {
                    // The port is closed before the receiver is stopped, and returning ends main.
                    port.close();
                    receiver.stop();
                    return;
                }
                else {
                    System.out.println("try quit");
                }
            }
        }
    }

	
    public static void main(String[] args) throws Exception {
        OgpPortTest ui = new OgpPortTest(args);
        ui.run();
    }

}
