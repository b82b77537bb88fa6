/*
 * Stand-in for Baidu's location SDK: one fix, made by the host side with the setters.
 */
package com.baidu.location;

public class BDLocation {
    private String mProvince;
    private String mCity;
    private double mLatitude;
    private double mLongitude;

    public String getProvince() {
        return mProvince;
    }

    public void setProvince(String province) {
        mProvince = province;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }
}
