/*
 * Holds connection fields: encrep, expireDelay, user, pwd and port.
 */
package com.calletro.vpn;

public class SsConnConfig {
	String encrep;
	long expireDelay;
	
	String user;
	String pwd;
	int port;
	
}
