/*
 * Carries a public IP and its country code between processes as a Parcelable; writeToParcel and
 * the Parcel constructor must keep the same field order, ip then countryCode, or the values swap
 * on the other side.
 */
package com.android.agent.api.ipinfo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The public IP the agent app sees and its country.
 */
public class IpInfo implements Parcelable {
    public String ip;
    public String countryCode;

    public IpInfo(String ip, String countryCode) {
        this.ip = ip;
        this.countryCode = countryCode;
    }

    protected IpInfo(Parcel in) {
        ip = in.readString();
        countryCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ip);
        dest.writeString(countryCode);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds no file descriptors.
        return 0;
    }

    /**
     * The platform looks up this static CREATOR by name to rebuild an IpInfo, or an array of them,
     * from a Parcel.
     */
    public static final Creator<IpInfo> CREATOR = new Creator<IpInfo>() {
        @Override
        public IpInfo createFromParcel(Parcel in) {
            return new IpInfo(in);
        }

        @Override
        public IpInfo[] newArray(int size) {
            return new IpInfo[size];
        }
    };

    @Override
    public String toString() {
        return "IpInfo{ip=" + ip + ", countryCode=" + countryCode + "}";
    }
}
