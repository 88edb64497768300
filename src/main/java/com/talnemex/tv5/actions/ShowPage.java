/*
 * Holds two page name strings; only SERIES carries an "action_" prefix.
 */
package com.talnemex.tv5.actions;

public class ShowPage
{
	public final static String WEB_VIEW = "web_view";
	public final static String SERIES = "action_show_series";
}
