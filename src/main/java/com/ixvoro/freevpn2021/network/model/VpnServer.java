/*
 * An immutable record of one server. Gson builds it from the API's JSON, and ServerDatabase builds
 * it from a table row; both then read it through plain getters. Its toString gives the host name
 * that the server spinner's rows show.
 */
package com.ixvoro.freevpn2021.network.model;

/**
 * One VPN server as the server API sends it (Gson reads the fields by these names) and as
 * ServerDatabase stores it.
 */
public class VpnServer {

    /**
     * Field names must match the JSON keys exactly, because nothing renames them for Gson. A
     * renamed field no longer receives its key and stays null or zero.
     */
    private final String hostName;
    private final String ip;
    private final long score;
    /**
     * ping is the only int among the numbers. ServerDatabase reads it with getInt and the others
     * with getLong, so changing a type here means changing that read too.
     */
    private final int ping;
    private final long speed;
    private final String countryLong;
    private final String countryShort;
    private final long numVpnSessions;
    private final long uptime;
    private final long totalUsers;
    private final long totalTraffic;
    private final String logType;
    /** The Base64 OpenVPN config. */
    private final String configData;

    /**
     * The parameter order matches SERVER_COLUMNS in ServerDatabase, which passes cursor columns 0
     * to 12 in this order by position.
     */
    public VpnServer(String hostName, String ip, long score, int ping, long speed, String countryLong,
                     String countryShort, long numVpnSessions, long uptime, long totalUsers, long totalTraffic,
                     String logType, String configData) {
        this.hostName = hostName;
        this.ip = ip;
        this.score = score;
        this.ping = ping;
        this.speed = speed;
        this.countryLong = countryLong;
        this.countryShort = countryShort;
        this.numVpnSessions = numVpnSessions;
        this.uptime = uptime;
        this.totalUsers = totalUsers;
        this.totalTraffic = totalTraffic;
        this.logType = logType;
        this.configData = configData;
    }

    public String getHostName() {
        return hostName;
    }

    public String getIp() {
        return ip;
    }

    public long getScore() {
        return score;
    }

    public int getPing() {
        return ping;
    }

    public long getSpeed() {
        return speed;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public long getNumVpnSessions() {
        return numVpnSessions;
    }

    public long getUptime() {
        return uptime;
    }

    public long getTotalUsers() {
        return totalUsers;
    }

    public long getTotalTraffic() {
        return totalTraffic;
    }

    public String getLogType() {
        return logType;
    }

    public String getConfigData() {
        return configData;
    }

    /** What the server spinner shows. */
    @Override
    public String toString() {
        return hostName;
    }
}
