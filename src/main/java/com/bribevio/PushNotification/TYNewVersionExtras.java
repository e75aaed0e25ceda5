/*
 * Holds the status and link key names as shared string constants.
 */
package com.bribevio.PushNotification;

import anywheresoftware.b4a.BA;

@BA.ShortName("TYNewVersionExtras")
public class TYNewVersionExtras {
	
	public static final String STATUS = "status";
	public static final String LINK = "link";

}
