// Stand-in for Google Cast's OptionsProvider: the app's class that gives CastContext its options.
package com.google.android.gms.cast.framework;

import android.content.Context;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);
}
