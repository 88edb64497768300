/*
 * Contract for supplying device, version, content-authority and billing strings as plain getters.
 */
package com.talnemex.utils.log;

public interface IEnvironmentInfoProvider
{
	String getContentAuthoritySystemId();
	
	String getCoreVersionName();
	
	String getDeviceBrand();
	
	String getDeviceId();
	
	String getDeviceName();
	
	String getVersionName();
	
	String getBillingInfo();
}
