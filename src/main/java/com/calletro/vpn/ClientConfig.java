/*
 * One ClientConfig table row: an integer uid key and a nullable server cache string stored in the
 * server_cache column.
 */
package com.calletro.vpn;

public class ClientConfig {
    private int uid;

    private String serverCache;

    public String getServerCache() {
        return serverCache;
    }

    public int getUid() {
        return uid;
    }

    public void setServerCache(String serverConfig) {
        this.serverCache = serverConfig;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
