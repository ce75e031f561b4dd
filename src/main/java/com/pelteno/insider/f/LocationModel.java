/*
 * Mutable holder for one geographic region, with plain accessors for each field. It stores an
 * identifier, a centre latitude and longitude, a radius, and an entered flag kept as an int;
 * toString prints every field for logging.
 */
package com.pelteno.insider.f;

public class LocationModel {
    private String mIdentifier;
    /**
     * Stored as an int, not a boolean. The class places no bound on its values, so callers decide
     * which numbers count as entered.
     */
    private int mIsEntered;
    private int mRadius;
    private int mActive;
    private double mLatitude;
    private double mLongitude;

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public void setEntered(int entered) {
        this.mIsEntered = entered;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public int getEntered() {
        return mIsEntered;
    }

    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    public void setRadius(int radius) {
        this.mRadius = radius;
    }

    public int getRadius() {
        return mRadius;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public String toString() {
        return "LocationModel{" +
                "mIdentifier='" + mIdentifier + '\'' +
                ", mIsEntered=" + mIsEntered +
                ", mRadius=" + mRadius +
                ", mActive=" + mActive +
                ", mLatitude=" + mLatitude +
                ", mLongitude=" + mLongitude +
                '}';
    }
}
