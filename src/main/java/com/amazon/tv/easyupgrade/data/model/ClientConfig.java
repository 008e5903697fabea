/*
 * Pairs a package name with an integer contract; construction rejects a null package name.
 */
package com.amazon.tv.easyupgrade.data.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Builder(setterPrefix = "set")
@AllArgsConstructor
public final class ClientConfig {

    @Getter @NonNull public String packageName;
    public int contract;

}
