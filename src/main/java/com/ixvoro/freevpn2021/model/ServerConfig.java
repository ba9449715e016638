/*
 * An immutable bundle of one server's details, set once through the constructor and read through
 * getName and getConfigData. Most fields are strings even where VpnServer holds numbers, so
 * numeric values arrive already turned into text.
 */
package com.ixvoro.freevpn2021.model;

/**
 * The server picked for the next connection, as the VPN spinner builds it from a VpnServer.
 */
public class ServerConfig {

    private final String name;
    private final String ip;
    private final String score;
    private final String ping;
    private final String speed;
    private final String countryLong;
    private final String countryShort;
    private final String numVpnSessions;
    private final String uptime;
    private final String totalUsers;
    private final String totalTraffic;
    private final String logType;
    private final String operator;
    private final String message;
    private final String configData;
    private final int speedValue;
    private final String city;
    private final int port;
    private final String protocol;
    private final double latitude;
    private final double longitude;

    /**
     * Every argument is stored as given, with no checks. Two strings passed in swapped positions
     * still compile and quietly mislabel each other, and null values are kept.
     */
    public ServerConfig(String name, String ip, String score, String ping, String speed, String countryLong,
                        String countryShort, String numVpnSessions, String uptime, String totalUsers,
                        String totalTraffic, String logType, String operator, String message, String configData,
                        int speedValue, String city, int port, String protocol, double latitude, double longitude) {
        this.name = name;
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
        this.operator = operator;
        this.message = message;
        this.configData = configData;
        this.speedValue = speedValue;
        this.city = city;
        this.port = port;
        this.protocol = protocol;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    /** The Base64 OpenVPN config. */
    public String getConfigData() {
        return configData;
    }
}
