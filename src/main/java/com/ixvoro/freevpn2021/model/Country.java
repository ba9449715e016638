/*
 * An immutable pair of a country code and a display name. toString returns the name that the
 * spinner shows, and getCountryCode gives the key for the server query.
 */
package com.ixvoro.freevpn2021.model;

/**
 * A country that has servers. The spinner shows its name.
 */
public class Country {

    private final String countryCode;
    private final String countryName;

    public Country(String countryCode, String countryName) {
        this.countryCode = countryCode;
        this.countryName = countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String toString() {
        return countryName;
    }
}
