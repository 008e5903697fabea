package com.amazon.tv.easyupgrade;

/**
 * All the tags used in Easy Upgrade, use this enum to create a safe tag of specific type.
 * <p>
 * All the types should have a base tag exactly same length, in this way it's easy to plumb the
 * log associated with Easy Upgrade manually.
 */
public enum EUTag {

    /**
     * Each base tag is five characters, so the type prefix lines up across Easy Upgrade log lines.
     */
    BACKUP("EU-B-"),
    RESTORE("EU-R-"),
    COMMON("EU-C-");

    final String baseTag;

    EUTag(String baseTag) {
        this.baseTag = baseTag;
    }

}
