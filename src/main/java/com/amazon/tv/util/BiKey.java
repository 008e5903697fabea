/*
 * Pairs two values into one key whose equality and hash depend on both, with null matching only
 * null. The hash is computed on first use and then cached in mHashCode.
 */
package com.amazon.tv.util;

public final class BiKey<K1, K2> {
    public K1 mKey1;
    public K2 mKey2;
    /**
     * -1 marks the hash as not yet computed; a pair whose real hash is -1 is simply recomputed on
     * each call.
     */
    public int mHashCode;

    public BiKey(K1 key1, K2 key2) {
        mKey1 = key1;
        mKey2 = key2;
        mHashCode = -1;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        BiKey biKey = (BiKey) object;

        if (mKey1 != null ? !mKey1.equals(biKey.mKey1) : biKey.mKey1 != null) {
            return false;
        }
        return !(mKey2 != null ? !mKey2.equals(biKey.mKey2) : biKey.mKey2 != null);
    }

    @Override
    public final int hashCode() {
        int result = mHashCode;
        if (result == -1) {
            result = mKey1 != null ? mKey1.hashCode() : 0;
            result = 31 * result + (mKey2 != null ? mKey2.hashCode() : 0);
            mHashCode = result;
        }
        return result;
    }
}
