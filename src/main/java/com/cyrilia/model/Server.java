/*
 * A mutable holder with public fields. The empty constructor leaves every field at null, zero or
 * false so callers can fill them in one by one, and the other constructor sets only the name and
 * the connected flag.
 */
package com.cyrilia.model;

/** One VPN server of the account's list, as the account server describes it. */
public class Server {
    public String ip;
    public String bundleName;
    public String ipName;
    public String note;
    public String typeTxt;
    public String priority;
    public String config;
    public int type;
    public int network;
    public int connectType;
    public String sslIP;
    public boolean isConnected;

    public Server() {
    }

    public Server(String ipName, boolean isConnected) {
        this.ipName = ipName;
        this.isConnected = isConnected;
    }
}
