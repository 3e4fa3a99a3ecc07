/*
 * Bridges Access Enabler callbacks to an Android Handler. Each callback except status logs a call
 * summary, gets a Bundle from buildBundle holding an op code constant and that summary, adds its
 * own arguments under fixed keys, and posts it with sendMessage, so the event is handled on the
 * handler's thread. status only logs. The receiving side must dispatch on the op_code entry, since
 * Message.what is never set and stays zero.
 */
package com.calletro.adobe.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.adobe.adobepass.accessenabler.api.IAccessEnablerDelegate;
import com.adobe.adobepass.accessenabler.api.callback.model.AdvancedStatus;
import com.adobe.adobepass.accessenabler.models.Event;
import com.adobe.adobepass.accessenabler.models.MetadataKey;
import com.adobe.adobepass.accessenabler.models.MetadataStatus;
import com.adobe.adobepass.accessenabler.models.Mvpd;
import com.adobe.adobepass.accessenabler.utils.Utils;
import com.calletro.util.APLogger;

import java.util.ArrayList;

public class AccessEnablerDelegate implements IAccessEnablerDelegate {
    public static final String LOG_TAG = "AccessEnablerDelegate";
    /**
     * These codes travel in the bundle, not in Message.what; they are instance fields numbered 0
     * to 9, and each is used by exactly one callback.
     */
    public final int SET_REQUESTOR_COMPLETE = 0;
    public final int SET_AUTHN_STATUS = 1;
    public final int SET_TOKEN = 2;
    public final int TOKEN_REQUEST_FAILED = 3;
    public final int SELECTED_PROVIDER = 4;
    public final int DISPLAY_PROVIDER_DIALOG = 5;
    public final int NAVIGATE_TO_URL = 6;
    public final int SEND_TRACKING_DATA = 7;
    public final int SET_METADATA_STATUS = 8;
    public final int PREAUTHORIZED_RESOURCES = 9;
    public final Handler handler;

    public AccessEnablerDelegate(Handler h) {
        handler = h;
    }

    /**
     * Every bundle carries op_code; message is added only for a non-null msg, though each caller
     * here passes one, so receivers can expect both keys.
     */
    public final Bundle buildBundle(int op_code, String msg) {
        Bundle b = new Bundle();
        b.putInt("op_code", op_code);
        if (msg != null)
            b.putString("message", msg);
        return b;
    }

    @Override
    public void displayProviderDialog(ArrayList<Mvpd> mvpds) {
        String msg = "displayProviderDialog(" + mvpds.size() + " mvpds)";
        APLogger.debug(LOG_TAG, msg);
        // obtainMessage returns a pooled Message already targeted at this handler; only its data
        // bundle is filled, and what stays zero.
        Message m = handler.obtainMessage();
        Bundle b = buildBundle(DISPLAY_PROVIDER_DIALOG, msg);
        // The provider list goes in as a Serializable, so the receiver reads it back with
        // getSerializable and a cast to the list type.
        b.putSerializable("mvpds", mvpds);
        m.setData(b);
        handler.sendMessage(m);
    }

    @Override
    public void navigateToUrl(String url) {
        String msg = "navigateToUrl(" + url + ")";
        APLogger.debug(LOG_TAG, msg);
        Message m = handler.obtainMessage();
        Bundle b = buildBundle(NAVIGATE_TO_URL, msg);
        b.putString("url", url);
        m.setData(b);
        handler.sendMessage(m);
    }

    @Override
    public void preauthorizedResources(ArrayList<String> resource) {
        // The joined string is only for the log and the message entry; the bundle keeps the
        // original list under resources.
        String msg = "preauthorizedResources(" + Utils.joinStrings(resource, ", ") + ")";
        APLogger.debug(LOG_TAG, msg);
        Message m = handler.obtainMessage();
        Bundle b = buildBundle(PREAUTHORIZED_RESOURCES, msg);
        b.putStringArrayList("resources", resource);
        m.setData(b);
        handler.sendMessage(m);
    }

