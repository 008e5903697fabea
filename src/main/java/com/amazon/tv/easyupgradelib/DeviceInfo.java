/*
 * Carries a device account identifier and a dsn string across Binder as a Parcelable, written and
 * read back as two strings in a fixed order.
 */
package com.amazon.tv.easyupgradelib;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

@AllArgsConstructor
@Getter
public class DeviceInfo implements Parcelable {

    private final String deviceAccountId;

    private final String dsn;

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(deviceAccountId);
        dest.writeString(dsn);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DeviceInfo> CREATOR
            = new Parcelable.Creator<DeviceInfo>() {
        public DeviceInfo createFromParcel(@NonNull Parcel in) {
            // Java evaluates arguments left to right, so the first readString fills
            // deviceAccountId and the second fills dsn, matching the order used in writeToParcel.
            return new DeviceInfo(in.readString(), in.readString());
        }

        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
