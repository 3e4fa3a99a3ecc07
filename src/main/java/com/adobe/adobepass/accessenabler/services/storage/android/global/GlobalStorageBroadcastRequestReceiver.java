package com.adobe.adobepass.accessenabler.services.storage.android.global;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Answers the global database broadcasts that GlobalStorageProvider registers it for (ordered
 * broadcasts): an inquiry gets this app's local database URI added to the result's "uris" list; an
 * election keeps the elected global database URI (extra "uri").
 */
public class GlobalStorageBroadcastRequestReceiver extends BroadcastReceiver {
    public static final String ACTION_URI_INQUIRY = "com.adobe.adobepass.accessenabler.services.storage.global.GLOBAL_DATABASE_URI_INQUIRY";
    public static final String ACTION_URI_ELECTION = "com.adobe.adobepass.accessenabler.services.storage.global.GLOBAL_DATABASE_URI_ELECTION";
    public static final String EXTRA_URIS = "uris";
    public static final String EXTRA_URI = "uri";

    public static Uri globalDatabaseURI = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_URI_INQUIRY.equals(intent.getAction())) {
            Bundle answer = getResultExtras(true);
            ArrayList<String> uris = answer.getStringArrayList(EXTRA_URIS);
            if (uris == null) answer.putStringArrayList(EXTRA_URIS, uris = new ArrayList<>());
            uris.add(GlobalStorageProvider.localDatabaseURI.toString());
            setResultCode(Activity.RESULT_OK);
        } else if (ACTION_URI_ELECTION.equals(intent.getAction()) && intent.getStringExtra(EXTRA_URI) != null) {
            globalDatabaseURI = Uri.parse(intent.getStringExtra(EXTRA_URI));
            setResultCode(Activity.RESULT_OK);
        }
    }
}
