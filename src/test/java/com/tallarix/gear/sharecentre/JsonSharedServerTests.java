/*
 * Tests two parts of subscription handling: SubscriptionUtils.getOidsNeedDescriptor, which picks
 * which of the requested oids must be reported given the unsubscribe list, and
 * JsonShareServer.processUpdateSubscriptionMessage, which applies an update-subscriptions message
 * to a connection's slot and returns the oids to report. Before every test, setUp builds a message
 * map holding an empty payload map and the slot, plus a connection already past handshake with an
 * empty subscription list for SLOT. Server tests first seed that list through setSubscriptions,
 * then call updateUpdateSubscriptionPayload to fill the type and the subscribe/unsubscribe arrays,
 * and finally pass message and connection to the server. Afterwards they check both the returned
 * collection and the connection's stored items. A final test round-trips a message with a string
 * payload between two JsonChannels over a loopback socket.
 */
package com.tallarix.gear.sharecentre;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.tallarix.gear.device.DetailLevel;
import com.tallarix.gear.device.json.JsonChannel;
import com.tallarix.gear.device.json.JsonCommunicator;
import com.tallarix.gear.device.json.JsonConnection;
import com.tallarix.gear.device.sub.SubscriptionItem;
import com.tallarix.gear.device.sub.SubscriptionUtils;

