/*
 * Classifies the running device as low performance by matching Build.MODEL against a fixed table
 * of device types. The singleton resolves the type lazily on the first isLowPerformance() call and
 * caches it in mDeviceType, so later calls only run the switch.
 */
package com.amazon.tv.config;

import amazon.os.Build;

public class DeviceInfo {
    private static final String TAG = "DeviceInfo";
    private static final DeviceInfo sInstance = new DeviceInfo();
    /**
     * Null until the first isLowPerformance() call. After that it is not recomputed.
     */
    private DeviceType mDeviceType;
    private boolean mHasPendingChangeToUltraHDSupport = false;
    private boolean mIsHdcp22Supported = false;

    /**
     * Each entry pairs two identifier strings with a number. The middle string is the model
     * compared with Build.MODEL.
     */
    public enum DeviceType {
        DEVICE_148("ADVBD696BHNV5", "AFTM", 148),
        DEVICE_1534884("AKPGW064GI9HE", "AFTMM", 1534884),
        SLOANE("A12GXV8XMS007S", "AFTS", 112),
        BUELLER("A2E0SNTXJVT7WK", "AFTB", 144),
        TANK("A2LWARUGJLBYEW", "AFTT", 487),
        MARGO("AGHZIK8D6X7QR", "AFTRS", 537),
        KEIRA("A1F8D55J0FWDTN", "AFTKMST12", 753),
        JOYCE("AP4RS91ZQ0OOI", "AFTJMST12", 855),
        BLANCHE("A1P7E7V3FCZKU6", "AFTBAMR311", 752),
        ELKA("AFF5OAL5E3DIU", "AFTEAMR311", 854),
        STARK("A3HF4YRA2L7XGC", "AFTA", 672),
        NEEDLE("A2GFL5ZMWNE0PX", "AFTN", 632),
        DEVICE_3885204("A3SUJTTQGF9GNF", "AFTSO001", 3885204),
        DEVICE_1594062("A346DYAAR4WSNS", "AFTSO001", 1594062),
        DEVICE_1709350("ARJHEDRXLP6DM", "AFTWI001", 1709350),
        DEVICE_1594076("A93SQJNJQLDSS", "AFTEU014", 1594076),
        DEVICE_3885214("A2WJI2JG7UW2O1", "AFTEU011", 3885214),
        DEVICE_1739748("A2JKHJ0PX4J3L3", "AFTR", 1739748),
        DEVICE_1551036("A8460TGQE1FL7", "AFTLE", 1551036),
        DEVICE_5013850("A2WV8TTM37P2CB", "AFTMM", 5013850),
        DEVICE_5021858("A1AGU0A4YA5RF9", "AFTEUFF014", 5021858);
        
        private final String mDeviceId;
        private final String mDeviceModel;
        private final int mId;

        private DeviceType(String deviceId, String deviceModel, int id) {
            this.mDeviceId = deviceId;
            this.mDeviceModel = deviceModel;
            this.mId = id;
        }
    }

    public static DeviceInfo getInstance() {
        return sInstance;
    }

    public final boolean isLowPerformance() {
        int i = 0;
        if (this.mDeviceType == null) {
            // First type whose model matches Build.MODEL, BUELLER if none does
            DeviceType deviceType = DeviceType.BUELLER;
            DeviceType[] values = DeviceType.values();
            // Scans in declaration order, so when two entries share a model string the earlier one
            // wins: "AFTMM" resolves to DEVICE_1534884 and never to DEVICE_5013850, and "AFTSO001"
            // resolves to DEVICE_3885204. A null Build.MODEL matches no entry.
            while (true) {
                if (i < values.length) {
                    DeviceType candidate = values[i];
                    if (candidate.mDeviceModel.equals(Build.MODEL)) {
                        deviceType = candidate;
                        break;
                    } else {
                        i++;
                    }
                } else {
                    break;
                }
            }
            this.mDeviceType = deviceType;
        }
        // Fifteen types return true. The other six, including the BUELLER fallback for unknown
        // models, return false. For example, a Build.MODEL of "AFTT" resolves to TANK and returns
        // true.
        switch (this.mDeviceType) {
            case DEVICE_148:
            case TANK:
            case NEEDLE:
            case DEVICE_1534884:
            case DEVICE_5013850:
            case KEIRA:
            case DEVICE_1551036:
            case DEVICE_3885204:
            case DEVICE_5021858:
            case DEVICE_1594062:
            case DEVICE_1709350:
            case DEVICE_1594076:
            case DEVICE_3885214:
            case BLANCHE:
            case STARK:
                return true;
            default:
                return false;
        }
    }
}