    @Override
    public void selectedProvider(Mvpd mvpd) {
        String msg;
        if (mvpd != null)
            msg = "selectedProvider(" + mvpd.getId() + ")";
        else
            msg = "selectedProvider(null)";
        APLogger.debug(LOG_TAG, msg);
        Message m = handler.obtainMessage();
        Bundle b = buildBundle(SELECTED_PROVIDER, msg);
        // A null provider is still posted, with mvpd_id set to null, so the receiver must handle a
        // missing id.
        b.putString("mvpd_id", mvpd == null ? null : mvpd.getId());
        m.setData(b);
        handler.sendMessage(m);
    }

    @Override
    public void sendTrackingData(Event eventType, ArrayList<String> eventData) {
        // The event data is joined with | for the summary only; the bundle gets the numeric event
        // type and the list unchanged.
        String msg = "sendTrackingData(" + Utils.joinStrings(eventData, "|") + ", " + eventType.getType() + ")";
        APLogger.debug(LOG_TAG, msg);
        Message m = handler.obtainMessage();
        Bundle b = buildBundle(SEND_TRACKING_DATA, msg);
        b.putInt("event_type", eventType.getType());
        b.putStringArrayList("event_data", eventData);
        m.setData(b);
        handler.sendMessage(m);
    }

    @Override
    public void setAuthenticationStatus(int status, String errorCode) {
        String msg = "setAuthenticationStatus(" + status + ", " + errorCode + ")";
        APLogger.debug(LOG_TAG, msg);
        Message m = handler.obtainMessage();
        Bundle b = buildBundle(SET_AUTHN_STATUS, msg);
        b.putInt("status", status);
        // err_code is stored even when errorCode is null, so receivers should test for null rather
        // than for the key.
        b.putString("err_code", errorCode);
        m.setData(b);
        handler.sendMessage(m);
    }

    @Override
    public void setMetadataStatus(MetadataKey mdKey, MetadataStatus status) {
        String msg = "setMetadataStatus(" + mdKey.getKey() + ", " + status + ")";
        APLogger.debug(LOG_TAG, msg);
        Message m = handler.obtainMessage();
        Bundle b = buildBundle(SET_METADATA_STATUS, msg);
        // The key and status objects travel as Serializable values under key and result.
        b.putSerializable("key", mdKey);
        b.putSerializable("result", status);
        m.setData(b);
        handler.sendMessage(m);
    }

    @Override
    public void setRequestorComplete(int status) {
        String msg = "setRequestorComplete(" + status + ")";
        APLogger.debug(LOG_TAG, msg);
        Message m = handler.obtainMessage();
        Bundle b = buildBundle(SET_REQUESTOR_COMPLETE, msg);
        b.putInt("status", status);
        m.setData(b);
        handler.sendMessage(m);
    }

    @Override
    public void setToken(String token, String resourceId) {
        // Only the log line is masked; the bundle's message entry is built from this msg, which
        // includes the token.
        String msg = "setToken(" + token + ", " + resourceId + ")";
        // The token itself is kept out of the log
        APLogger.debug(LOG_TAG, "setToken(<redacted>, " + resourceId + ")");
        Message m = handler.obtainMessage();
        Bundle b = buildBundle(SET_TOKEN, msg);
        b.putString("resource_id", resourceId);
        b.putString("token", token);
        m.setData(b);
        handler.sendMessage(m);
    }

    @Override
    public void tokenRequestFailed(String resourceId, String errCode, String errDescription) {
        String msg = "tokenRequestFailed(" + resourceId + ", " + errCode + ", " + errDescription + ")";
        APLogger.debug(LOG_TAG, msg);
        Message m = handler.obtainMessage();
        Bundle b = buildBundle(TOKEN_REQUEST_FAILED, msg);
        b.putString("resource_id", resourceId);
        b.putString("err_code", errCode);
        b.putString("err_description", errDescription);
        m.setData(b);
        handler.sendMessage(m);
    }

    @Override
    public void status(AdvancedStatus advancedStatus) {
        // Advanced status updates are not posted to the handler; they reach only the log.
        APLogger.debug(LOG_TAG, "Status updated " + advancedStatus.toString());
    }

}
