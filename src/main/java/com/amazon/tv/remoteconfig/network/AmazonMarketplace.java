/*
 * Maps marketplace ID strings, read from the account's PFM attribute, to one of three service
 * regions. A lookup table keyed by ID is built once when the enum class loads and is read-only
 * after that.
 */
package com.amazon.tv.remoteconfig.network;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;

public enum AmazonMarketplace {

    // North America
    US("ATVPDKIKX0DER", Region.NA),
    CA("A2EUQ1WTGCTBG2", Region.NA),
    MX("A1AM78C64UM0Y8", Region.NA),
    BR("A2Q3Y263D00KWC", Region.NA),

    // Europe
    UK("A1F83G8C2ARO7P", Region.EU),
    DE("A1PA6795UKMFR9", Region.EU),
    IN("A21TJRUUN4KGV", Region.EU),
    FR("A13V1IB3VIYZZH", Region.EU),
    IT("APJ6JRA9NG5V4", Region.EU),
    ES("A1RKKUPIHCS9HS", Region.EU),

    // Far East
    JA("A1VC38T7YXB528", Region.FE),
    AU("A39IBJ37TRP1C6", Region.FE);

    private static final Map<String, AmazonMarketplace> MARKETPLACES;
    static {
        final Map<String, AmazonMarketplace> marketplaces = new HashMap<>();
        for (final AmazonMarketplace marketplace : values()) {
            marketplaces.put(marketplace.pfm, marketplace);
        }
        MARKETPLACES = Collections.unmodifiableMap(marketplaces);
    }

    private final String pfm;
    private final Region region;

    AmazonMarketplace(final String pfm, final Region region) {
        this.pfm = pfm;
        this.region = region;
    }

    static Region getRegion(@NonNull final String pfm) {
        final AmazonMarketplace marketplace = MARKETPLACES.get(pfm);
        if (marketplace != null) {
            return marketplace.region;
        }

        return Region.NA;
    }

}
