/*
 * Encodes a restore outcome as an enum that crosses Binder as its constant name.
 */
package com.amazon.tv.easyupgradelib;

import android.os.Parcel;
import android.os.Parcelable;

public enum RestoreResultCode implements Parcelable {

    RESTORE_SUCCESS,
    RESTORE_SCHEDULED,
    RESTORE_FAILED;

    public static final Creator<RestoreResultCode> CREATOR = new Creator<RestoreResultCode>() {
        @Override
        public RestoreResultCode createFromParcel(Parcel in) {
            // valueOf throws IllegalArgumentException for a name this side does not define, so
            // both ends must use the same constant names.
            return RestoreResultCode.valueOf(in.readString());
        }

        @Override
        public RestoreResultCode[] newArray(int size) {
            return new RestoreResultCode[size];
        }
    };

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    @Override
    public final int describeContents() {
        return 0;
    }
}
