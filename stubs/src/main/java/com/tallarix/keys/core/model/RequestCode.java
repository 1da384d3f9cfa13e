// Refusing stand-in for the maker's keys library, which cannot be had: written from this project's callers.
// Licence checks stay in force: isValidFor always refuses, and nothing is derived from the fields.
package com.tallarix.keys.core.model;

/**
 * The fields of a feature-unlock request code as read by the caller. getRequestCode only shows
 * them as text; isValidFor always returns false.
 */
public class RequestCode
{
	private final int companyID;
	private final int productID;
	private final int featureID;
	private final HardwareID hardwareID;
	private final short requestID;

	public RequestCode(int companyID, int productID, int featureID, HardwareID hardwareID, short requestID)
	{
		this.companyID = companyID;
		this.productID = productID;
		this.featureID = featureID;
		this.hardwareID = hardwareID;
		this.requestID = requestID;
	}

	/** Display text of the fields, e.g. "1-2-3-0A1B2C3D40-77". */
	public String getRequestCode()
	{
		return companyID + "-" + productID + "-" + featureID + "-" + hardwareID + "-" + (requestID & 0xffff);
	}

	public HardwareID getHardwareID()
	{
		return hardwareID;
	}

	public short getRequestID()
	{
		return requestID;
	}

	/** Always false: this build checks no licence keys. */
	public boolean isValidFor(KeyData data)
	{
		return false;
	}
}
