/*
 * Checks both directions of DpcDataConverter. buildRestoredSettings turns a server response parsed
 * by Gson into RestoredSetting objects, one per setting name. The entry whose dimension type is
 * "default" supplies the top-level value and version, and every other entry becomes a dimension
 * value. buildDeviceSettings goes the other way and groups cursor rows by name into DeviceSetting
 * entries, keeping the rows in order.
 */
package com.amazon.tv.easyupgrade.network.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.MatrixCursor;

import com.amazon.tv.easyupgrade.network.service.model.DeviceSetting;
import com.amazon.tv.easyupgrade.network.service.model.GetDeviceSettingsResponse;
import com.amazon.tv.easyupgradelib.DimensionSettingValue;
import com.amazon.tv.easyupgradelib.RestoredSetting;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Robolectric runner lets the Android MatrixCursor used below run in a JVM test.
 */
@RunWith(RobolectricTestRunner.class)
public class DpcDataConverterTest {

    @Test
    public void restoredSettings_takeTheDefaultValue_andKeepOtherDimensions() {
        // pin has a kids profile entry and a default entry; lang has only a profile entry.
        GetDeviceSettingsResponse response = new Gson().fromJson("{\"deviceSettings\": {"
                + "\"pin\": {\"values\": ["
                + "{\"dimensionType\": \"PROFILES\", \"dimensionKey\": \"kids\", \"value\": \"9\", \"version\": \"4\"},"
                + "{\"dimensionType\": \"default\", \"dimensionKey\": \"default\", \"value\": \"1\", \"version\": \"2\"}]},"
                + "\"lang\": {\"values\": ["
                + "{\"dimensionType\": \"PROFILES\", \"dimensionKey\": \"p1\", \"value\": \"fr\", \"version\": \"3\"}]}}}",
                GetDeviceSettingsResponse.class);
        Map<String, RestoredSetting> byKey = new HashMap<>();
        for (RestoredSetting setting : DpcDataConverter.buildRestoredSettings(response)) {
            byKey.put(setting.key, setting);
        }

        RestoredSetting pin = byKey.get("pin");
        // pin takes value "1" and version "2" from its default entry, and the kids entry becomes
        // its only dimension value.
        assertEquals("1", pin.getValue());
        assertEquals("2", pin.getVersion());
        List<DimensionSettingValue> dimensions = pin.getDimensionValues();
        assertEquals(1, dimensions.size());
        assertEquals("PROFILES", dimensions.get(0).getDimensionType());
        assertEquals("kids", dimensions.get(0).getDimensionKey());
        assertEquals("9", dimensions.get(0).getValue());
        assertEquals("4", dimensions.get(0).getVersion());

        RestoredSetting lang = byKey.get("lang");
        // With no default entry, lang has a null value and version "1", and its profile entry is
        // still kept.
        assertNull(lang.getValue());
        assertEquals("1", lang.getVersion());
        assertEquals(1, lang.getDimensionValues().size());
        // A null response gives null, not an empty list.
        assertNull(DpcDataConverter.buildRestoredSettings(null));
    }

    @Test
    public void deviceSettings_groupTheRowsOfOneName() {
        // The columns the converter reads, plus modified_time.
        MatrixCursor cursor = new MatrixCursor(new String[] {"name", "value", "version",
                "dimension_type", "dimension_key", "modified_time"});
        cursor.addRow(new Object[] {"pin", "1", "2", "default", "default", 10L});
        cursor.addRow(new Object[] {"pin", "9", "4", "PROFILES", "kids", 11L});
        cursor.addRow(new Object[] {"volume", "7", "1", "default", "default", 12L});

        Map<String, DeviceSetting> settings = DpcDataConverter.buildDeviceSettings(cursor);

        // Three rows and two names; pin's rows keep cursor order, so the kids entry comes second.
        assertEquals(2, settings.size());
        assertEquals(2, settings.get("pin").values.size());
        assertEquals("kids", settings.get("pin").values.get(1).dimensionKey);
        assertEquals("7", settings.get("volume").values.get(0).value);
    }
}
