/*
 * Immutable value for one country that can be written to a Parcel and rebuilt from one;
 * writeToParcel and the Parcel constructor must handle the four fields in the same order.
 */
package com.norrador.smartervegas_android.framework.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country of the phone-number picker: display name, dialing code ("+1"), ISO 3166 code ("US")
 * and its flag drawable (0 when there is none). Parcelable so it can travel as an Intent extra.
 */
public class Country implements Parcelable {

    private final String name;
    private final String countryCode;
    private final String countryIsoCode;
    private final int flagResourceId;

    public Country(String name, String countryCode, String countryIsoCode, int flagResourceId) {
        this.name = name;
        this.countryCode = countryCode;
        this.countryIsoCode = countryIsoCode;
        this.flagResourceId = flagResourceId;
    }

    /**
     * Reads in writeToParcel's order: name, dialing code, ISO code, then flag id. Reordering
     * either side would silently swap the three strings.
     */
    protected Country(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readInt());
    }

    public String getName() {
        return name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryIsoCode() {
        return countryIsoCode;
    }

    public int getFlagResourceId() {
        return flagResourceId;
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(countryCode);
        dest.writeString(countryIsoCode);
        dest.writeInt(flagResourceId);
    }

    /**
     * Required by Parcelable; the system uses it to rebuild Country instances, and arrays of them,
     * from an Intent.
     */
    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
