// Stand-in for Adobe Pass AccessEnabler's Event: the kind of a tracking event.
package com.adobe.adobepass.accessenabler.models;

public class Event {
    public static final int EVENT_AUTHN_DETECTION = 0;
    public static final int EVENT_AUTHZ_DETECTION = 1;

    private final int type;

    public Event(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
