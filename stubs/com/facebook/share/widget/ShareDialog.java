// Stand-in for the Facebook SDK's ShareDialog: sends a link to the Facebook app, which reports no result here.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private static final String FACEBOOK_APP = "com.facebook.katana";

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
    }

    /**
     * Checks only for the Facebook app, ignoring the content type; the SDK also counts its web
     * dialog.
     */
    public static boolean canShow(Class<?> contentType) {
        try {
            FacebookSdk.getApplicationContext().getPackageManager().getPackageInfo(FACEBOOK_APP, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void show(Activity activity, Object content) {
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(FACEBOOK_APP).setType("text/plain");
        if (content instanceof ShareLinkContent) {
            intent.putExtra(Intent.EXTRA_TEXT, ((ShareLinkContent) content).getContentUrl().toString());
        }
        activity.startActivity(intent);
    }
}
