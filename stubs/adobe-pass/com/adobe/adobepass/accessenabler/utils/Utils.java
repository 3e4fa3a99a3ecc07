// Stand-in for Adobe Pass AccessEnabler's Utils: joins strings with a separator.
package com.adobe.adobepass.accessenabler.utils;

import android.text.TextUtils;

import java.util.List;

public class Utils {
    public static String joinStrings(List<String> strings, String separator) {
        return TextUtils.join(separator, strings);
    }
}
