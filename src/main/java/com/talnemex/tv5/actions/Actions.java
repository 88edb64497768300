/*
 * Defines action name strings. Most are built by act() as "action_" plus a suffix, so
 * ALERT_NOTIFICATION becomes "action_alert_notification".
 */
package com.talnemex.tv5.actions;

/**
 * List of actions
 */
public class Actions
{
 	private static final String PREFIX = "action_";
 	
 	private static String act(String act) 
 	{
 		return PREFIX + act;
 	}

 	public final static String ALERT_NOTIFICATION = act("alert_notification");
	/**
	 * A literal, but equal to what act("drawer_closed") gives.
	 */
	public final static String ACTION_DRAWER_CLOSED = "action_drawer_closed";
	public final static String ON_CRITICAL_CONNECTION_ERROR_DETECTED = act("on_critical_connection_error_detected");
	public static final String CALL_WHEN_CLOSED = act("call_when_closed");
 }
