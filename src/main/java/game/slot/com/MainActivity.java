/*
 * Hosts the game page in an H5MainViewSdk view and bridges it to native features. onCreate
 * restores or fetches an advertising ID into SharedPreferences, sets up the Facebook SDK and
 * screen size, and then showGame builds the launch URL that startGame shows. Commands from the
 * page reach the SDK listener and are dispatched by setExternalInterfaces to login, sharing,
 * clipboard, browser and payment-panel actions. Replies go back through evalJs or the JSON
 * sendToJS channel. gooleID, adjustID and coypText are shared state read whenever a reply is
 * built, and callbackManager must receive every activity result for the Facebook callbacks to
 * fire.
 */
package game.slot.com;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Keys into the "MyPref" SharedPreferences file: GID holds the advertising ID and FID a copy
     * of the same value.
     */
    public static final String FID="FID";
    public static final String GID="GID";
    public static final String ASID="ASID";

    /**
     * Screen size in pixels, read in onCreate and passed to show so the game view fills the
     * display.
     */
    private int sW = 0;
    private int sH = 0;

    /**
     * Set in onCreate so other classes can reach the running activity through getInstance; it is
     * null until the first onCreate.
     */
    private static MainActivity _instance = null;

    private boolean googleserviceFlag = true;
    private String androidVer = "0";

    /**
     * gooleID and adjustID are always assigned the same value here; they become udID and
     * tripartiteID in the game URL. coypText keeps the last non-empty clipboard text for the
     * promoterID reply.
     */
    private String gooleID = "";
    private String adjustID = "";
    private String coypText = "";

    private CallbackManager callbackManager;

    //facebook 分享
    private ShareDialog fbShareDialog;

    //facebook 事件计数器
    private AppEventsLogger logger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _instance = this;

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // An empty result means no advertising ID has been stored yet, which selects the fetch
        // branch below.
        String restoredText = prefs.getString(GID, "");

        if (restoredText.equals("")) {
            // The ID is fetched on a single-use background thread and then written to both keys,
            // so later launches take the else branch and skip the fetch.
            ExecutorService exec = Executors.newSingleThreadExecutor();
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        gooleID = ApplicationAdvertisingIdClient.getGoogleAdId(FacebookSdk.getApplicationContext());
                        adjustID = gooleID;
                        editor.putString(GID, gooleID);
                        editor.putString(FID, adjustID);
                        editor.commit();
                        // Rebuilds the game URL now that the ID is known. Because onCreate also
                        // calls showGame at the end, the game may be shown twice: first with empty
                        // IDs, then with the fetched one.
                        showGame();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // shutdown lets the queued task finish and then lets the thread end; no further tasks
            // can be submitted.
            exec.shutdown();
        } else {
            gooleID = restoredText;
            adjustID = gooleID;
        }


        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Fills androidVer before the page can ask for it through REQUEST_APP_ID.
        getVersionCode(this);
        //初始化FACEBOOK
        FacebookSdk.sdkInitialize(getApplicationContext());
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));

        // Must exist before any command arrives, because setExternalInterfaces registers the login
        // and share callbacks against it.
        callbackManager = CallbackManager.Factory.create();

        DisplayMetrics dm=getResources().getDisplayMetrics();
        sH = dm.heightPixels;
        sW = dm.widthPixels;
        logger = AppEventsLogger.newLogger(this);
        // On a first launch the background fetch is usually still running, so this call sends udID
        // and tripartiteID as empty strings.
        showGame();

        // The clipboard is read 1000 ms after startup, once the game view has been created,
        // because getCopy forwards the text with evalJs.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                getCopy(MainActivity.this);
            }
        }, 1000);
    }


    public static MainActivity getInstance(){
        return _instance;
    }

    private String tripartiteType = "0";
    private String openType = "2";

    /**
     * Posts to the UI thread because it is also called from the background fetch thread.
     */
    public void showGame(){
       this.runOnUiThread(new Runnable() {
           @Override
           public void run() {
               // With openType "2", tripartiteType "0" and ID "abc", the query becomes
               // ?openType=2&tripartiteType=0&udID=abc&tripartiteID=abc.
               String gameUrl = "https://ss5.game.example" + "?openType=" + openType + "&tripartiteType=" + tripartiteType + "&udID=" + gooleID + "&tripartiteID=" + adjustID;

               startGame(gameUrl);

           }
       });
    }

    /**
     * Becomes true on the first command from the page; until then sendKey does nothing, so tracker
     * data is never pushed before the page can receive it.
     */
    private boolean openWebViewFinish = false;

    private String asid = "";

    /**
     * Pushes the current GlobalApplication.netState and netMess to the page as an
     * updata_trackerName message, with getAppId as adid.
     */
    public void sendKey(){
        if(!openWebViewFinish) return;
        try {
            JSONObject oData = new JSONObject();
            oData.put("type", "updata_trackerName");
            oData.put("trackerName", GlobalApplication.netState);
            oData.put("network", GlobalApplication.netMess);
            oData.put("adid", getAppId());
            _sendToJs(oData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //获取复制内容
    public void getCopy(Context mContext){
        // Only the first clip item is read, and only when the primary clip is plain text. Empty
        // text leaves coypText unchanged.
        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // 剪贴板中有内容，并且是文本
        if (cm != null && cm.hasPrimaryClip()
                && cm.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData cd = cm.getPrimaryClip();
            ClipData.Item item = cd.getItemAt(0);
            if (item.getText() != null) {
                String s =  item.getText().toString();
                if(!TextUtils.isEmpty(s)){
                    coypText = s;
                    H5MainViewSdk.shared().evalJs("SET_PROMOTER_ID", coypText);
                }
            }
        }
    }

    /**
     * Each call re-initialises the shared view and adds a listener before showing the URL. A
     * second showGame therefore adds a second listener.
     */
    private void startGame(String gameUrl){
        H5MainViewSdk.shared().init(this);
        H5MainViewSdk.shared().setBackgroundColor(Color.parseColor("#000000"));
        H5MainViewSdk.shared().addListener(new H5MainViewSdkListener() {
            @Override
            public void onHandler(String command, String[] args) {
                // Every command, including unknown ones, is dispatched first and then followed by
                // a fresh tracker message, so the page gets tracker data on each call.
                setExternalInterfaces(command, args);
                openWebViewFinish = true;
                try {
                    JSONObject oData = new JSONObject();
                    oData.put("type", "updata_trackerName");
                    oData.put("trackerName", GlobalApplication.netState);
                    oData.put("network", GlobalApplication.netMess);
                    oData.put("adid", getAppId());
                    _sendToJs(oData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        H5MainViewSdk.shared().show(gameUrl, sW, sH);

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * arg is set only when exactly one argument arrives. '@' is turned into '&' so the page can
     * send query-like strings, for example "a=1@b=2" becomes "a=1&b=2". With zero or several
     * arguments arg stays empty.
     */
    private void setExternalInterfaces(String command,String[] args ) {
        String arg = "";
        if(args.length == 1){
           arg = args[0].replace("@","&");
        }

        switch (command){
            case "request_login":
                setLoadPanel();
                break;
            case "REQUEST_APP_ID":
                H5MainViewSdk.shared().evalJs("RESPONSE_APP_ID", getAppId());
                H5MainViewSdk.shared().evalJs("RESPONSE_PHONE_TYPE", getPhonetType());
                // Joins the version code, netState and netMess with '@'; for example version 12
                // gives "12@" followed by the two values.
                H5MainViewSdk.shared().evalJs("ANDROID_VER", androidVer + "@" + GlobalApplication.netState+ "@" + GlobalApplication.netMess);

                break;
            case "FACEBOOK_LOGIN":
                faceBookLogin();
                break;
            case "sendToNative":
                try {
                    // An empty or malformed arg throws JSONException here; it is logged and the
                    // command is dropped.
                    JSONObject oObject = new JSONObject(arg);
                    _handleMessageFromJs(oObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "REQUEST_OPEN_DZ_VIEW":
                openDz(arg);
                break;
            case "COPY_INFOR":
                copyText(arg);
                break;
            case "REQUEST_OPEN_PAY_WEBVIEW":
                openWebViewPanel(arg);
                break;
            case "FACEBOOK_SHARE":
                faceBookShare(arg);
                break;
            case "FACEBOOK_MESSAGE_SHARE":
                faceBookMeaasgeShare(arg);
                break;
            default:
                break;
        }

        // Runs after every command, replacing the login callback. Only success answers the page,
        // sending the user ID as RESPONSE_FACEBOOK_ID; cancel and error send nothing.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        H5MainViewSdk.shared().evalJs("RESPONSE_FACEBOOK_ID", loginResult.getAccessToken().getUserId());
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException exception) {

                    }
                });
        // Creates a new ShareDialog and share callback on every command; the share callbacks send
        // nothing back to the page.
        initFBShare();

    }


    private void restartApplication(){
        // Finishes this instance and starts a fresh launcher-style MainActivity, which runs
        // onCreate again.
        this.finish();
        Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
        mStartActivity.setAction(Intent.ACTION_MAIN);
        mStartActivity.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(mStartActivity);

    }


    public void setLoadPanel(){

    };

    private void openWebViewPanel(String url){
        // The target URL travels to H5WebViewPanel as the "openWebViewKey" extra.
        Intent intent = new Intent(this, H5WebViewPanel.class);
        intent.putExtra("openWebViewKey", url);
        startActivity(intent);

    };

    private void getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The integer versionCode is stored as text. If the package lookup fails, androidVer
            // keeps its initial "0".
            androidVer = packageInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    //分享出来
    private void initFBShare() {
        fbShareDialog = new ShareDialog(this);
        fbShareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {

            }
        });
    }

    public void faceBookShare(String sParams){
        try {
            // The JSON must hold shareType, shareUrl and description. A missing key throws
            // JSONException, which is swallowed, so nothing is shared and the page is not told.
            JSONObject oParams = new JSONObject(sParams);
            int shareType = oParams.getInt("shareType");
            String shareUrl = oParams.getString("shareUrl");
            String description = oParams.getString("description");

            // shareType 0 shares a link. The description is not part of the content; it is copied
            // to the clipboard first so the user can paste it.
            if(shareType == 0){
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    copyText(description);
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(shareUrl))
                            .setContentTitle("share faceBook")
                            .setContentDescription("share faceBook")
                            .build();
                    ShareDialog.show(this, content);
                }else{
                    H5MainViewSdk.shared().evalJs("APP_TIPS", "NOT_INSTALLED_FACEBOOK");
                }
            }else if(shareType == 2){
                if (ShareDialog.canShow(SharePhotoContent.class)) {
                    if(!new File("").exists()) return;
                    final Bitmap image = BitmapFactory.decodeFile("");
                        SharePhoto photo = new SharePhoto.Builder()
                                .setBitmap(image)
                                .build();
                        SharePhotoContent content = new SharePhotoContent.Builder()
                                .addPhoto(photo)
                                .build();
                        ShareDialog.show(this, content);
                }else{
                    H5MainViewSdk.shared().evalJs("APP_TIPS", "NOT_INSTALLED_FACEBOOK");
                }
            }

        } catch (JSONException e) {
        }

    }


    //分享信息
    public void faceBookMeaasgeShare(String sParams){
        // The intent starts as VIEW and is then switched to SEND. It carries the raw parameter
        // string as plain text to the single package checked below.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://messaging/"));
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, sParams);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.facebook.orca");//packagename of Messanger

        // Checking first avoids ActivityNotFoundException and lets the page show its
        // NOT_INSTALLED_MESSAGE tip.
        if (checkAppInstalled(this, "com.facebook.orca")) {
            this.startActivity(intent);
        } else {
            H5MainViewSdk.shared().evalJs("APP_TIPS", "NOT_INSTALLED_MESSAGE");
        }
    }


    //判断app是否安装
    private boolean checkAppInstalled(Context context, String pkgName) {
        // A null or empty name counts as not installed. Otherwise the installed-package list is
        // scanned in a linear search for an exact name match.
        if (pkgName == null || pkgName.isEmpty()) {
            return false;
        }
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> info = packageManager.getInstalledPackages(0);
        if (info == null || info.isEmpty())
            return false;
        for (int i = 0; i < info.size(); i++) {
            if (pkgName.equals(info.get(i).packageName)) {
                return true;
            }
        }
        return false;
    }

    private void faceBookLogin(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A current, unexpired token is answered at once. Otherwise login starts, and its result
        // returns through onActivityResult and callbackManager to the callback registered in
        // setExternalInterfaces.
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if(isLoggedIn){
            H5MainViewSdk.shared().evalJs("RESPONSE_FACEBOOK_ID", accessToken.getUserId());
        }else{
            LoginManager.getInstance().logInWithReadPermissions(
                    MainActivity.this,
                    Arrays.asList("public_profile,email"));
        }
    };

    private void openDz(String url){
        // Any URI the page sends is opened with ACTION_VIEW. If no app can handle it, the
        // exception is logged and the page gets no reply.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    };

    private void copyText(String str){
        // Replaces the whole primary clip with the text under the label "simple text".
        ClipboardManager cm = (ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("simple text", str);
        cm.setPrimaryClip(mClipData);
    };




    /**
     * Prefers the advertising ID. Before it has been fetched, falls back to an MD5 hex of the
     * ANDROID_ID setting joined with Build.SERIAL, and to the raw joined string if MD5 is
     * unavailable.
     */
    private String getAppId() {
        if(gooleID != null && !gooleID.equals("") )
            return gooleID;

        String androidID = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID) + Build.SERIAL;
        try {
            return toMD5(androidID);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return androidID;
        }
    }
    /**
     * Produces lowercase hex, two characters per byte, so the 16-byte MD5 becomes 32 characters.
     * The text is encoded with the platform default charset.
     */
    private static String toMD5(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] result = digest.digest(text.getBytes());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < result.length; i++) {
            // Превращаем байты в HEX-формат
            String hex = Integer.toHexString(0xFF & result[i]);
            // toHexString drops leading zeros, so byte 0x0A gives "a" and is padded to "0a" to
            // keep every byte two characters wide.
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex);
        }
        return sb.toString();
    }


    /**
     * All JSON replies go through the page's "sendToJS" handler as a serialized string.
     */
    private void _sendToJs(JSONObject oMessage) {
        if (H5MainViewSdk.shared() != null) {
            H5MainViewSdk.shared().evalJs("sendToJS",oMessage.toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to callbackManager, so the Facebook login and share callbacks
        // receive their outcomes.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode != Activity.RESULT_CANCELED) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                }
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri OpenUri;
                try {
                    OpenUri = data.getData();
                } catch (Exception e) {
                }
            }
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void _handleMessageFromJs(JSONObject oMessage) throws JSONException {
        // A missing "type" throws JSONException, which the caller logs. Only "get_version" is
        // handled; other types are ignored.
        String sType = oMessage.getString("type");

        switch (sType) {
            case "get_version":
                _getCurrentVersion();
                break;
        }
    }

    private void _getCurrentVersion() {
        try {
            JSONObject oData = new JSONObject();
            oData.put("type", "current_version");
            // The key is "gooleID" but the value is adjustID; both hold the same ID. promoterID is
            // added only after clipboard text has been captured by getCopy.
            oData.put("gooleID", adjustID);
            oData.put("trackerName", GlobalApplication.netState);
            if(coypText != null && !coypText.equals("")){
                oData.put("promoterID", coypText);
            }
            _sendToJs(oData);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getPhonetType() {
        // Reported to the page as RESPONSE_PHONE_TYPE.
        return Build.MODEL;

    }


}
