/*
 * Holds a map of locale keys to values plus a separate cn string.
 */
package com.calletro.vpn;

import java.util.HashMap;
import java.util.Map;

public class CountryRes {
	public Map<String, String> localeValues = new HashMap<String, String>();
	public String cn;
	
}
