/*
 * Data holder pairing a points amount with exchangeType and vipDays.
 */
package com.calletro.vpn;

public class TapjoyExchangeConfig {
	public int points;
	public int exchangeType;
	public int vipDays;
}
