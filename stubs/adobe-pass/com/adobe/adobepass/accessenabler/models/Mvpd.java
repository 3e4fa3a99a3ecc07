// Stand-in for Adobe Pass AccessEnabler's Mvpd: a TV provider a user can sign in with.
package com.adobe.adobepass.accessenabler.models;

import java.io.Serializable;

public class Mvpd implements Serializable {
    private final String id;

    public Mvpd(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
