// Stand-in for Adobe Pass AccessEnabler's MetadataKey: which metadata is asked for.
package com.adobe.adobepass.accessenabler.models;

import java.io.Serializable;

public class MetadataKey implements Serializable {
    private final int key;

    public MetadataKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
