/*
 * Holds key names for data extras, including indexed id and data keys.
 */
package com.bribevio.PushNotification;

import anywheresoftware.b4a.BA;

@BA.ShortName("TYDataExtras")
public class TYDataExtras {
	
	public static final String ID = "id";
	/**
	 * Index i gives the key "id" + i, so index 3 maps to "id3"; valid indexes run 0 to LastPage.
	 */
	public static final String [] GetIdByIndex = {"id0","id1","id2","id3","id4","id5","id6","id7","id8","id9"};
	public static final String DATA = "data";
	public static final String [] GetDataByIndex = {"data0","data1","data2","data3","data4","data5","data6","data7","data8","data9"};
	public static final int    LastPage = 9; // 0 to 9=max 10 pages
	public static final String   PAGES = "pages";
	public static final String STATUS = "status";

}
