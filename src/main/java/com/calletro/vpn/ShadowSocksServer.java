/*
 * Holds one proxy server's location, group and measured quality, and writes those measures into
 * TextViews. It also supplies comparators for sorting server lists by group, country, ping,
 * stability, node score or speed. The display methods treat a measure of -1 or below as unknown
 * and leave the view untouched. A copy constructor duplicates every field.
 */
package com.calletro.vpn;

import android.widget.TextView;

import java.util.Comparator;

public class ShadowSocksServer {
	/**
	 * These are the serverGroup values; in ascending GroupComparator order, free servers come
	 * before VIP ones.
	 */
	public static final int SERVER_GROUP_FREE = 0;
	public static final int SERVER_GROUP_VIP = 1;
	public static final int SERVER_GROUP_VIP_SPECIAL = 2;
	
	String address;
	String country;
	String city;
	String hostName;
	String groupId;
	int serverGroup;
	String displayName;
	boolean on = false;
	/**
	 * The display methods treat speed, ping and reachRatePercentage of -1 or less as unmeasured.
	 */
	int speed;
	int ping;	
	float reachRatePercentage;
	int nodeScore;
	
	
	/**
	 * Matches "cn" ignoring case and surrounding spaces, so " CN " is true. A null country gives
	 * false.
	 */
	public boolean isCn() {
		if( country != null && country.toLowerCase().trim().equals("cn") ) {
			return true;
		}
		
		return false;
	}
	
	public ShadowSocksServer(String serverAddress, String serverCountry, String serverCity,
			String serverHostName, int serverServerGroup, 
			String serverDisplayName, boolean swithOn, int serverSpeed, int serverPing, 
			float serverReachRatePercentage, int serverNodeScore, String serverGroupId) {
		address = serverAddress;
		country = serverCountry;
		city = serverCity;
		hostName = serverHostName;
		serverGroup = serverServerGroup;
		displayName = serverDisplayName;
		on = swithOn;
		speed = serverSpeed;
		ping = serverPing;
		reachRatePercentage = serverReachRatePercentage;
		nodeScore = serverNodeScore;
		groupId = serverGroupId;
	}
	
	@Override
	public String toString() {
		return "ShadowSocksServer [address=" + address + ", country=" + country + ", city=" + city + ", hostName="
				+ hostName + ", groupId=" + groupId + "]";
	}

	/**
	 * Writes text such as "120 ms". At -1, whatever the view showed before stays.
	 */
	public void updatePingDisplay(TextView displayTextView) {
		if( this.ping > -1 ) {
			displayTextView.setText(this.ping + " ms");
		}
	}
	
	public void updateSpeedDisplay(TextView displayTextView) {
		if( this.speed > -1 ) {
			displayTextView.setText(this.speed + " KB/s");
		}		
	}

	public void updateStableDisplay(TextView displayTextView) {
		if( this.reachRatePercentage > -1 ) {
			// Uses one decimal place, so 97.25 shows as "97.3 %". The decimal separator follows
			// the default locale.
			displayTextView.setText(String.format("%.1f", this.reachRatePercentage) + " %");
		}		
	}	
	
	static public class GroupComparator implements Comparator<ShadowSocksServer> {
		boolean ascending = true;
		
		public GroupComparator(boolean ascending) {
			this.ascending = ascending;
		}

		@Override
		public int compare(ShadowSocksServer lhs, ShadowSocksServer rhs) {
			// A factor of -1 reverses the order when ascending is false. For example, groups 0 and
			// 1 give -1 when ascending and 1 when descending.
			return (lhs.serverGroup - rhs.serverGroup) * (this.ascending? 1 : -1) ; 
		}
	}

	static public class CountryComparator implements Comparator<ShadowSocksServer> {
		boolean ascending = true;
		
		public CountryComparator(boolean ascending) {
			this.ascending = ascending;
		}

		@Override
		public int compare(ShadowSocksServer lhs, ShadowSocksServer rhs) {
			// A null country compares as an empty string, so it sorts first in ascending order.
			return (java.util.Objects.toString(lhs.country, "").compareToIgnoreCase(java.util.Objects.toString(rhs.country, ""))) * (this.ascending? 1 : -1) ; 
		}
	}

	static public class PingComparator implements Comparator<ShadowSocksServer> {
		@Override
		public int compare(ShadowSocksServer lhs, ShadowSocksServer rhs) {
			// Lower ping comes first, so an unmeasured ping of -1 sorts ahead of every measured
			// one.
			return lhs.ping - rhs.ping; 
		}
	}

	static public class StabilityComparator implements Comparator<ShadowSocksServer> {
		@Override
		public int compare(ShadowSocksServer lhs, ShadowSocksServer rhs) {
			// The arguments are swapped so a higher reach rate comes first. Ties fall back to
			// lower ping: at 99.0 %, a server with 80 ms comes before one with 120 ms.
			int diff = Float.compare(rhs.reachRatePercentage, lhs.reachRatePercentage);
			if( diff != 0 ) {
				return diff;
			}
			
			return lhs.ping - rhs.ping;
		}
	}
	
	static public class NodeScoreComparator implements Comparator<ShadowSocksServer> {
		@Override
		public int compare(ShadowSocksServer lhs, ShadowSocksServer rhs) {
			// Highest node score comes first.
			return rhs.nodeScore - lhs.nodeScore; 
		}
	}
	
	static public class SpeedComparator implements Comparator<ShadowSocksServer> {
		@Override
		public int compare(ShadowSocksServer lhs, ShadowSocksServer rhs) {
			// Fastest server comes first, so an unmeasured speed of -1 sorts last.
			return rhs.speed - lhs.speed; 
		}
	}	
	
	/**
	 * Copies every field, so changing numbers on the copy leaves the original as it was.
	 */
	public ShadowSocksServer(ShadowSocksServer other) {
		this.address = other.address;
		this.country = other.country;
		this.city = other.city;
		this.hostName = other.hostName;
		this.serverGroup = other.serverGroup;
		this.displayName = other.displayName;
		this.on = other.on;
		this.speed = other.speed;
		this.ping = other.ping;	
		this.reachRatePercentage = other.reachRatePercentage;
		this.nodeScore = other.nodeScore;
		this.groupId = other.groupId;
	}
	/**
	 * Leaves every field at its Java default, so ping and speed start at 0 and display as measured
	 * values.
	 */
	public ShadowSocksServer() {
	}	
}
