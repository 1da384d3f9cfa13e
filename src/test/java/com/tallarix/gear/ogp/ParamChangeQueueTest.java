/*
 * Checks that ParamChangeQueue merges a later change of a param that is still queued into the
 * earlier entry, which keeps its place. Changes to different elements of an array param stay
 * separate entries. It also checks that an OGP reply flagged as denied yields the whole text after
 * the status byte as its error message.
 */
package com.tallarix.gear.ogp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;

import org.junit.Test;

/**
 * Pending changes of a param are merged in the queue, so a slow card gets only the newest value,
 * in the order the params were first changed.
 */
public class ParamChangeQueueTest
{
	@Test
	public void laterChangesOfAPendingParamReplaceItsValue() throws Exception
	{
		ObjectID gain = OIDUtils.getFrom(0x0201);
		ObjectID levels = OIDUtils.getFrom(0x0301);
		ParamChangeQueue queue = new ParamChangeQueue();
		assertTrue(queue.put(new ParamChangeRequest(gain, 2, new byte[] {0, 1})));
		assertTrue(queue.put(new ParamChangeRequest(levels, 12, 1, new byte[] {0, 7})));
		// put returns false when the request merged into a pending one; gain's queued bytes go
		// from {0,1} to {0,2}.
		assertFalse(queue.put(new ParamChangeRequest(gain, 2, new byte[] {0, 2})));
		assertTrue(queue.put(new ParamChangeRequest(levels, 12, 2, new byte[] {0, 8})));
		// Three entries remain: gain, levels element 1 and levels element 2.
		assertEquals(3, queue.size());
		assertTrue(queue.isChangePending(levels, 1));
		// Element 3 of levels has nothing pending, yet gain, queued without an index, still counts
		// as pending for index 3.
		assertFalse(queue.isChangePending(levels, 3));
		assertTrue(queue.isChangePending(gain, 3));

		// Entries come out in first-put order, each get waiting at most 100.
		ParamChangeRequest first = queue.get(100);
		assertEquals(gain, first.getOid());
		assertArrayEquals(new byte[] {0, 2}, first.getDataBytes());
		assertEquals(1, queue.get(100).getIndex());
		assertEquals(2, queue.get(100).getIndex());
		assertFalse(queue.isChangePending(gain));
	}

	@Test
	public void deniedReplyKeepsItsWholeReason() throws Exception
	{
		// The body is the denied status followed by a zero-terminated reason, and the message must
		// be all of "Locked".
		byte[] body = {OgpResponse.RESPONSE_DENIED, 'L', 'o', 'c', 'k', 'e', 'd', 0};
		// The packet type is the request type with bit 0x80 set, the same reply marking that
		// askGain in OgpProxyServerTest checks for.
		OgpResponse reply = new EmptyRequestResponse(new OgpPacket(0, 16, 0x49 | 0x80, body), 0x49);
		assertEquals("Locked", reply.getErrorMessage());
	}
}
