/*
 * Tests MainActivity from outside: each test sets up its surroundings through Launcher, drives the
 * page through the JavaScript interface and checks the ordered log of URLs and scripts that
 * RecordingWebView collects, plus clipboard, preferences and window state. The log is one static
 * list shared by all tests, so clear empties it, and the Facebook token, before each one. Expected
 * scripts use the same JSONObject.quote escaping as H5MainViewSdk.evalJs, so js(name, value)
 * matches exactly what the page receives.
 */
package game.slot.com;

import static game.slot.com.Launcher.answer;
import static game.slot.com.Launcher.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.facebook.AccessToken;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, Launcher.NamedNetworkInfo.class})
public class MainActivityTest {
    // First load URL: with no advertising id both udID and tripartiteID are empty; with one, the
    // id follows udID= and again tripartiteID=.
    static final String GAME = "url https://ss5.game.example?openType=2&tripartiteType=0&udID=";
    static final String SHARE = "{\"shareType\":0,\"shareUrl\":\"https://s.example/?a=1@b=2\",\"description\":\"join\"}";
    final List<String> log = RecordingWebView.log;

    @Before
    public void clear() {
        log.clear();
        // The login test leaves a token behind, and a token makes a later FACEBOOK_LOGIN answer at
        // once, so it is cleared.
        AccessToken.setCurrentAccessToken(null);
    }

    static MainActivity start() {
        // Unbindable Play services makes getGoogleAdId fail at once, so no id reload mixes into
        // these logs.
        Launcher.playServices(null);
        return Launcher.start();
    }

    // Runs one page command on a fresh activity, then answers any started activity with a cancel.
    static void call(String command, String args) {
        MainActivity activity = start();
        page(activity, command, args);
        answer(activity, null);
    }

    static String js(String name, String value) {
        return "js " + name + "(" + JSONObject.quote(value) + ")";
    }

