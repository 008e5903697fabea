package com.amazon.tv.util;

import android.view.View;

import java.lang.reflect.Field;

/**
 * Provide ways to enable or disable invalidate view property.
 */
public final class InvalidationHelper {

    /**
     * Null when View has no public field of this name; then enabling and disabling do nothing.
     */
    private static Field sInvalidationEnableField;

    static {
        try {
            // This needs to change if APIs change.
            sInvalidationEnableField = View.class.getField("sInvalidateViewPropertyEnabled");
        } catch (Exception e) {
            sInvalidationEnableField = null;
        }
    }

    /**
     * Disable the view property optimizations.
     */
    public static void disableInvalidateViewProperty() {
        setProperty(false);
    }

    /**
     * Enable the view property optimizations.
     */
    public static void enableInvalidateViewProperty() {
        setProperty(true);
    }

    private static void setProperty(boolean value) {
        if (sInvalidationEnableField != null) {
            try {
                // A null target works only because the field is static. Any failure is swallowed
                // and the setting stays as it was.
                sInvalidationEnableField.set(null, value);
            } catch (Exception e) {
                // Ignore. Action can no longer be taken.
            }
        }
    }

}
