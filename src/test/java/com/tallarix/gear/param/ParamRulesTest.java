package com.tallarix.gear.param;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.util.NamedChoice;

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
		ConstraintIntRange range = new ConstraintIntRange(0, 100, 0, 100);
		assertTrue(range.isValid(100));
		assertFalse(range.isValid(101));
		assertFalse(range.isValid(-1));
		assertEquals(100, range.getClosestValue(250));

		ConstraintIntRange steps = new ConstraintIntRange(0, 100, 5);
		assertFalse(steps.isValid(7));
		assertEquals(5, steps.getClosestValue(7));

		ConstraintFloatRange level = new ConstraintFloatRange(-10f, 10f, -10f, 10f, null, 1);
		assertTrue(level.isValid(2.5f));
		assertFalse(level.isValid(10.5f));
		assertEquals(2.5f, level.getClosestValue(2.54f));

		ConstraintIntChoice mode = new ConstraintIntChoice(new NamedChoice[] {new NamedChoice(0, "Off"), new NamedChoice(1, "On")});
		assertFalse(mode.isValid(2));
		assertEquals("On", mode.getStringOf(1));
	}

	@Test
	public void elementOidStringsReadBackAsTheSameOid()
	{
		IndexedObjectID[] oids = {OIDUtils.getIndexedOID(OIDUtils.getFrom(0x0201), 3), OIDUtils.getIndexedOID("Router.gain.2"),
			OIDUtils.getIndexedOID("Router.gain"), OIDUtils.getIndexedOID(OIDUtils.getFrom("0x0202"), null)};
		for (IndexedObjectID oid : oids)
		{
			assertSame(oid.toString(), oid, OIDUtils.getIndexedOID(oid.toString()));
		}
		assertEquals(OIDUtils.getFrom("Router.gain"), oids[1].getOid());
		assertEquals(2, oids[1].getIndex());
		assertEquals(IndexedObjectID.ALL_ELEMENTS, oids[2].getIndex());
		assertEquals(OIDUtils.getFrom(0x0202), oids[3].getOid());
	}
}
