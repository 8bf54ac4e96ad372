/*
 * Pairs a locale code with a text; getDesc picks the text for the device's country.
 */
package com.calletro.vpn;

import java.util.List;
import java.util.Locale;

public class CommonDesc{
	String desc;
	String locale;
	
	public CommonDesc(String locale, String desc) {
		super();
		this.desc = desc;
		this.locale = locale;
	}
	
	public CommonDesc() {}

	/**
	 * Prefers an entry whose locale equals the device country ignoring case, then the first us
	 * entry, then the fixed text Announcement!; e.g. device country DE with entries us then de
	 * returns the de text.
	 */
	public static String getDesc(List<CommonDesc> descs) {
		String defaultValue = null;
		for (CommonDesc desc : descs) {
			if (Locale.getDefault().getCountry().equalsIgnoreCase(desc.locale)) {
				return desc.desc;
			}
			if (defaultValue == null && desc.locale.equalsIgnoreCase("us")) {
				defaultValue = desc.desc;
			}
		}
		
		return defaultValue==null?"Announcement!":defaultValue;
	}
}
