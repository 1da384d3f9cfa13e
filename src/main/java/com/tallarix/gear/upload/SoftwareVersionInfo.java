/*
 * Holds a product name with main and option software and firmware version strings, all set in the
 * constructor and only read afterwards through getters.
 */
package com.tallarix.gear.upload;

public class SoftwareVersionInfo {
	
	private String productName, mainSoftware, mainFirmware, optionSoftware, optionFirmware;
	
	/**
	 * All five parameters are strings stored by position, so swapping two of them at a call site
	 * goes unnoticed.
	 */
	public SoftwareVersionInfo(String productName, String mainSoftware, String mainFirmware,
			String optionSoftware, String optionFirmware) 
	{
		this.productName = productName;
		this.mainSoftware = mainSoftware;
		this.mainFirmware = mainFirmware;
		this.optionSoftware = optionSoftware;
		this.optionFirmware = optionFirmware;
	}

	public String getProductName()
	{
		return productName;
	}
	
	public String getMainSoftware()
	{
		return mainSoftware;
	}
	
	public String getMainFirmware()
	{
		return mainFirmware;
	}
	
	public String getOptionSoftware()
	{
		return optionSoftware;
	}
	
	public String getOptionFirmware()
	{
		return optionFirmware;
	}


}
