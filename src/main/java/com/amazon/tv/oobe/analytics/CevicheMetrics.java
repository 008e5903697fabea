package com.amazon.tv.oobe.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.amazon.ceviche.Ceviche;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide store of UI element ids for Ceviche events. Ids are keyed by element name, and
 * mChildrenMapper lists the names that are released together with a container.
 */
public class CevicheMetrics {

    private static volatile CevicheMetrics sInstance;
    
    static final String TAG = "CevicheMetrics";
    private final Map<String, String> mIdMapper = new ConcurrentHashMap<>();
    final Map<String, Set<String>> mChildrenMapper = new ConcurrentHashMap<>();
    public Ceviche mCeviche;

    /**
     * Double-checked lazy creation. sInstance is volatile, so other threads see a fully
     * constructed instance.
     */
    public static CevicheMetrics getInstance() {
        if (sInstance == null) {
            synchronized (CevicheMetrics.class) {
                if (sInstance == null) {
                    sInstance = new CevicheMetrics();
                }
            }
        }
        return sInstance;
    }

    /**
     * API to obtain the Ceviche lib for the given context.
     *
     * @param context
     */
    public static Ceviche loadCeviche(Context context) {
        return Ceviche.with(context);
    }

    /**
     * Accessor to the UI element internal ID.
     *
     * @param uiElementName Name of the UI element.
     * @return uiElementId ID of the UI element.
     */
    final String getUiId(String uiElementName) {
        if (TextUtils.isEmpty(uiElementName)) {
            throw new IllegalArgumentException("UI element name cannot be null or empty");
        }
        return mIdMapper.get(uiElementName);
    }

    /**
     * API to map a UI element name to the id that represents an individual component in the UI hierarchy.
     *
     * @param uiElementName
     * @see Ceviche
     */
    public final String setUiId(String uiElementName, String uiElementId) {
        if (TextUtils.isEmpty(uiElementName)) {
            throw new IllegalArgumentException("UI element name cannot be null or empty");
        }
        if (TextUtils.isEmpty(uiElementId)) {
            throw new IllegalArgumentException("UI id cannot be null or empty");
        }
        // Returns the id that was mapped to this name before, or null if there was none.
        return mIdMapper.put(uiElementName, uiElementId);
    }

    /**
     * Removes the ids of the UI element and of all its children.
     *
     * @param uiElementName
     */
    final void teardownMappers(String uiElementName) {
        // If its a container, we want to release its references to all its children.
        if (this.mChildrenMapper.containsKey(uiElementName)) {
            // Retrieve all the children
            for (String childName : mChildrenMapper.get(uiElementName)) {
                this.mIdMapper.remove(childName);
            }
            // The children's ids are removed before the container's own entry. A name with no
            // children only loses its own id.
            mChildrenMapper.remove(uiElementName);
        }
        mIdMapper.remove(uiElementName);
    }

    /**
     * Returns the same id on every call until teardownMappers drops the name. An empty name is
     * rejected by setUiId, and a null one fails in ConcurrentHashMap.containsKey.
     */
    final String getOrCreateUiId(String uiElementName) {
        if (!mIdMapper.containsKey(uiElementName)) {
            setUiId(uiElementName, UUID.randomUUID().toString());
        }
        return getUiId(uiElementName);
    }
}
