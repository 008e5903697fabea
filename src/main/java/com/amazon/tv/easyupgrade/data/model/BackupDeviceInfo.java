/*
 * A Parcelable record describing one backup device: its friendly name, dsn, street name, account
 * id and icon family. Lombok generates a builder and an all-args constructor, and both reject null
 * for every field.
 */
package com.amazon.tv.easyupgrade.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Builder(setterPrefix = "set")
@AllArgsConstructor
public final class BackupDeviceInfo implements Parcelable {
    @NonNull public final String friendlyName;
    @NonNull public final String dsn;
    @NonNull public final String deviceStreetName;
    @Getter @NonNull public final String deviceAccountId;
    @NonNull public final String iconFamily;

    public static final Creator<BackupDeviceInfo> CREATOR = new Creator<BackupDeviceInfo>() {
        @NonNull
        @Override
        public BackupDeviceInfo createFromParcel(@NonNull final Parcel in) {
            if (in == null) throw new NullPointerException("in");
            // The reads must follow the order in which writeToParcel writes, and that order
            // matches the constructor's parameter order. A null string read back fails the
            // constructor's null check.
            return new BackupDeviceInfo(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public BackupDeviceInfo[] newArray(final int size) {
            return new BackupDeviceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags) {
        if (dest == null) throw new NullPointerException("dest");
        dest.writeString(friendlyName);
        dest.writeString(dsn);
        dest.writeString(deviceStreetName);
        dest.writeString(deviceAccountId);
        dest.writeString(iconFamily);
    }
}
