/*
 * Supplies device, application-version and content-authority strings by forwarding each getter to
 * a helper, most of them given the application instance from ApplicationBase.
 */
package com.talnemex.utils.log;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.libapplication.common.ApplicationInfoHelper;
import com.talnemex.libmediaplayercommon.ContentAuthority;
import com.talnemex.utils.DeviceIdUtils;

public class EnvironmentInfoProvider implements IEnvironmentInfoProvider
{
	@Override
	public String getContentAuthoritySystemId()
	{
		return ContentAuthority.getInstance().getSystemId();
	}
	
	@Override
	public String getCoreVersionName()
	{
		return ApplicationInfoHelper.getCoreVersionName(ApplicationBase.getInstance());
	}
	
	@Override
	public String getDeviceBrand()
	{
		return DeviceIdUtils.getDeviceBrand();
	}
	
	@Override
	public String getDeviceId()
	{
		return DeviceIdUtils.getDeviceId(ApplicationBase.getInstance());
	}
	
	@Override
	public String getDeviceName()
	{
		return DeviceIdUtils.getDevice(ApplicationBase.getInstance());
	}
	
	@Override
	public String getVersionName()
	{
		// Uses the helper's full version name, unlike getCoreVersionName, which asks for the core
		// version.
		return ApplicationInfoHelper.getVersionNameFull(ApplicationBase.getInstance());
	}

	@Override
	public String getBillingInfo() 
	{
		// Billing info is always returned as an empty string here.
		return "";
	}
}
