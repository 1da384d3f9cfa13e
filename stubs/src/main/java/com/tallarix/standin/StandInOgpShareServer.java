// Plain stand-in for a frame of cards: the program's own OgpShareServer, plus the frame-side answers it
// leaves "unsupported" (connect handshake, firmware upload, reboot, product info, external-object choices).
package com.tallarix.standin;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.ogp.FileUpload;
import com.tallarix.gear.ogp.OgpInputStream;
import com.tallarix.gear.ogp.OgpPacket;
import com.tallarix.gear.ogp.OgpResponse;
import com.tallarix.gear.ogp.OgpSocketPort;
import com.tallarix.gear.ogp.OgpTypes;
import com.tallarix.gear.ogp.UploadResponse;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.sharecentre.OgpShareServer;
import com.tallarix.gear.util.Crc16;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Serves the shared cards as a frame does. Slot 0 is the frame controller: its params 0xFE01 (URM state,
 * 2 = locked) and 0xFE02 (master password) decide the handshake answer.
 */
public class StandInOgpShareServer extends OgpShareServer
{
	private static final int OID_HANDSHAKE = 0xFF03;
	private static final int OID_URM_STATE = 0xFE01;
	private static final int OID_MASTER_PASSWORD = 0xFE02;
	private static final int OID_PRODUCT_NAME = 0x0105;
	private static final int OID_VERSION = 0x010B;
	private static final int URM_LOCKED = 2;
	private static final int REASON_REFUSED = 0;
	private static final int REASON_URM_REQUIRED = 1;
	private static final int REASON_BAD_PASSWORD = 2;

	private final int listenPort;
	private final int maxConnections;
	private final String frameName;
	private final String frameId;
	/** slot -> (param OID -> external object holding its choices) */
	private final Map<Integer, Map<Integer, Integer>> externalChoices;
	/** Connections whose handshake was accepted, oldest first. */
	private final Set<OgpSocketPort> accepted = new LinkedHashSet<OgpSocketPort>();
	private final Map<Integer, Upload> uploads = new HashMap<Integer, Upload>();
	private final Timer later = new Timer("stand-in frame", true);

	/** One firmware upload into a slot: the StartUpload fields and the pages received so far. */
	private static class Upload
	{
		String product;
		int loadType;
		int version;
		int compat;
		int time;
		int length;
		int target;
		int contentCrc;
		int headerCrc;
		TreeMap<Integer, byte[]> pages = new TreeMap<Integer, byte[]>();
	}

	/**
	 * @param maxConnections connections accepted at once; 0 for no limit
	 * @param externalChoices per slot, the params whose choices are an external object (may be empty)
	 */
	public StandInOgpShareServer(int port, int maxConnections, String frameName, String frameId,
			Map<Integer, Map<Integer, Integer>> externalChoices)
	{
		super(port);
		this.listenPort = port;
		this.maxConnections = maxConnections;
		this.frameName = frameName;
		this.frameId = frameId;
		this.externalChoices = externalChoices;
	}

	public int getListenPort()
	{
		return listenPort;
	}

	@Override
	public void processIncomingPacket(OgpPacket packet, OgpSocketPort port) throws IOException
	{
		int slot = packet.getDest() - 0x10;
		switch (packet.getType())
		{
			case OgpTypes.SET_PARAM_ABS:
				if (slot == 0 && packet.getContentLength() >= 8 && packet.readUnsignedShort(1) == OID_HANDSHAKE)
				{
					handshake(packet, port);
					return;
				}
				break;
			case OgpTypes.START_UPLOAD:
				if (getSharedDevice(slot) != null)
					startUpload(slot, packet, port);
				return;
			case OgpTypes.UPLOAD_PAGE:
				if (getSharedDevice(slot) != null)
					uploadPage(slot, packet, port);
				return;
			case OgpTypes.VERIFY_UPLOAD:
				if (getSharedDevice(slot) != null)
					verifyUpload(slot, packet, port);
				return;
			case OgpTypes.REBOOT_DEVICE:
				if (getSharedDevice(slot) != null)
					reboot(slot, packet, port);
				return;
			case OgpTypes.GET_PRODUCT_INFO:
				if (getSharedDevice(slot) != null)
					productInfo(slot, packet, port);
				return;
			default:
				break;
		}
		super.processIncomingPacket(packet, port);
	}

	private void reply(OgpPacket request, OgpSocketPort port, byte[] content) throws IOException
	{
		port.write(new OgpPacket(request.getDest(), request.getSource(), request.getType() | OgpTypes.RESPONSE_FLAG, content));
	}

