// Stand-in for the Facebook SDK's FacebookSdk.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /**
     * Ignores the id, which the SDK keeps.
     */
    public static void setApplicationId(String id) {
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
