/*
 * Plugged in through @Config shadows, so every WebView in a test, the game's and the pay panel's
 * alike, writes into one static list that outlives each test and must be cleared by it; entries
 * read "url" or "js" followed by the address or script, added after the default shadow has run.
 */
package game.slot.com;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Records, in order, each URL that a WebView loads and each script that it runs. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> log = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        log.add("url " + url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        log.add("js " + script);
    }
}
