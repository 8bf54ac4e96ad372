/*
 * Plain pair of a locale code and a text, shaped like CommonDesc but without its lookup.
 */
package com.calletro.vpn;

public class CouponDesc {
	String desc;
	String locale;
	
	public CouponDesc(String locale, String desc) {
		super();
		this.desc = desc;
		this.locale = locale;
	}
	
	public CouponDesc() {}
	
}