import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class JsonSharedServerTests {
	
	/**
	 * Server under test, fetched through JsonShareServer.getInstance() in setUp before each test
	 * rather than constructed here.
	 */
	private JsonShareServer sharedServer;
	/**
	 * Holds the result of the last descriptor computation; tests accept null or an empty
	 * collection as meaning no oid needs a descriptor, except where they assert one form
	 * explicitly.
	 */
	private Collection<String> oidsNeedDescriptor;
	/**
	 * Connection whose slot subscriptions the server reads and rewrites; rebuilt in setUp so each
	 * test starts from its own list.
	 */
	private JsonConnection connection;
	/**
	 * Used both as the message's slot value and as the subscription slot index. Several calls
	 * below pass the literal 0 instead, so those calls agree with SLOT only while it stays 0.
	 */
	private static int SLOT = 0;
	/**
	 * Incoming message handed to the server: payload and slot come from setupUpdateBasicMessage,
	 * and type is added by updateUpdateSubscriptionPayload.
	 */
	Map<String, Object> outputMessage;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}
	
	/**
	 * Sets the connection flags to handshake done, subscription support on and full detail level,
	 * then gives SLOT an empty item list, so tests that don't seed subscriptions still read a list
	 * from getSubscriptions(SLOT).
	 */
	private void setupJsonConnection(){
		connection = new JsonConnection(null);
		connection.setHandShakeDone(true);
		connection.setClientSupportsSubscription(true);
		connection.setDetailLevel(DetailLevel.full);
		connection.setSubscriptions(SLOT, new ArrayList<>());
	}
	
	/**
	 * The payload is an empty map at first; the subscribe and unsubscribe arrays are placed into
	 * it later, so a test that skips updateUpdateSubscriptionPayload sends a message with no type
	 * and no arrays.
	 */
	private void setupUpdateBasicMessage() {
		Map<String, Object> payload = new HashMap<>();
		outputMessage = new HashMap<>();
		outputMessage.put("payload", payload);
		outputMessage.put("slot", SLOT);
	}

	/**
	 * Marks the message as an update-subscriptions request and stores both arrays in the map that
	 * mapFromMap returns for the payload key. An empty array means nothing to add or nothing to
	 * remove.
	 */
	private void updateUpdateSubscriptionPayload(String[] oidsToAdd, String[] oidsToRemove) {
		outputMessage.put("type", "update-subscriptions");
		Map<String, Object> updateSubscriptionPayload = JsonCommunicator
				.mapFromMap(outputMessage, "payload");
		
		updateSubscriptionPayload.put("subscribe", oidsToAdd);
		updateSubscriptionPayload.put("unsubscribe", oidsToRemove);
	}

	/**
	 * Runs before each test, so outputMessage and connection never carry entries from a previous
	 * test.
	 */
	@Before
	public void setUp() throws Exception {
		sharedServer = JsonShareServer.getInstance();
		setupUpdateBasicMessage();
		setupJsonConnection();
	}
	
	/**
	 * Wraps each oid in a SubscriptionItem, keeping array order; an empty array yields an empty
	 * list.
	 */
	private Collection<SubscriptionItem> getItems(String[] oids){
		Collection<SubscriptionItem> itemsNotAlreadySubscribedTo = new ArrayList<>();
		for (String oid : oids) {
			itemsNotAlreadySubscribedTo.add(new SubscriptionItem(oid));
		}
		return itemsNotAlreadySubscribedTo;
	}

	@Test
	public void testThatSupersetNeedsDescriptor(){
		System.out.println("\n\t------------------------    testThatSupersetNeedsDescriptor");
		// Subscribing a*, abc and id1 while dropping ab*: a* and id1 must be reported and abc must
		// not; nothing else in the result is checked.
		oidsNeedDescriptor = SubscriptionUtils.getOidsNeedDescriptor(new String[] {"a*", "abc", "id1"} , new String[]{"ab*"});
		assertThat(oidsNeedDescriptor, is(notNullValue()));
		assertTrue(oidsNeedDescriptor.contains("a*") &&  oidsNeedDescriptor.contains("id1") && !oidsNeedDescriptor.contains("abc"));
	}
	
	@Test
	public void testThatSubsetDoesNotNeedDescriptor(){
		System.out.println("\n\t------------------------    testThatSubsetDoesNotNeedDescriptor");
		// Subscribing ab* while dropping a*: ab* lies under a*, so it is not reported, abc is not
		// reported either, and id1 still is.
		oidsNeedDescriptor = SubscriptionUtils.getOidsNeedDescriptor(new String[] {"ab*", "abc", "id1"} , new String[]{"a*"});
		assertThat(oidsNeedDescriptor, is(notNullValue()));
		assertTrue(!oidsNeedDescriptor.contains("ab*") &&  oidsNeedDescriptor.contains("id1") && !oidsNeedDescriptor.contains("abc"));
	}
	
	@Test
	public void testWithUnsubList(){
		System.out.println("\n\t------------------------    testWithUnsubList");
		// None of abc*, id2 or anotherWildcard* covers ab* or id1 (abc* is narrower than ab*), so
		// both requested oids are reported.
		oidsNeedDescriptor = SubscriptionUtils.getOidsNeedDescriptor(new String[] {"ab*",  "id1"} , new String[]{"abc*", "id2", "anotherWildcard*"});
		assertThat(oidsNeedDescriptor, is(notNullValue()));
		assertTrue( oidsNeedDescriptor.contains("ab*") &&  oidsNeedDescriptor.contains("id1") );
	}
	
	@Test
	public void testSameToSubscribeUnsbscribeNeedDescriptor(){
		System.out.println("\n\t------------------------    testSameToSubscribeUnsbscribeNeedDescriptor");
		// ab* lies under the dropped a* and is left out, but id1 is still reported even though the
		// same oid appears in both lists.
		oidsNeedDescriptor = SubscriptionUtils.getOidsNeedDescriptor(new String[] {"ab*",  "id1"} , new String[]{"a*", "id1"});
		assertThat(oidsNeedDescriptor, is(notNullValue()));
		assertTrue(!oidsNeedDescriptor.contains("ab*") && oidsNeedDescriptor.contains("id1"));
	}
	@Test
	public void testNoSubscriptionNeedDescriptor(){
		System.out.println("\n\t------------------------    testNoSubscriptionNeedDescriptor");
		// The only requested oid, ab*, lies under the dropped a*, so the result is empty or null.
		oidsNeedDescriptor = SubscriptionUtils.getOidsNeedDescriptor(new String[] {"ab*"} , new String[]{"a*", "id2"});
		assertTrue( oidsNeedDescriptor == null || oidsNeedDescriptor.isEmpty());
	}
	@Test
	public void testEmptySubUnsubNeedDescriptor(){
		System.out.println("\n\t------------------------    testEmptySubUnsubNeedDescriptor");
		// Null for both arrays is accepted and yields nothing to report.
		oidsNeedDescriptor = SubscriptionUtils.getOidsNeedDescriptor(null, null);
		assertTrue(oidsNeedDescriptor == null || oidsNeedDescriptor.isEmpty());
	}
	@Test
	public void testEmptyUnSubNeedAllDescriptors(){
		System.out.println("\n\t------------------------    testEmptyUnSubNeedAllDescriptors");
		// With no unsubscribe list, every requested oid is reported: here both ab* and 123.
		oidsNeedDescriptor = SubscriptionUtils.getOidsNeedDescriptor(new String[] {"ab*", "123"} , null);
		assertTrue(oidsNeedDescriptor.contains("ab*") && oidsNeedDescriptor.contains("123"));
	}
	@Test
	public void testEmptySubNeedAllDescriptors(){
		System.out.println("\n\t------------------------    testEmptySubNeedAllDescriptors");
		// With no subscribe list, nothing is reported, whatever the unsubscribe list holds.
		oidsNeedDescriptor = SubscriptionUtils.getOidsNeedDescriptor(null , new String[] {"ab*", "123"});
		assertTrue(oidsNeedDescriptor == null || oidsNeedDescriptor.isEmpty());
	}
	
	@Test
	public void testThatSubsetDoesNotNeedDescriptorIfAlreadySubscribed(){
		System.out.println("\n\t------------------------    testThatSubsetDoesNotNeedDescriptorIfAlreadySubscribed");
		// The three-argument form with null as the third argument behaves like the two-argument
		// form: ab* under a* is left out and id1 is kept.
		oidsNeedDescriptor = SubscriptionUtils.getOidsNeedDescriptor(new String[] {"ab*", "id1"} , new String[]{"a*"}, null);
		assertThat(oidsNeedDescriptor, is(notNullValue()));
		assertTrue(!oidsNeedDescriptor.contains("ab*") &&  oidsNeedDescriptor.contains("id1"));
	}
	
	@Test
	public void testThatSubsetDoesNeedDescriptorIfNotAlreadySubscribed(){
		System.out.println("\n\t------------------------    testThatSubsetDoesNeedDescriptorIfNotAlreadySubscribed");
		// Anonymous ArrayList subclass whose instance initializer adds one item for a*, the
		// pattern being dropped.
		Collection<SubscriptionItem> itemsNotAlreadySubscribedTo = new ArrayList<SubscriptionItem>() {
			{
				add(new SubscriptionItem("a*"));
			}
		};
		
		// Listing a* as not already subscribed removes the exemption, so ab* is reported even
		// though it lies under the dropped a*; id1 is reported as before.
		oidsNeedDescriptor = SubscriptionUtils.getOidsNeedDescriptor(new String[] {"ab*", "id1"} , new String[]{"a*"}, itemsNotAlreadySubscribedTo);
		assertThat(oidsNeedDescriptor, is(notNullValue()));
		assertTrue(oidsNeedDescriptor.contains("ab*") &&  oidsNeedDescriptor.contains("id1"));
	}
		
	@Test
	public void testProcssUpdateSubscriptionMessageAdd() {
		System.out.println("\n\t------------------------    testProcssUpdateSubscriptionMessageAdd");
		// Starts from an empty slot, so nothing covers the new oids.
		connection.setSubscriptions(SLOT, getItems(new String[] {}));
		updateUpdateSubscriptionPayload(new String[] { "oid1", "oid2", "wild1*" }, new String[] {});
		// The returned collection is a local that shadows the field; all three added oids,
		// including the wildcard wild1*, are expected in it.
		Collection<String> oidsNeedDescriptor = sharedServer.processUpdateSubscriptionMessage(null, SLOT, outputMessage, true, connection, false);
			
		assertThat(oidsNeedDescriptor, is(notNullValue()));
		assertTrue(oidsNeedDescriptor.contains("oid1") && oidsNeedDescriptor.contains("oid2") && oidsNeedDescriptor.contains("wild1*"));
	}
	
	@Test
	public void testProcssUpdateSubscriptionMessageAddMore() {
		System.out.println("\n\t------------------------    testProcssUpdateSubscriptionMessageAddMore");
		// Seeds the slot with three items, then calls the server once before any type or arrays
		// are set; the result of that first call is ignored.
		connection.setSubscriptions(SLOT, getItems(new String[] { "oid1", "oid2", "wild1*" }));
		sharedServer.processUpdateSubscriptionMessage(null, SLOT, outputMessage, true, connection, false);
		updateUpdateSubscriptionPayload(new String[] { "0xFD", "oid3", "oid4", "0xAA", "0xF3" }, new String[] {});
		// Adds five oids not covered by any held item; every one is reported and, as the last two
		// asserts show, stored on the connection's slot.
		oidsNeedDescriptor = sharedServer.processUpdateSubscriptionMessage(null, 0, outputMessage, true, connection, false);
		
		assertThat(oidsNeedDescriptor, is(notNullValue()));
		assertTrue(oidsNeedDescriptor.contains("0xFD") && oidsNeedDescriptor.contains("oid3") && oidsNeedDescriptor.contains("oid4") && oidsNeedDescriptor.contains("0xAA") && oidsNeedDescriptor.contains("0xF3"));
		assertTrue(SubscriptionUtils.containsItemWithOid(connection.getSubscriptions(SLOT), "0xF3"));
		assertTrue(SubscriptionUtils.containsItemWithOid(connection.getSubscriptions(SLOT), "oid4"));
	}
	
	@Test
	public void testProcssUpdateSubscriptionMessageUnsubOnly() {
		System.out.println("\n\t------------------------    testProcssUpdateSubscriptionMessageUnsubOnly");
		// Starts from eight held items and drops only oid2.
		connection.setSubscriptions(SLOT, getItems(new String[] { "oid1", "oid2", "wild1*", "0xFD", "oid3", "oid4", "0xAA", "0xF3" }));
		updateUpdateSubscriptionPayload(new String[] {}, new String[] { "oid2" });
		oidsNeedDescriptor = sharedServer.processUpdateSubscriptionMessage(null, 0, outputMessage, true, connection, false);
		
		// A pure unsubscribe returns null, not an empty collection, and removes oid2 from the
		// slot.
		assertThat(oidsNeedDescriptor, is(nullValue()));
		assertTrue(!SubscriptionUtils.containsItemWithOid(connection.getSubscriptions(SLOT), "oid2"));
	}
	
	@Test
	public void testProcssUpdateSubscriptionMessageSubAndUnsub() {
		System.out.println("\n\t------------------------    testProcssUpdateSubscriptionMessageSubAndUnsub");
		connection.setSubscriptions(SLOT, getItems(new String[] { "oid1", "wild1*", "0xFD", "oid3", "oid4", "0xAA", "0xF3" }));
		// oid5 is added and oid4 is dropped in the same message; both changes must be visible on
		// the slot afterwards.
		updateUpdateSubscriptionPayload(new String[] { "oid5" }, new String[] { "oid4" });
		oidsNeedDescriptor = sharedServer.processUpdateSubscriptionMessage(null, 0, outputMessage, true, connection, false);
		
		assertThat(oidsNeedDescriptor, is(notNullValue()));
		assertTrue(SubscriptionUtils.containsItemWithOid(connection.getSubscriptions(SLOT), "oid5"));
		assertTrue(!SubscriptionUtils.containsItemWithOid(connection.getSubscriptions(SLOT), "oid4"));
	}
	
	@Test
	public void testProcssUpdateSubscriptionMessageSubNewSupersetUnsubSubsets() {
		System.out.println("\n\t------------------------    testProcssUpdateSubscriptionMessageSubNewSupersetUnsubSubsets");
		connection.setSubscriptions(SLOT, getItems(new String[] { "oid1", "wild1*", "0xFD", "oid3", "0xAA", "0xF3", "oid5" }));
		// Subscribing the wildcard oid* while dropping the exact oid1, oid3 and oid5: oid* is
		// reported and stored, and the three exact entries are gone. The asserts use the
		// ExactMatch form so that oid* itself does not count as a hit for them.
		updateUpdateSubscriptionPayload(new String[] { "oid*" }, new String[] { "oid1", "oid3", "oid5"});
		oidsNeedDescriptor = sharedServer.processUpdateSubscriptionMessage(null, 0, outputMessage, true, connection, false);
		
		assertThat(oidsNeedDescriptor, is(notNullValue()));
		assertTrue(oidsNeedDescriptor.contains("oid*"));
		assertTrue(SubscriptionUtils.containsItemWithOid(connection.getSubscriptions(SLOT), "oid*"));
		assertTrue(!SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "oid1"));
		assertTrue(!SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "oid3"));
		assertTrue(!SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "oid5"));
	}
	
	@Test
	public void testProcssUpdateSubscriptionMessageUnsubSuperSubSubset() {
		System.out.println("\n\t------------------------    testProcssUpdateSubscriptionMessageUnsubSuperSubSubset");
		connection.setSubscriptions(SLOT, getItems(new String[] { "oid*", "wild1*", "0xFD", "0xAA", "0xF3" }));
		// oida* lies under the held oid* being dropped, so it is not reported but is stored; ggg
		// and new* are reported. n* was never held, so dropping it does not exempt new*. Dropping
		// 0xF* also removes the exact held entries 0xFD and 0xF3.
		updateUpdateSubscriptionPayload(new String[] { "oida*", "ggg", "new*" }, new String[] { "oid*", "0xF*", "n*" });
		oidsNeedDescriptor = sharedServer.processUpdateSubscriptionMessage(null, 0, outputMessage, true, connection, false);
		
		assertThat(oidsNeedDescriptor, is(notNullValue()));
		assertTrue(!oidsNeedDescriptor.contains("oida*"));
		assertTrue(oidsNeedDescriptor.contains("ggg"));
		assertTrue(oidsNeedDescriptor.contains("new*"));
		assertTrue(SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "oida*"));
		assertTrue(!SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "oid*"));
		assertTrue(!SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "0xFD"));
		assertTrue(!SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "0xF3"));
	}
	@Test
	public void testProcssUpdateSubscriptionMessageSubSupersetUnsubSubset() {
		System.out.println("\n\t------------------------    testProcssUpdateSubscriptionMessageSubSupersetUnsubSubset");
		connection.setSubscriptions(SLOT, getItems(new String[] {"wild1*", "oida*", "0xAA", "ggg" }));
		// Broader wildcards replace narrower held ones: oid* and wil* are reported, while the
		// dropped oida* and wild1* leave the slot.
		updateUpdateSubscriptionPayload(new String[] {"oid*","wil*"}, new String[] { "oida*", "wild1*" });
		oidsNeedDescriptor = sharedServer.processUpdateSubscriptionMessage(null, 0, outputMessage, true, connection, false);
		
		assertThat(oidsNeedDescriptor, is(notNullValue()));
		assertTrue(oidsNeedDescriptor.contains("oid*"));
		assertTrue(oidsNeedDescriptor.contains("wil*"));
		assertTrue(!SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "oida*"));
		assertTrue(!SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "wild1*"));
	}
	@Test
	public void testProcssUpdateSubscriptionMessageSubToSubsetAndIndependent() {
		System.out.println("\n\t------------------------    testProcssUpdateSubscriptionMessageSubToSubsetAndIndependent");
		connection.setSubscriptions(SLOT, getItems(new String[] {"wil*", "oid*","0xAA", "ggg" }));
		// oidgg*, wil55*, oid1 and willinilly each fall under a held pattern (oid* or wil*) that
		// this message drops, so none is reported, yet all are stored. lolipop* matches nothing
		// held and is reported. The dropped oid* and wil* no longer appear as exact entries.
		updateUpdateSubscriptionPayload(new String[] {"oidgg*","wil55*", "oid1", "willinilly", "lolipop*" }, new String[] {"oid*","wil*"});
		oidsNeedDescriptor = sharedServer.processUpdateSubscriptionMessage(null, 0, outputMessage, true, connection, false);

		assertThat(oidsNeedDescriptor, is(notNullValue()));
		assertTrue(oidsNeedDescriptor.contains("lolipop*"));
		assertTrue(!oidsNeedDescriptor.contains("oidgg*"));
		assertTrue(!oidsNeedDescriptor.contains("wil55*"));
		assertTrue(!oidsNeedDescriptor.contains("oid1"));
		assertTrue(!oidsNeedDescriptor.contains("willinilly"));
		assertTrue(!SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT),"oid*"));
		assertTrue(!SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT) ,"wil*"));
		assertTrue(SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT),"oidgg*"));
		assertTrue(SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT),"wil55*"));
		assertTrue(SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT),"willinilly"));
		assertTrue(SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT) ,"lolipop*"));

	}

	@Test
	public void testProcssUpdateSubscriptionMessageAddStar() {
		System.out.println("\n\t------------------------    testProcssUpdateSubscriptionMessageAddStar");
		connection.setSubscriptions(SLOT, getItems(new String[] {"0xAA","ggg","oidgg*","wil55*", "oid1", "willinilly", "lolipop*" }));
		// Subscribing * while dropping every held entry: * is reported and stored, and each of the
		// seven previous entries is removed.
		updateUpdateSubscriptionPayload(new String[] {"*"}, new String[] {"wil55*", "oid1", "willinilly", "lolipop*","0xAA","ggg","oidgg*"});
		oidsNeedDescriptor = sharedServer.processUpdateSubscriptionMessage(null, 0, outputMessage, true, connection, false);
		
		assertThat(oidsNeedDescriptor, is(notNullValue()));
		assertTrue(oidsNeedDescriptor.contains("*"));
		assertTrue(SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "*"));
		assertTrue(!SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "oid1"));
		assertTrue(!SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "0xAA"));
		assertTrue(!SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "oidgg*"));
		assertTrue(!SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "wil55*"));
		assertTrue(!SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "willinilly"));
		assertTrue(!SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "lolipop*"));
	}
	
	@Test
	public void testProcssUpdateSubscriptionMessageUnsubscribeFromStar() {
		System.out.println("\n\t------------------------    testProcssUpdateSubscriptionMessageUnsubscribeFromStar");
		connection.setSubscriptions(SLOT, getItems(new String[] {"*"}));
		// Dropping the held * while adding abc, oid1 and wil*: each new oid lies under *, so the
		// result is non-null but empty. The three new entries are stored and * is removed.
		updateUpdateSubscriptionPayload(new String[] {"abc","oid1","wil*"}, new String[] {"*"});
		oidsNeedDescriptor = sharedServer.processUpdateSubscriptionMessage(null, 0, outputMessage, true, connection, false);
		
		assertThat(oidsNeedDescriptor, is(notNullValue()));
		assertTrue(oidsNeedDescriptor.isEmpty());
		assertTrue(SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "wil*"));
		assertTrue(SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "abc"));
		assertTrue(SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "oid1"));
		assertTrue(!SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "*"));

	}
	
	@Test
	public void testProcssUpdateSubscriptionMessageUnsubscribeFromNonExistingSuperset() {
		System.out.println("\n\t------------------------    testProcssUpdateSubscriptionMessageUnsubscribeFromNonExistingSuperset");
		// The slot holds abc*, and the dropped a* was never held.
		connection.setSubscriptions(SLOT, getItems(new String[] {"abc*"}));
		updateUpdateSubscriptionPayload(new String[] {"ab*","oid1"}, new String[] {"a*"});
		// Because a* was not held, ab* and oid1 both count as new and are reported; both are
		// stored, and a* is not added as an entry.
		oidsNeedDescriptor = sharedServer.processUpdateSubscriptionMessage(null, 0, outputMessage, true, connection, false);
		
		assertThat(oidsNeedDescriptor, is(notNullValue()));
		assertTrue(oidsNeedDescriptor.contains("ab*"));
		assertTrue(oidsNeedDescriptor.contains("oid1"));
		assertTrue(!SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "a*"));
		assertTrue(SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "ab*"));
		assertTrue(SubscriptionUtils.containsItemWithOidExactMatch(connection.getSubscriptions(SLOT), "oid1"));

	}

	@Test
	public void zippedMessageKeepsAPayloadThatIsNotAMap() throws Exception {
		// Server socket plus one selector per channel, all closed by try-with-resources after the
		// inner finally has closed both channels.
		try (ServerSocketChannel server = ServerSocketChannel.open();
				Selector sel = Selector.open();
				Selector peerSel = Selector.open()) {
			// Port 0 lets the operating system choose a free loopback port, read back through
			// getLocalPort for the client.
			server.bind(new InetSocketAddress("127.0.0.1", 0));
			JsonChannel client = new JsonChannel("client", sel, "127.0.0.1", server.socket().getLocalPort());
			// A freshly opened ServerSocketChannel is in blocking mode, so accept waits here until
			// the client's connection arrives.
			SocketChannel accepted = server.accept();
			while (client.isConnecting()) Thread.sleep(10);
			JsonChannel peer = new JsonChannel("peer");
			// The peer wraps the accepted socket with its own selector, separate from the
			// client's.
			peer.init(peerSel, accepted.socket());
			try {
				Map<String, Object> msg = new HashMap<>();
				msg.put("type", "log");
				// The payload is a plain string, not a map, which is the case named in the test's
				// title.
				msg.put("payload", "some text");
				client.writeJson(msg, null, true);
				Map<String, Object> received = null;
				// Polls readJson every 10 ms for up to 5 seconds; if nothing arrives, received
				// stays null and the assert below throws a NullPointerException instead of
				// reporting a mismatch.
				long end = System.currentTimeMillis() + 5000;
				while (received == null && System.currentTimeMillis() < end) {
					received = peer.readJson();
					Thread.sleep(10);
				}
				// The string payload must arrive unchanged; the cast to Object matches the
				// declared type of received.get.
				assertThat(received.get("payload"), is((Object) "some text"));
			} finally {
				// Both channels are closed even when the assert fails, before the enclosing try
				// closes the selectors and the server socket.
				client.close();
				peer.close();
			}
		}
	}
}
