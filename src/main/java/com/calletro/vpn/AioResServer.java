package com.calletro.vpn;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class AioResServer {
  public Map<String, CountryRes> countryValues = new HashMap<>();
  public Map<String, String> flags =new HashMap<>();
  public String defaultUrl;
  public String cdnUrl;

  // Prints a sample instance as JSON and again after a round trip through Gson.
  public static void main(String[] args) {
    AioResServer res = new AioResServer();
    res.flags.put("cn", "cn");
    res.flags.put("de", "sw");
    res.flags.put("mn", "ss");
    res.flags.put("sk", "dd");
    res.flags.put("qw", "qq");
    CountryRes country = new CountryRes();
    country.cn = "cn";
    country.localeValues.put("zh_CN", "Nihao");
    country.localeValues.put("en_US", "Hello");
    res.countryValues.put(country.cn, country);
    String json = new Gson().toJson(res);
    System.out.println(json);
    AioResServer parsed = new Gson().fromJson(json, AioResServer.class);
    String reJson = new Gson().toJson(parsed);
    System.out.println(reJson);
  }
}
