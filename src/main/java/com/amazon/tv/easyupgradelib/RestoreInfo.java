/*
 * Bundles the source device with the list of settings to restore, so both travel as the single
 * Parcelable argument of RestoreManager.restoreDevice. The device is written first and the list
 * second, and the parcel constructor reads them back in that order.
 */
package com.amazon.tv.easyupgradelib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;

@Getter
public final class RestoreInfo implements Parcelable {

    private final DeviceInfo deviceInfo;

    @NonNull
    private final List<RestoredSetting> restoredSettings;

    public RestoreInfo(DeviceInfo deviceInfo, @NonNull List<RestoredSetting> restoredSettings) {
        this.deviceInfo = deviceInfo;
        this.restoredSettings = restoredSettings;
    }

    private RestoreInfo(@NonNull Parcel object) {
        // The class loader lets readParcelable resolve the DeviceInfo class name that
        // writeParcelable wrote; a null deviceInfo comes back as null.
        deviceInfo = object.readParcelable(DeviceInfo.class.getClassLoader());
        restoredSettings = new ArrayList<>();
        // Fills the fresh list with one RestoredSetting per entry written by writeTypedList.
        object.readTypedList(restoredSettings, RestoredSetting.CREATOR);
    }

    @Override
    public final void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeParcelable(deviceInfo, flags);
        dest.writeTypedList(restoredSettings);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public static final Creator<RestoreInfo> CREATOR = new Creator<RestoreInfo>() {
        public RestoreInfo createFromParcel(@NonNull Parcel in) {
            return new RestoreInfo(in);
        }

        public RestoreInfo[] newArray(int size) {
            return new RestoreInfo[size];
        }
    };
}
