/*
 * Runs the real MainActivity against surroundings chosen by system properties: gaid for the Play
 * services answer, clip for the clipboard, installed for packages, page for a file of page
 * commands, fbuser for login results and net for a final network change. run sets these up before
 * start, waits for the id reload if a gaid is given, lets one second of main-looper time pass,
 * then feeds each page line through the JavaScript interface and answers whatever it started.
 * Everything WebViews load or evaluate gathers in RecordingWebView.log and is printed at the end
 * with the clipboard text.
 */
package game.slot.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Parcel;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.login.LoginManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The start (README): runs the app under Robolectric, playing its hosts: Play services, Facebook, the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, Launcher.NamedNetworkInfo.class})
public class Launcher {
    // Same action that ApplicationAdvertisingIdClient binds with.
    static final String AD_ID = "com.google.android.gms.ads.identifier.service.START";

    /** A network's type name, as a device gives it and Robolectric does not. */
    @Implements(NetworkInfo.class)
    public static class NamedNetworkInfo extends ShadowNetworkInfo {
        @Implementation
        protected String getTypeName() {
            // Any type other than wifi reports MOBILE, which covers everything network can set.
            return getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Play services answers the advertising id gaid, or can't be bound when gaid is null. */
    static void playServices(final String gaid) {
        // Makes bindService return false, so getGoogleAdId throws at once and no id arrives.
        if (gaid == null) {
            shadowOf(app()).declareActionUnbindable(AD_ID);
            return;
        }
        // Only an intent with this action and package binds; the binder checks the interface
        // token, then writes no exception followed by gaid, the layout getGoogleAdId reads.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(AD_ID).setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdIdService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        reply.writeNoException();
                        reply.writeString(gaid);
                        // Reports the call handled only for code 1, which is
                        // IBinder.FIRST_CALL_TRANSACTION.
                        return code == 1;
                    }
                });
    }

    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registers the package so lookups for it succeed, such as ShareDialog.canShow checking
        // for the Facebook app.
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    static ClipboardManager clipboard() {
        return (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    static void copy(String text) {
        clipboard().setPrimaryClip(ClipData.newPlainText("clip", text));
    }

    static String clip() {
        // An empty clipboard reads as the empty string, so the output then ends with "clip "
        // alone.
        return clipboard().hasPrimaryClip() ? clipboard().getPrimaryClip().getItemAt(0).getText().toString() : "";
    }

    static MainActivity start() {
        // setup drives the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits, 5 s at most, until the id thread has loaded the game again with the advertising id gaid. */
    static void waitForId(String gaid) throws InterruptedException {
        List<String> log = RecordingWebView.log;
        // Polls up to 250 times 20 ms, about 5 s, idling the main looper each time so queued UI
        // work can run; it stops early once the last log entry ends with tripartiteID=gaid, and
        // returns without failing on timeout.
        for (int i = 0; i < 250 && !log.get(log.size() - 1).endsWith("tripartiteID=" + gaid); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The game page calls the app through the JavaScript interface of the game's WebView. */
    static void page(MainActivity activity, String command, String args) {
        // The game's WebView is the first child of the content frame because H5MainViewSdk.show
        // sets it as the content view.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((H5MainViewSdk) shadowOf(webView).getJavascriptInterface("H5MainViewSdk")).callNative(command, args);
        // callNative only posts to the UI thread; idling runs the listener and whatever it sends
        // back.
        ShadowLooper.idleMainLooper();
    }

    /** Logs the activities started since the last call, opens the pay page, answers a login with user fbuser. */
    static void answer(Activity activity, String fbuser) {
        IntentForResult started;
        // Drains every start since the last call; plain startActivity calls arrive here too, with
        // a negative request code, which the share tests rely on.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            // The pay panel is really started, so its WebView's load lands in the log instead of a
            // start line.
            if (new ComponentName(activity, H5WebViewPanel.class).equals(intent.getComponent())) {
                Robolectric.buildActivity(H5WebViewPanel.class, intent).setup();
                continue;
            }
            // Line format: start, action, data URI, package, EXTRA_TEXT, null for any that is
            // missing; e.g. a Facebook share logs "start android.intent.action.SEND null
            // com.facebook.katana" and the link.
            RecordingWebView.log.add("start " + intent.getAction() + " " + intent.getData() + " "
                    + intent.getPackage() + " " + intent.getStringExtra(Intent.EXTRA_TEXT));
            // Only starts for a result get an answer: null fbuser cancels, any other value returns
            // OK with that user id in the extra the LoginManager stub reads.
            if (started.requestCode >= 0) {
                shadowOf(activity).receiveResult(intent, fbuser == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        new Intent().putExtra(LoginManager.EXTRA_USER_ID, fbuser));
            }
        }
    }

    /** Switches the active network to WIFI, MOBILE or NONE and broadcasts the change. */
    static void network(String type) {
        // NONE clears the active network, so GlobalApplication reads DISCONNECTED with an empty
        // type; WIFI and MOBILE install a connected network of that type.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                type.equals("NONE") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        type.equals("WIFI") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                        NetworkInfo.State.CONNECTED));
        // This broadcast makes GlobalApplication re-read the network and call sendKey; idling
        // delivers it.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void run() throws Exception {
        // Leaving gaid unset means Play services cannot be bound.
        String gaid = System.getProperty("gaid");
        playServices(gaid);
        // Clipboard and packages are set before start so they are in place when the activity first
        // looks.
        copy(System.getProperty("clip", ""));
        // installed is comma-separated; empty items, such as the one the default empty string
        // yields, are skipped.
        for (String pkg : System.getProperty("installed", "").split(",")) {
            if (!pkg.isEmpty()) {
                install(pkg);
            }
        }
        MainActivity activity = start();
        if (gaid != null) {
            waitForId(gaid);
        }
        // One second of main-looper time lets the delayed clipboard message reach the page, as
        // clipboardGoesToPageAsPromoterAfterOneSecondQuoted shows.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
            // A line is a command, then optionally one space and the arguments: "COPY_INFOR a@b"
            // calls callNative("COPY_INFOR", "a@b"), and a line without a space passes empty
            // arguments.
            int space = line.indexOf(' ');
            page(activity, space < 0 ? line : line.substring(0, space), space < 0 ? "" : line.substring(space + 1));
            answer(activity, System.getProperty("fbuser"));
        }
        if (System.getProperty("net") != null) {
            network(System.getProperty("net"));
        }
        RecordingWebView.log.forEach(System.out::println);
        System.out.println("clip " + clip());
    }
}
