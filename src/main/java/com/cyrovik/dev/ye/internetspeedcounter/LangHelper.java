/*
 * Applies the user's chosen app language to a context's resources, falling back to the system
 * default language. A KEY_APP_LANG preference of 0 keeps the default; a larger value picks
 * LANG_ITEMS at that position. The locale is written into the resources' configuration in place,
 * so setLocale only needs to run before strings are loaded.
 */
package com.cyrovik.dev.ye.internetspeedcounter;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.cyrovik.dev.ye.internetspeedcounter.ui.HomeFragment;

import java.util.Locale;

public class LangHelper {
    public static void setLocale(Context context) {
        updateResourcesLegacy(context);
    }

    private static Context updateResourcesLegacy(Context context) {
        String lang = Locale.getDefault().getLanguage();
        int pos = HomeFragment.getPrefInt(context, HomeFragment.KEY_APP_LANG, 0);
        if (pos > 0) {
            // A preference past the end of LANG_ITEMS throws here; the error is logged, and lang
            // keeps the system default.
            try {
                lang = HomeFragment.LANG_ITEMS[pos];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i(context.getClass().getName(), "Default:" + Locale.getDefault().getLanguage());
        Log.i(context.getClass().getName(), "lang:" + lang);
        Locale locale = new Locale(lang.toLowerCase());

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        // setLocale exists from API 17 on, and older versions take the public locale field
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }
}
