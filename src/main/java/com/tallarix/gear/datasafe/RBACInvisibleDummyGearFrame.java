package com.tallarix.gear.datasafe;

/**
 *  RBACInvisibleDummyGearFrame is a dummy gear frame that reports no hardware identifier.
 */
public class RBACInvisibleDummyGearFrame extends DummyGearFrame {
	/**
	 * Only the hardware identifier differs from DummyGearFrame; name and primaryID pass through
	 * unchanged.
	 */
	public RBACInvisibleDummyGearFrame(String name, String primaryID) {
		super(name, primaryID);
	}
	
	/**
	 * Always returns null, as this frame has no hardware identifier.
	 */
	public String getHardwareIdentifier() { return null; }
}
