/*
 * Describes a discount coupon with a code, a price percentage, a validity window, and descriptions
 * per locale from which it picks the device's.
 */
package com.calletro.vpn;

import java.util.List;
import java.util.Locale;

public class SingleCoupon {
	float pricePercentage;
	String couponCode;
	long startDate;
	long endDate;
	
 	String startDateString;
	String endDateString;
	
	public int durationHours = 4;
	public int delayShowSeconds = 15;
	
	List<CouponDesc> descs;
	
	/**
	 * Returns the first description whose locale matches the device country, ignoring case.
	 * Failing that, it returns the first "us" one, and failing that, a fixed English text. descs
	 * must not be null.
	 */
	public String getDesc() {
		String usDesc = null;
		for( CouponDesc d : descs ) {
			if( Locale.getDefault().getCountry().equalsIgnoreCase(d.locale) ) {
				return d.desc;
			}
			if( usDesc == null && d.locale.equalsIgnoreCase("us")) {
				usDesc = d.desc;
			}
		}
		
		if( usDesc != null ) {
			return usDesc;
		}
		
		return "Limited Time Discount!";
	}
	
	public boolean isValid(long timeMillis) {
		// Both bounds are exclusive, so a time equal to startDate or endDate is not valid.
		if( timeMillis < this.endDate && timeMillis > this.startDate ) {
			return true;
		}
		return false;
		
	}
}