	private Param<?> controllerParam(int oid)
	{
		Device controller = getSharedDevice(0);
		if (controller == null || controller.getParams() == null)
			return null;
		return controller.getParams().get(OIDUtils.getFrom(oid));
	}

	private static String stripNul(String s)
	{
		return s == null ? "" : s.replace("\0", "");
	}

	/**
	 * Handshake content: 00 FF03 len, i16 force, i16 mode (0 no password, 1 trusted, 2 counted password
	 * follows). Reply: 00 FF03 06, i16 connections left (<= 0 refuses), i16 URM state, i16 reason.
	 */
	private void handshake(OgpPacket packet, OgpSocketPort port) throws IOException
	{
		boolean force = packet.readShort(4) != 0;
		int mode = packet.readShort(6);
		String password = null;
		if (mode == 2 && packet.getContentLength() > 8)
			password = stripNul(packet.readString(8));

		int urmState = 0;
		Param<?> urm = controllerParam(OID_URM_STATE);
		if (urm != null && urm.getElementCount() > 0 && urm.getValue(0) instanceof Number)
			urmState = ((Number) urm.getValue(0)).intValue();
		Param<?> master = controllerParam(OID_MASTER_PASSWORD);
		String masterPassword = master == null || master.getElementCount() == 0 ? "" : stripNul(master.getValueAsString(0));

		int reason = -1;
		if (urmState == URM_LOCKED && mode != 1)
		{
			if (password == null)
				reason = REASON_URM_REQUIRED;
			else if (!password.equals(masterPassword))
				reason = REASON_BAD_PASSWORD;
		}

		int left = Short.MAX_VALUE;
		OgpSocketPort dropped = null;
		synchronized (accepted)
		{
			for (Iterator<OgpSocketPort> it = accepted.iterator(); it.hasNext();)
			{
				OgpSocketPort p = it.next();
				if (!p.isOpen())
					it.remove();
			}
			accepted.remove(port);
			if (reason < 0 && maxConnections > 0)
			{
				if (accepted.size() >= maxConnections)
				{
					if (force)
					{
						// A forced connect takes the place of the longest-connected client.
						dropped = accepted.iterator().next();
						accepted.remove(dropped);
					}
					else
					{
						reason = REASON_REFUSED;
					}
				}
				left = maxConnections - accepted.size();
			}
			if (reason < 0)
				accepted.add(port);
		}

		ByteBuffer b = ByteBuffer.allocate(10);
		b.put((byte) OgpResponse.RESPONSE_OK).putShort((short) OID_HANDSHAKE).put((byte) 6);
		b.putShort((short) (reason < 0 ? left : 0)).putShort((short) urmState).putShort((short) Math.max(reason, 0));
		reply(packet, port, b.array());
		System.out.println("Handshake from " + port.getAddress() + ":" + port.getPortNum() + (force ? " (forced)" : "") + ": "
				+ (reason < 0 ? "accepted" : reason == REASON_REFUSED ? "refused, " + maxConnections + " connections in use"
						: reason == REASON_URM_REQUIRED ? "refused, password required" : "refused, bad password"));
		if (dropped != null)
			closeLater(dropped, 0);
		if (reason >= 0)
			closeLater(port, 1000);
	}

