/*
 * Plain data for an in-app announcement: localized titles and bodies as CommonDesc lists, resolved
 * through CommonDesc.getDesc, plus a display window and install and expiry day bounds; type takes
 * FYI or RATE.
 */
package com.calletro.vpn;

import java.util.ArrayList;
import java.util.List;

public class Announcement {
	public int type;
	public static final int FYI = 0;
	public static final int RATE = 1;
	public List<CommonDesc> descs = new ArrayList<CommonDesc>();
	public List<CommonDesc> titles = new ArrayList<CommonDesc>();
	public int durationHours;
	public String startDateString;
	public String id;
	public String endDateString;
	public int maxInstallDays;
	public int minInstallDays;
	public int maxExpireDays;
	public int minExpireDays;
	public boolean firstRunShow = false;

}
