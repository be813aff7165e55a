/*
 * Process-wide singleton that puts one JavaScript-enabled WebView into the host activity and
 * carries calls both ways: the page calls callNative on the injected object named H5MainViewSdk,
 * which reaches the single registered listener on the UI thread, and evalJs runs a named page
 * function with one quoted string. Callers must call init and addListener before show; callNative
 * needs a listener and evalJs a shown WebView, since neither checks for null.
 */
package game.slot.com;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class H5MainViewSdk {

    private static final H5MainViewSdk _instance = new H5MainViewSdk();

    private Activity activity;
    private WebView webView;
    private int backgroundColor;
    private H5MainViewSdkListener listener;

    public static H5MainViewSdk shared(){
        return _instance;
    }

    public void init(Activity activity){
        // A different activity drops the old WebView so the next show builds one for it; init with
        // the same activity keeps the current one.
        if (this.activity != activity) {
            this.activity = activity;
            webView = null;
        }
    }

    public void setBackgroundColor(int color){
        backgroundColor = color;
    }

    public void addListener(H5MainViewSdkListener listener){
        this.listener = listener;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void show(String url, int width, int height){
        // Built and set as the whole content view once per activity; later calls only change
        // colour and URL, so width and height count only on the first call.
        if (webView == null) {
            webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            webView.addJavascriptInterface(this, "H5MainViewSdk");
            activity.setContentView(webView, new ViewGroup.LayoutParams(width, height));
        }
        webView.setBackgroundColor(backgroundColor);
        webView.loadUrl(url);
    }

    //页面调用: H5MainViewSdk.callNative(command, "arg1&arg2")
    @JavascriptInterface
    public void callNative(final String command, final String args){
        // JavaScript interface methods run on a WebView background thread, so the listener call is
        // moved to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Splits on &: "a&b" gives [a, b], and an empty string gives one empty element.
                listener.onHandler(command, args.split("&"));
            }
        });
    }

    public void evalJs(String name, String value){
        // quote adds double quotes and escapes the value, so evalJs("f", "a\"b") runs f("a\"b")
        // with the value arriving intact as one string.
        final String script = name + "(" + JSONObject.quote(value) + ")";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