	/** Closes a connection after the client has had time to read its last answer. */
	private void closeLater(final OgpSocketPort port, long delay)
	{
		later.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				port.close();
			}
		}, delay);
	}

	/**
	 * StartUpload content: 16-byte product name, u8 load type, u8 component, u16 version, u32 compat,
	 * u32 time, u32 length, u32 target, u16 content CRC, u16 header CRC.
	 */
	private void startUpload(int slot, OgpPacket packet, OgpSocketPort port) throws IOException
	{
		byte[] c = packet.getContent();
		if (c.length < 40)
		{
			reply(packet, port, new byte[] {(byte) UploadResponse.INVALID_LOADTYPE});
			return;
		}
		ByteBuffer b = ByteBuffer.wrap(c);
		Upload u = new Upload();
		int end = 0;
		while (end < 16 && c[end] != 0)
			end++;
		u.product = new String(c, 0, end, StandardCharsets.UTF_8);
		b.position(16);
		u.loadType = b.get() & 0xFF;
		b.get();
		u.version = b.getShort() & 0xFFFF;
		u.compat = b.getInt();
		u.time = b.getInt();
		u.length = b.getInt();
		u.target = b.getInt();
		u.contentCrc = b.getShort() & 0xFFFF;
		u.headerCrc = b.getShort() & 0xFFFF;
		synchronized (uploads)
		{
			uploads.put(slot, u);
		}
		System.out.println("Upload to slot " + slot + " started: product \"" + u.product + "\", load type " + u.loadType
				+ ", " + u.length + " bytes");
		reply(packet, port, new byte[] {OgpResponse.RESPONSE_OK});
	}

	/** UploadPage content: 00, u8 partition, u16 page, data. Reply: rc, partition, page. */
	private void uploadPage(int slot, OgpPacket packet, OgpSocketPort port) throws IOException
	{
		byte[] c = packet.getContent();
		byte[] answer = new byte[4];
		System.arraycopy(c, 0, answer, 0, Math.min(4, c.length));
		Upload u;
		synchronized (uploads)
		{
			u = uploads.get(slot);
		}
		int rc = OgpResponse.RESPONSE_OK;
		if (u == null || c.length < 4)
			rc = UploadResponse.INVALID_STATE;
		else if ((c[1] & 0xFF) != u.loadType)
			rc = UploadResponse.INVALID_LOADTYPE;
		else
		{
			int page = ((c[2] & 0xFF) << 8) | (c[3] & 0xFF);
			byte[] data = new byte[c.length - 4];
			System.arraycopy(c, 4, data, 0, data.length);
			synchronized (u)
			{
				u.pages.put(page, data);
			}
			if (receivedLength(u) > u.length)
				rc = UploadResponse.INVALID_PAGE;
		}
		answer[0] = (byte) rc;
		reply(packet, port, answer);
	}

	private static int receivedLength(Upload u)
	{
		int total = 0;
		synchronized (u)
		{
			for (byte[] p : u.pages.values())
				total += p.length;
		}
		return total;
	}

	/**
	 * VerifyUpload content: 00, u8 partition. The pages are joined behind a ZPAK header rebuilt from the
	 * StartUpload fields and checked by the program's own FileUpload (tag, header CRC, length, content CRC).
	 */
	private void verifyUpload(int slot, OgpPacket packet, OgpSocketPort port) throws IOException
	{
		byte[] c = packet.getContent();
		int partition = c.length > 1 ? c[1] & 0xFF : 0;
		Upload u;
		synchronized (uploads)
		{
			u = uploads.remove(slot);
		}
		int rc;
		String result;
		if (u == null)
		{
			rc = UploadResponse.INVALID_STATE;
			result = "no upload was started";
		}
		else
		{
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			int expectedPage = 0;
			boolean gap = false;
			synchronized (u)
			{
				for (Map.Entry<Integer, byte[]> e : u.pages.entrySet())
				{
					gap |= e.getKey() != expectedPage++;
					content.write(e.getValue());
				}
			}
			byte[] header = zpakHeader(u);
			int rebuiltCrc = Crc16.getCrc(header, FileUpload.HCRC_START, FileUpload.HCRC_LEN, 0);
			header[6] = (byte) (rebuiltCrc >> 8);
			header[7] = (byte) rebuiltCrc;
			if (gap)
			{
				rc = UploadResponse.INVALID_PAGE;
				result = "pages missing";
			}
			else if (content.size() != u.length)
			{
				rc = UploadResponse.INVALID_FILESIZE;
				result = content.size() + " bytes received, " + u.length + " announced";
			}
			else
			{
				ByteArrayOutputStream file = new ByteArrayOutputStream();
				file.write(header);
				file.write(content.toByteArray());
				try
				{
					FileUpload checked = new FileUpload(u.product + ".bin", new ByteArrayInputStream(file.toByteArray()));
					rc = OgpResponse.RESPONSE_OK;
					result = "OK, " + checked.getContentType() + " version 0x" + Integer.toHexString(checked.getVersion()) + ", "
							+ checked.getContentLength() + " bytes, content CRC 0x" + Integer.toHexString(checked.getContentCrc())
							+ (rebuiltCrc == u.headerCrc ? ", header CRC matches"
									: ", header CRC 0x" + Integer.toHexString(u.headerCrc) + " not rebuilt (the file names more products)");
				}
				catch (IOException e)
				{
					rc = UploadResponse.INVALID_CRC;
					result = e.getMessage();
				}
			}
		}
		System.out.println("Upload to slot " + slot + " verified: " + result);
		reply(packet, port, new byte[] {(byte) rc, (byte) partition});
	}

	/** The 256-byte ZPAK header for the upload, as FileUpload reads it; the header CRC is left 0. */
	private static byte[] zpakHeader(Upload u)
	{
		ByteBuffer h = ByteBuffer.allocate(FileUpload.HEADER_LENGTH);
		h.put(FileUpload.ZPACK_TAG.getBytes(StandardCharsets.US_ASCII));
		h.putShort((short) FileUpload.HEADER_LENGTH);
		h.putShort((short) 0);
		h.putInt(u.time);
		h.put((byte) u.loadType);
		h.put((byte) FileUpload.FORWARD_ORDER);
		h.putShort((short) u.version);
		h.putInt(u.compat);
		h.putInt(u.target);
		h.putInt(u.length);
		h.putShort((short) u.contentCrc);
		h.putShort((short) 1);
		byte[] name = u.product.getBytes(StandardCharsets.UTF_8);
		h.put(name, 0, Math.min(name.length, FileUpload.MAX_NAMELEN));
		return h.array();
	}

	/** Reboot: reply, then the boot trap (0x11, 01) a second later so the client reads the card again. */
	private void reboot(final int slot, OgpPacket packet, OgpSocketPort port) throws IOException
	{
		synchronized (uploads)
		{
			uploads.remove(slot);
		}
		reply(packet, port, new byte[] {OgpResponse.RESPONSE_OK});
		System.out.println("Slot " + slot + " rebooting");
		later.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				spamEveryone(new OgpPacket(slot + 0x10, 2, OgpTypes.REPORT_TRAP, new byte[] {OgpTypes.TRAP_VALUE_BOOT}));
			}
		}, 1000);
	}

	/**
	 * Product info: rc, 17 reserved bytes, then zero-padded ASCII supplier (32), hardware code (16),
	 * serial (16), product code (16), product name (16), taken from the frame and the card's params.
	 */
	private void productInfo(int slot, OgpPacket packet, OgpSocketPort port) throws IOException
	{
		Device d = getSharedDevice(slot);
		String product = paramString(d, OID_PRODUCT_NAME);
		ByteBuffer b = ByteBuffer.allocate(18 + 32 + 16 * 4);
		b.position(18);
		putField(b, frameName, 32);
		putField(b, paramString(d, OID_VERSION), 16);
		putField(b, frameId + "-" + slot, 16);
		putField(b, product, 16);
		putField(b, product, 16);
		reply(packet, port, b.array());
	}

	private static String paramString(Device d, int oid)
	{
		Param<?> p = d.getParams() == null ? null : d.getParams().get(OIDUtils.getFrom(oid));
		return p == null || p.getElementCount() == 0 ? "" : stripNul(p.getValueAsString(0));
	}

	private static void putField(ByteBuffer b, String s, int width)
	{
		byte[] bytes = (s == null ? "" : s).getBytes(StandardCharsets.US_ASCII);
		int start = b.position();
		b.put(bytes, 0, Math.min(bytes.length, width));
		b.position(start + width);
	}

	/**
	 * The base class sends no constraint for a param whose choices live in an external object; send
	 * constraint type 11 (u8 length 2, u16 object OID) so the client fetches the object (0x59). Request
	 * 0x47 names the param by its u16 OID, 0x67 by its string OID.
	 */
	@Override
	protected void writeDescriptor(OgpPacket packet, OgpSocketPort port) throws IOException
	{
		int slot = packet.getDest() - 0x10;
		Map<Integer, Integer> eos = externalChoices.get(slot);
		Device d = getSharedDevice(slot);
		boolean stringOid = packet.getType() == OgpTypes.GET_DESCRIPTOR_S;
		if (eos != null && d != null && d.getParams() != null && packet.getContentLength() >= 3)
		{
			OgpInputStream is = packet.getInputStream();
			is.skip(1);
			ObjectID oid = OIDUtils.getFrom(stringOid ? is.readString() : is.readUnsignedShort());
			Integer eo = oid == null || oid.getOldOID() == null ? null : eos.get(oid.getOldOID());
			Param<?> p = eo == null ? null : d.getParams().get(oid);
			if (p instanceof ParamNumber)
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.writeByte(OgpResponse.RESPONSE_OK);
				dos.write(oid.getOIDBytes(stringOid));
				int lengthPosition = bos.size();
				if (!stringOid)
					dos.writeByte(0);
				dos.writeByte(2);
				dos.writeByte(p.getType());
				dos.writeByte(p.getType() == Param.INT16_PARAM || p.getType() == Param.INT16_ARRAY_PARAM ? 2 : 4);
				dos.writeByte(p.getAccess());
				dos.writeByte(((ParamNumber) p).getPrecisionFieldValue());
				dos.writeByte(p.getWidgetHint());
				byte[] name = p.getName().getBytes(StandardCharsets.UTF_8);
				dos.writeByte(name.length + 1);
				dos.write(name);
				dos.writeByte(0);
				dos.writeByte(Constraint.CONSTRAINT_EXTERNAL);
				dos.writeByte(2);
				dos.writeShort(eo);
				byte[] content = bos.toByteArray();
				if (!stringOid)
					content[lengthPosition] = (byte) (content.length - lengthPosition - 1);
				reply(packet, port, content);
				return;
			}
		}
		super.writeDescriptor(packet, port);
	}
}
