package com.amazon.tv.easyupgrade.data.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

/**
 * packageName is required, so the Lombok constructor and builder reject null.
 */
@Builder
@AllArgsConstructor
public final class ClientConfig {

    @NonNull public String packageName;
    public int contract;

}
