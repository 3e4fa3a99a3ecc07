// Stand-in for Adobe Pass AccessEnabler's AdvancedStatus: a status the SDK reports beside its answers.
package com.adobe.adobepass.accessenabler.api.callback.model;

public class AdvancedStatus {
    private final String level;
    private final String code;
    private final String message;

    public AdvancedStatus(String level, String code, String message) {
        this.level = level;
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdvancedStatus{level=" + level + ", code=" + code + ", message=" + message + "}";
    }
}
