/*
 * Exposes license requests and the expiration lookup by passing a method name and arguments to
 * threadCommunicator.invokeMethod and casting the returned object to String.
 */
package com.lorrilia;

public class JABRegistrationApplet extends JABApplet
{

	
public JABRegistrationApplet()
	{
		super();
		version = "01.001.0012";
	}
	
	public void init()
	{
		super.init();
		
	}
	
	/**
	 * Supplies JABRegistrationAppletThread, whose public method names match the strings passed to
	 * invokeMethod below.
	 */
	Class getThreadCommunicatorClass()
	{
		return JABRegistrationAppletThread.class;
	}	
	
	public String requestLicense(String registrationNumber)
	{
		return (String)threadCommunicator.invokeMethod("requestLicense", registrationNumber);
	}	

	public String requestTempLicense()
	{
		return (String)threadCommunicator.invokeMethod("requestTempLicense");
	}	

	public String getExpirationDate()
	{
		String result = (String)threadCommunicator.invokeMethod("getExpirationDate");
		return result;
	}
		
}
