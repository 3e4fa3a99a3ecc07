// Stand-in for Adobe Pass AccessEnabler: there is no sign-in service here. Requests answer the delegate as
// the SDK does: nobody is ever authenticated, and a resource is authorized only by a token that a test's
// own addToken(...) call gave; the MVPDs offered are those a test's addMvpd(...) added.
package com.adobe.adobepass.accessenabler.api;

import com.adobe.adobepass.accessenabler.api.callback.model.AdvancedStatus;
import com.adobe.adobepass.accessenabler.models.Event;
import com.adobe.adobepass.accessenabler.models.MetadataKey;
import com.adobe.adobepass.accessenabler.models.Mvpd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AccessEnabler {
    public static final int ACCESS_ENABLER_STATUS_ERROR = 0;
    public static final int ACCESS_ENABLER_STATUS_SUCCESS = 1;
    public static final String USER_NOT_AUTHENTICATED_ERROR = "User Not Authenticated";
    public static final String USER_NOT_AUTHORIZED_ERROR = "User Not Authorized";
    public static final String PROVIDER_NOT_SELECTED_ERROR = "Provider not Selected Error";

    private final ArrayList<Mvpd> mvpds = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private IAccessEnablerDelegate delegate;
    private String requestorId;
    private String serviceUrl;
    private Mvpd selectedMvpd;

    public void setDelegate(IAccessEnablerDelegate delegate) {
        this.delegate = delegate;
    }

    /** Stand-in only: an MVPD the requestor offers. */
    public void addMvpd(Mvpd mvpd) {
        mvpds.add(mvpd);
    }

    /** Stand-in only: the token the service holds for resourceId. */
    public void addToken(String resourceId, String token) {
        tokens.put(resourceId, token);
    }

    /** urls: the service provider URLs; the first one is used. */
    public void setRequestor(String requestorId, ArrayList<String> urls) {
        boolean ok = requestorId != null && urls != null && !urls.isEmpty();
        this.requestorId = ok ? requestorId : null;
        serviceUrl = ok ? urls.get(0) : null;
        delegate.setRequestorComplete(ok ? ACCESS_ENABLER_STATUS_SUCCESS : ACCESS_ENABLER_STATUS_ERROR);
    }

    public void checkAuthentication() {
        if (!requestorSet()) return;
        delegate.sendTrackingData(new Event(Event.EVENT_AUTHN_DETECTION), list("false", mvpdId()));
        delegate.setAuthenticationStatus(ACCESS_ENABLER_STATUS_ERROR, USER_NOT_AUTHENTICATED_ERROR);
    }

    public void getAuthentication() {
        if (requestorSet()) delegate.displayProviderDialog(new ArrayList<>(mvpds));
    }

    /** A known MVPD is selected and its login page opened; an unknown or null id ends the authentication. */
    public void setSelectedProvider(String mvpdId) {
        if (!requestorSet()) return;
        selectedMvpd = null;
        for (Mvpd mvpd : mvpds) if (mvpd.getId().equals(mvpdId)) selectedMvpd = mvpd;
        if (selectedMvpd == null) {
            delegate.setAuthenticationStatus(ACCESS_ENABLER_STATUS_ERROR, PROVIDER_NOT_SELECTED_ERROR);
        } else {
            delegate.navigateToUrl(serviceUrl + "/authenticate?requestor_id=" + requestorId + "&mso_id=" + mvpdId);
        }
    }

    public void getSelectedProvider() {
        if (requestorSet()) delegate.selectedProvider(selectedMvpd);
    }

    public void getAuthorization(String resourceId) {
        if (!requestorSet()) return;
        String token = tokens.get(resourceId);
        delegate.sendTrackingData(new Event(Event.EVENT_AUTHZ_DETECTION), list(String.valueOf(token != null), mvpdId()));
        if (token != null) delegate.setToken(token, resourceId);
        else delegate.tokenRequestFailed(resourceId, USER_NOT_AUTHORIZED_ERROR, "No authorization for " + resourceId);
    }

    public void checkPreauthorizedResources(ArrayList<String> resources) {
        if (!requestorSet()) return;
        ArrayList<String> authorized = new ArrayList<>();
        for (String resource : resources) if (tokens.containsKey(resource)) authorized.add(resource);
        delegate.preauthorizedResources(authorized);
    }

    /** No metadata is held without a signed-in user. */
    public void getMetadata(MetadataKey key) {
        if (requestorSet()) delegate.setMetadataStatus(key, null);
    }

    private boolean requestorSet() {
        if (requestorId == null)
            delegate.status(new AdvancedStatus("error", "requestor_not_set", "setRequestor has not completed"));
        return requestorId != null;
    }

    private String mvpdId() {
        return selectedMvpd == null ? "" : selectedMvpd.getId();
    }

    private static ArrayList<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }
}
