/*
 * Unit checks of param rules. Range, step and choice constraints accept, reject and snap values.
 * The string form of an indexed OID parses back to the same instance, an alarm table maps bit 31,
 * and a menu removes an OID by the match contains finds. A struct array element is set through a
 * map keyed by element number, and a choice spinner keeps its choice as its list changes. The
 * struct test opens test-frame.xml and closes that frame afterwards.
 */
package com.tallarix.gear.param;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.datasafe.FileGearFrame;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.uitools.NamedChoiceSpinnerModel;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

/**
 * The constraint rules that decide which values a param accepts and how it shows them, and the
 * string form of element OIDs.
 */
public class ParamRulesTest
{
	@Test
	public void constraintsRefuseValuesOutsideTheirRules()
	{
		// Range 0 to 100 with both ends inclusive: 100 passes, 101 and -1 fail, and 250 snaps down
		// to 100.
		ConstraintIntRange range = new ConstraintIntRange(0, 100, 0, 100);
		assertTrue(range.isValid(100));
		assertFalse(range.isValid(101));
		assertFalse(range.isValid(-1));
		assertEquals(100, range.getClosestValue(250));

		// With step 5 from 0, 7 is invalid, and its closest valid value is 5 rather than 10.
		ConstraintIntRange steps = new ConstraintIntRange(0, 100, 5);
		assertFalse(steps.isValid(7));
		assertEquals(5, steps.getClosestValue(7));

		// Range -10 to 10: 10.5 is refused, and 2.54 snaps to 2.5.
		ConstraintFloatRange level = new ConstraintFloatRange(-10f, 10f, -10f, 10f, null, 1);
		assertTrue(level.isValid(2.5f));
		assertFalse(level.isValid(10.5f));
		assertEquals(2.5f, level.getClosestValue(2.54f));

		// Only the listed keys 0 and 1 are valid, and getStringOf gives the name of the choice.
		ConstraintIntChoice mode = new ConstraintIntChoice(new NamedChoice[] {new NamedChoice(0, "Off"), new NamedChoice(1, "On")});
		assertFalse(mode.isValid(2));
		assertEquals("On", mode.getStringOf(1));
	}

	@Test
	public void elementOidStringsReadBackAsTheSameOid()
	{
		// Covers a numeric OID with index 3, a named OID with its index in the string, a named OID
		// with no index, and a null index.
		IndexedObjectID[] oids = {OIDUtils.getIndexedOID(OIDUtils.getFrom(0x0201), 3), OIDUtils.getIndexedOID("Router.gain.2"),
			OIDUtils.getIndexedOID("Router.gain"), OIDUtils.getIndexedOID(OIDUtils.getFrom("0x0202"), null)};
		for (IndexedObjectID oid : oids)
		{
			// assertSame means parsing the string returns the same instance, not just an equal
			// one.
			assertSame(oid.toString(), oid, OIDUtils.getIndexedOID(oid.toString()));
		}
		assertEquals(OIDUtils.getFrom("Router.gain"), oids[1].getOid());
		assertEquals(2, oids[1].getIndex());
		// A string with no index part reads as ALL_ELEMENTS.
		assertEquals(IndexedObjectID.ALL_ELEMENTS, oids[2].getIndex());
		assertEquals(OIDUtils.getFrom(0x0202), oids[3].getOid());
	}

	@Test
	public void alarmOnBit31IsReported()
	{
		AlarmTable alarms = new AlarmTable(new Alarm[] {new Alarm(0, Alarm.WARNING, "Low level"), new Alarm(31, Alarm.SEVERE, "No input")});
		// 1 << 31 is the sign bit, Integer.MIN_VALUE, and it must map to the bit-31 alarm rather
		// than be lost as a negative number.
		assertEquals("No input", alarms.getStringOf(1 << 31));
	}

	@Test
	public void removeOidDropsTheOidThatContainsMatches()
	{
		OidMenu menu = new OidMenu("Setup", 1, 1, null, new ObjectID[] {OIDUtils.getFrom("Gain"), OIDUtils.getFrom("Level")}, OidMenu.STATE_NORMAL, null);
		assertTrue(menu.contains(OIDUtils.getFrom("gain")));
		// Drops "Gain", the entry that contains matches, even though the argument is spelled
		// "gain".
		menu.removeOid(OIDUtils.getFrom("gain"));
		assertArrayEquals(new ObjectID[] {OIDUtils.getFrom("Level")}, menu.getOids());
	}

	@Test
	public void structArraySetFromMapKeyedByElementNumber() throws Exception
	{
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("file", new File(getClass().getResource("/test-frame.xml").toURI()).getPath());
		FileGearFrame frame = new FileGearFrame(cs);
		try
		{
			ParamOwner card = frame.getDevices().get(1);
			ParamStruct rows = new ParamStruct(card, "Rows", OIDUtils.getFrom("rows"), 1, 26, 0, null);
			// Elements 0 and 1 each start with a level value.
			rows.setValue(card, Collections.singletonMap("level", 1), 0, true, Param.UpdateType.Init);
			rows.setValue(card, Collections.singletonMap("level", 2), 1, true, Param.UpdateType.Init);
			// The outer key "1" picks element 1 even though index 0 is passed, so element 1's
			// level becomes 7 and element 0 keeps only its "level" sub-OID.
			rows.setValue(card, Collections.singletonMap("1", Collections.singletonMap("level", 7)), 0, true, Param.UpdateType.UI);
			assertEquals(7, ((Number) rows.getValue(1).getSubParam("level").getParam().getValue(0)).intValue());
			assertArrayEquals(new String[] {"level"}, rows.getValue(0).getSubOids());
		}
		finally
		{
			frame.closeGearFrame(0);
		}
	}

	@Test
	public void choiceSpinnerFollowsItsChoiceByNameWhenTheChoicesChange()
	{
		NamedChoice off = new NamedChoice(0, "Off"), on = new NamedChoice(1, "On"), auto = new NamedChoice(2, "Auto");
		NamedChoiceSpinnerModel model = new NamedChoiceSpinnerModel(on, new NamedChoice[] {off, on});
		// Reordering and adding "Auto" keep "On" selected by name, and the model still holds "On"
		// after it leaves the list.
		model.updateChoices(new NamedChoice[] {on, off}, 0);
		model.updateChoices(new NamedChoice[] {off, on, auto}, 0);
		assertSame(on, model.getValue());
		model.updateChoices(new NamedChoice[] {off, auto}, 0);
		assertSame(on, model.getValue());
	}
}