    static String md5Id() throws Exception {
        // Fallback id: ANDROID_ID followed by Build.SERIAL, hashed with MD5 and printed as 32
        // lowercase hex digits, with leading zeros kept by %032x.
        String id = Settings.Secure.getString(Launcher.app().getContentResolver(), Settings.Secure.ANDROID_ID) + Build.SERIAL;
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(id.getBytes())));
    }

    static String tracker(String state, String type) throws Exception {
        // E.g. tracker("CONNECTED", "WIFI") gives a sendToJS script whose JSON has trackerName
        // CONNECTED, network WIFI and adid the md5 id.
        return js("sendToJS", "{\"type\":\"updata_trackerName\",\"trackerName\":\"" + state + "\",\"network\":\""
                + type + "\",\"adid\":\"" + md5Id() + "\"}");
    }

    @Test
    public void launchShowsGameFullScreenInOneBlackWebView() {
        MainActivity activity = start();
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView webView = (WebView) content.getChildAt(0);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        assertEquals(1, content.getChildCount());
        // Width and height must equal the display's pixel size exactly.
        assertEquals(dm.widthPixels + "x" + dm.heightPixels, webView.getLayoutParams().width + "x" + webView.getLayoutParams().height);
        assertEquals(Color.BLACK, shadowOf(webView).getBackgroundColor());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // One load and nothing else at launch; the clipboard message is still one second away.
        assertEquals(List.of(GAME + "&tripartiteID="), log);
    }

    @Test
    public void advertisingIdIsStoredAndReusedByLaterStart() throws Exception {
        Launcher.playServices("ad-1");
        MainActivity activity = Launcher.start();
        Launcher.waitForId("ad-1");
        SharedPreferences prefs = activity.getSharedPreferences("MyPref", 0);
        // Both keys GID and FID in the MyPref preferences hold the same id.
        assertEquals("ad-1 ad-1", prefs.getString(MainActivity.GID, "") + " " + prefs.getString(MainActivity.FID, ""));
        page(activity, "REQUEST_APP_ID", "");
        // Order: load without an id, reload with it, then the id reply to REQUEST_APP_ID; the size
        // 6 counts three later entries left unchecked here.
        assertEquals(List.of(GAME + "&tripartiteID=", GAME + "ad-1&tripartiteID=ad-1", js("RESPONSE_APP_ID", "ad-1")), log.subList(0, 3));
        assertEquals(6, log.size());
        log.clear();
        // The stored id is used for the very first load of a later start, with no id-less load
        // before it.
        Launcher.start();
        assertEquals(List.of(GAME + "ad-1&tripartiteID=ad-1"), log);
    }

    @Test
    public void appIdWithoutPlayServicesIsMd5WithModelAndVersion() throws Exception {
        call("REQUEST_APP_ID", "");
        // ANDROID_VER joins fields with @: a leading 1, the network state and the type name, which
        // on Robolectric's default network read CONNECTED and MOBILE.
        assertEquals(List.of(js("RESPONSE_APP_ID", md5Id()), js("RESPONSE_PHONE_TYPE", Build.MODEL),
                js("ANDROID_VER", "1@CONNECTED@MOBILE")), log.subList(1, 4));
    }

    @Test
    public void clipboardGoesToPageAsPromoterAfterOneSecondQuoted() {
        // Quotes, a backslash and a newline check that the text reaches the page escaped by
        // JSONObject.quote.
        Launcher.copy("p \"7\"\\\n");
        start();
        // Until one second passes only the game load is logged.
        assertEquals(1, log.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Each quote, the backslash and the newline are escaped once inside the quoted argument.
        assertEquals("js SET_PROMOTER_ID(\"p \\\"7\\\"\\\\\\n\")", log.get(1));
    }

    @Test
    public void getVersionSendsPromoterOnlyWhenCopied() {
        MainActivity activity = start();
        page(activity, "sendToNative", "{\"type\":\"get_version\"}");
        // Without a clipboard promoter the reply has an empty gooleID, the tracker state and no
        // promoterID key.
        String version = "{\"type\":\"current_version\",\"gooleID\":\"\",\"trackerName\":\"CONNECTED\"";
        assertEquals(js("sendToJS", version + "}"), log.get(1));
        Launcher.copy("p7");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        page(activity, "sendToNative", "{\"type\":\"get_version\"}");
        // contains instead of a fixed index, because the promoter message from the clipboard is
        // logged in between.
        assertTrue(log.contains(js("sendToJS", version + ",\"promoterID\":\"p7\"}")));
    }

    @Test
    public void trackerFollowsPageCallsAndNetworkChangesOnceCalled() throws Exception {
        MainActivity activity = start();
        // A network change before any page call sends nothing to the page.
        Launcher.network("WIFI");
        assertEquals(1, log.size());
        // The first page call is expected to send the tracker message at once; from then on each
        // network change sends one too.
        page(activity, "COPY_INFOR", "x");
        assertEquals(tracker("CONNECTED", "WIFI"), log.get(1));
        Launcher.network("NONE");
        // No network gives DISCONNECTED with an empty type.
        assertEquals(tracker("DISCONNECTED", ""), log.get(2));
    }

    @Test
    public void facebookLoginCancelledThenAnsweredThenAtOnce() {
        MainActivity activity = start();
        page(activity, "FACEBOOK_LOGIN", "");
        answer(activity, null);
        // A cancelled login leaves only the started login intent, whose line ends with the
        // Facebook app package and a null text extra.
        assertTrue(log.toString().endsWith("com.facebook.katana null]"));
        page(activity, "FACEBOOK_LOGIN", "");
        answer(activity, "fb-42");
        assertEquals(js("RESPONSE_FACEBOOK_ID", "fb-42"), log.get(log.size() - 1));
        log.clear();
        page(activity, "FACEBOOK_LOGIN", "");
        // The token from the earlier success makes the third login reply at once without starting
        // anything.
        assertEquals(js("RESPONSE_FACEBOOK_ID", "fb-42"), log.get(0));
    }

    @Test
    public void facebookShareCopiesDescriptionAndSharesLink() {
        // The ShareDialog stub's canShow needs the Facebook app installed.
        Launcher.install("com.facebook.katana");
        call("FACEBOOK_SHARE", SHARE);
        assertEquals("join", Launcher.clip());
        // The ShareDialog stub sends only the link; the description is expected on the clipboard
        // instead.
        assertTrue(log.contains("start android.intent.action.SEND null com.facebook.katana https://s.example/?a=1&b=2"));
    }

    @Test
    public void messageShareSendsTextToMessenger() {
        Launcher.install("com.facebook.orca");
        call("FACEBOOK_MESSAGE_SHARE", "hi");
        assertTrue(log.contains("start android.intent.action.SEND null com.facebook.orca hi"));
    }

    @Test
    public void shareWithoutFacebookOrMessengerTellsPage() {
        MainActivity activity = start();
        page(activity, "FACEBOOK_SHARE", SHARE);
        page(activity, "FACEBOOK_MESSAGE_SHARE", "hi");
        // The second tip is at index 3, not 2: one further entry, unchecked, comes in between.
        assertEquals(js("APP_TIPS", "NOT_INSTALLED_FACEBOOK"), log.get(1));
        assertEquals(js("APP_TIPS", "NOT_INSTALLED_MESSAGE"), log.get(3));
    }

    @Test
    public void copyInforPutsTextOnClipboard() {
        // The app is expected to turn @ into &, as with the share URL.
        call("COPY_INFOR", "a@b");
        assertEquals("a&b", Launcher.clip());
    }

    @Test
    public void openDzViewOpensBrowserAndLivesWithoutOne() {
        call("REQUEST_OPEN_DZ_VIEW", "https://dz.example/");
        assertTrue(log.contains("start android.intent.action.VIEW https://dz.example/ null null"));
        // checkActivities(true) makes startActivity throw when no activity handles the intent; the
        // second call passes only if the app survives that.
        shadowOf(Launcher.app()).checkActivities(true);
        call("REQUEST_OPEN_DZ_VIEW", "https://dz.example/");
    }

    @Test
    public void payWebViewLoadsUrlInItsPanel() {
        call("REQUEST_OPEN_PAY_WEBVIEW", "https://pay.example/");
        // The pay URL shows as a load because Launcher.answer really starts H5WebViewPanel.
        assertTrue(log.contains("url https://pay.example/"));
    }

    @Test
    public void requestLoginIsFollowedOnlyByTracker() throws Exception {
        call("request_login", "");
        // The whole log: request_login yields only the tracker message, on the default connected
        // mobile network.
        assertEquals(List.of(GAME + "&tripartiteID=", tracker("CONNECTED", "MOBILE")), log);
    }
}
