/*
 * Represents one restored setting: a key, an optional value, a version and a list of
 * dimension-specific values, parceled as three strings followed by a typed list. The parcel
 * constructor reads the fields in exactly the order writeToParcel writes them.
 */
package com.amazon.tv.easyupgradelib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;

@Getter
public final class RestoredSetting implements Parcelable {

    @NonNull
    public final String key;

    private final String value;

    @NonNull
    private final String version;

    private final List<DimensionSettingValue> dimensionValues;

    /**
     * Lombok null-checks key and version and throws NullPointerException if either is null; value
     * and dimensionValues may be null.
     */
    public RestoredSetting(@NonNull String key, String value, @NonNull String version,
                           List<DimensionSettingValue> dimensionValues) {
        this.key = key;
        this.value = value;
        this.version = version;
        this.dimensionValues = dimensionValues;
    }

    private RestoredSetting(@NonNull Parcel object) {
        key = object.readString();
        value = object.readString();
        version = object.readString();
        // A fresh list is created here, so dimensionValues is never null after unparceling;
        // readTypedList then fills it with one DimensionSettingValue per entry written.
        dimensionValues = new ArrayList<DimensionSettingValue>();
        object.readTypedList(dimensionValues, DimensionSettingValue.CREATOR);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
        dest.writeString(version);
        dest.writeTypedList(dimensionValues);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<RestoredSetting> CREATOR
            = new Parcelable.Creator<RestoredSetting>() {
        public RestoredSetting createFromParcel(Parcel in) {
            return new RestoredSetting(in);
        }

        public RestoredSetting[] newArray(int size) {
            return new RestoredSetting[size];
        }
    };
}
