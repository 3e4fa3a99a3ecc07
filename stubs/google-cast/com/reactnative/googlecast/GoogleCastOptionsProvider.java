// Stand-in for react-native-google-cast's GoogleCastOptionsProvider: Cast options for the receiver
// application that getReceiverApplicationId gives (the Default Media Receiver unless a subclass says otherwise).
package com.reactnative.googlecast;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;

public class GoogleCastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder().setReceiverApplicationId(getReceiverApplicationId(context)).build();
    }

    protected String getReceiverApplicationId(Context context) {
        return CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID;
    }
}
