// Stand-in for Adobe Pass AccessEnabler's MetadataStatus: the answer to a metadata request.
package com.adobe.adobepass.accessenabler.models;

import java.io.Serializable;

public class MetadataStatus implements Serializable {
    private final String simpleResult;

    public MetadataStatus(String simpleResult) {
        this.simpleResult = simpleResult;
    }

    @Override
    public String toString() {
        return simpleResult;
    }
}
