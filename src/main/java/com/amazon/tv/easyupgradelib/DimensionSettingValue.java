/*
 * Holds one dimension-scoped setting value, identified by a dimension type and key and tagged with
 * a version, and flattens its four strings to a Parcel in the same order the CREATOR reads them
 * back.
 */
package com.amazon.tv.easyupgradelib;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Getter;
import lombok.NonNull;

@Getter
public final class DimensionSettingValue implements Parcelable {

    @NonNull
    private final String dimensionType;

    @NonNull
    private final String dimensionKey;

    private final String value;

    @NonNull
    private final String version;

    public DimensionSettingValue(@NonNull String dimensionType, @NonNull String dimensionKey, String value, @NonNull String version) {
        this.dimensionType = dimensionType;
        this.dimensionKey = dimensionKey;
        this.value = value;
        this.version = version;
    }

    @Override
    public final void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(dimensionType);
        dest.writeString(dimensionKey);
        dest.writeString(value);
        dest.writeString(version);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DimensionSettingValue> CREATOR
            = new Parcelable.Creator<DimensionSettingValue>() {
        public DimensionSettingValue createFromParcel(@NonNull Parcel in) {
            // Reads in write order (type, key, value, version); a parcel carrying a null type, key
            // or version fails in the constructor's checks.
            return new DimensionSettingValue(in.readString(), in.readString(),
                    in.readString(), in.readString());
        }

        public DimensionSettingValue[] newArray(int size) {
            return new DimensionSettingValue[size];
        }
    };
}
