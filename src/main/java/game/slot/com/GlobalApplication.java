/*
 * Application entry that initialises the Facebook SDK and keeps two static strings, netState and
 * netMess, describing the active network. They are filled once at process start and again on every
 * connectivity broadcast, after which the receiver asks the current MainActivity, if there is one,
 * to call sendKey.
 */
package game.slot.com;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.FacebookSdk;

public class GlobalApplication extends Application {

    /**
     * Public and static, so every reader in the process sees the last value read.
     */
    public static String netState = "";
    public static String netMess = "";

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(this);
        readNetwork();
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                readNetwork();
                // The broadcast can arrive before any activity exists or after it is gone; the
                // null check skips sendKey then.
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().sendKey();
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void readNetwork() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network gives DISCONNECTED and an empty type name; otherwise the state enum's
        // name, e.g. CONNECTED, and a type name such as WIFI.
        netState = info == null ? "DISCONNECTED" : info.getState().name();
        netMess = info == null ? "" : info.getTypeName();
    }
}
