package com.velderex.mobile.model;

/**
 * A country of the official account list, by name and mobile country code.
 */
public class OfficialAccountCountry {
    private String name;
    private String mcc;

    public OfficialAccountCountry(String name, String mcc) {
        this.name = name;
        this.mcc = mcc;
    }

    public String getName() {
        return name;
    }

    public String getMcc() {
        return mcc;
    }
}
