/*
 * Forwards each registration call to a single JABRegistrationManager, built from the parent applet
 * on first use and kept in jabManager, returning the manager's String result unchanged.
 */
package com.lorrilia;

import ThreadCommunication.DBThread;

public class JABRegistrationAppletThread extends DBThread 
{
	private JABRegistrationManager jabManager;
	
	public String isComputerRegistered()
	{
		return getJABManager().isComputerRegistered();
	}
		
	public String requestLicense(String registrationNumber)
	{
		return getJABManager().requestLicense(registrationNumber);
	}
	
	public String requestTempLicense()
	{
		return getJABManager().requestTempLicense();
	}

	/**
	 * Builds the manager only while jabManager is null, so every later call reuses the same
	 * instance.
	 */
	private JABRegistrationManager getJABManager()
	{
		if (jabManager == null)
		{
			jabManager = new JABRegistrationManager(getParentApplet());
		}
		return jabManager;
	}

	public String getLicenseByteArray()
	{
		return getJABManager().getLicenseByteArray();
	}

	public String getExpirationDate()
	{
		jabManager = getJABManager();
		String expDate = jabManager.getExpirationDate();
		return expDate;
	}

}
