/*
 * Displays a BrowserHandler's content in a JavaScript-enabled WebView and carries page requests
 * back to the app. onDataRefreshed chooses between inline HTML from the activity intent and the
 * handler's request URI, and the WebViewClient switches between loading, content and error states
 * while sending each navigation through handleLocation. A callback URL flows through
 * handleCallback, requestCurrentLocation, answerLocation and callScript; when location permission
 * is not yet granted, answers wait in pendingLocationCallbacks until onRequestPermissionsResult
 * drains them. The webView field is null outside the view's lifetime, so the refresh, script and
 * menu paths check it first.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.widgets.TCAShareActionProvider;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows the BrowserHandler's page in a WebView, or the HTML of the "content" extra (an RSS item)
 * titled by the "title" extra. The options menu carries the share sheet of the handler's
 * actionSheet and, with showBrowserControls, back / forward / refresh.
 *
 * A page asks the app for data by opening browser://callback?{CallbackContent JSON} (the query
 * URL-encoded). A "currentLocation" "get" request is answered by calling the request's callback
 * function with its args in the order given: lat and lng (double, null when unknown) and error
 * (string, null on success).
 */
public class BrowserFragment extends HandlerFragment {
    private static final String TAG = "BrowserFragment";

    private BrowserHandler browserHandler;
    /**
     * Set in onCreateView and cleared in onDestroyView; null in between those calls means there is
     * no view to load into or run script in.
     */
    private WebView webView;
    /** Location callbacks waiting for the permission answer. */
    private final List<BrowserHandler.CallbackMethod> pendingLocationCallbacks = new ArrayList<>();

    public BrowserFragment() {
        super();
    }

    /**
     * The only place browserHandler is assigned; after the no-arg constructor it stays null, so
     * onDataRefreshed returns at once and no menu items are added.
     */
    @SuppressLint("ValidFragment")
    public BrowserFragment(BrowserHandler browserHandler) {
        super(browserHandler);
        this.browserHandler = browserHandler;
    }

    @Override
    public int getLayoutId() {
        return R.layout.browser;
    }

    /**
     * The base layout is inflated first so the WebView can be found in it. JavaScript must be on
     * for callScript's evaluateJavascript calls to run, and the client is set here so every
     * navigation passes through handleLocation.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        webView = (WebView) findContentView(R.id.browser_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(createWebViewClient());
        return view;
    }

    @Override
    public void onDestroyView() {
        // Dropping the reference makes a late refresh, script answer or menu tap hit the null
        // checks instead of a destroyed WebView.
        webView = null;
        super.onDestroyView();
    }

    @Override
    public void onDataRefreshed() {
        if (webView == null || browserHandler == null) {
            return;
        }

        // The intent extras take priority: a "title" extra replaces the handler's title, and a
        // "content" extra is shown instead of loading the URI.
        Intent intent = getActivity() != null ? getActivity().getIntent() : null;
        String content = intent != null ? intent.getStringExtra("content") : null;
        String title = intent != null ? intent.getStringExtra("title") : null;
        showMessage(title != null ? title : browserHandler.getTitle());

        Uri uri = browserHandler.getRequestUri();
        showLoading();
        if (content != null) {
            // The request URI serves as base URL, so relative links and images inside the inline
            // HTML resolve against it; with no URI the base is null.
            webView.loadDataWithBaseURL(uri != null ? uri.toString() : null, content, "text/html", "utf-8", null);
        } else if (uri != null) {
            webView.loadUrl(uri.toString());
        } else {
            // Neither inline content nor a URI means there is nothing to show.
            showGeneralError();
        }
        invalidateMenu();
    }

    private WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                showContent();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showGeneralError();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the URL itself.
                return handleLocation(url);
            }
        };
    }

    /**
     * True when the location is not one for the WebView: a page callback or a link for another
     * app (mailto:, tel: ...).
     */
    private boolean handleLocation(String url) {
        Uri uri = Uri.parse(url);
        // Lowercasing with Locale.US lets "HTTP" match "http"; a URL without a scheme becomes ""
        // and goes to the external-app path below.
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.US) : "";

        if (BrowserHandler.CALLBACK_SCHEME.equals(scheme) && BrowserHandler.CALLBACK_HOST.equalsIgnoreCase(uri.getHost())) {
            // Uri.getQuery returns the decoded query, so the callback JSON arrives already
            // un-escaped.
            handleCallback(uri.getQuery());
            return true;
        }
        // Only these four schemes load inside the WebView; for example "mailto:x" or "tel:1" is
        // handed to another app instead.
        if (scheme.equals("http") || scheme.equals("https") || scheme.equals("about") || scheme.equals("data")) {
            return false;
        }

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // With no app to open the link, it is only logged; true is still returned, so the
            // WebView never tries to load it.
            Log.w(TAG, "No app for " + url);
        }
        return true;
    }

    private void handleCallback(String json) {
        BrowserHandler.CallbackContent content;
        try {
            // Only @Expose fields of CallbackContent are read. Malformed JSON throws a runtime
            // exception and is dropped after logging, and an empty query gives null, which the
            // check below catches.
            content = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                    .fromJson(json, BrowserHandler.CallbackContent.class);
        } catch (RuntimeException e) {
            Log.e(TAG, "Unreadable callback " + json, e);
            return;
        }
        if (content == null || content.requests == null) {
            return;
        }

        // Requests are checked one by one: only current-location GETs with a callback get an
        // answer, others are ignored, and duplicates are each answered.
        for (BrowserHandler.RequestItem request : content.requests) {
            if (request.id == BrowserHandler.RequestItem.RequestId.CURRENT_LOCATION
                    && request.method == BrowserHandler.RequestItem.MethodType.GET
                    && request.callback != null) {
                requestCurrentLocation(request.callback);
            }
        }
    }

    private void requestCurrentLocation(BrowserHandler.CallbackMethod callback) {
        // When this returns true the answer goes out at once; otherwise the callback waits for the
        // permission result.
        if (TheChurchApp.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            answerLocation(callback, true);
        } else {
            // Answered in onRequestPermissionsResult.
            pendingLocationCallbacks.add(callback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result counts; an empty array, as for a cancelled prompt, counts as
        // denied. The queue is drained whatever the request code.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Copying and then clearing means each queued callback is answered once and the queue
        // starts empty for the next request.
        List<BrowserHandler.CallbackMethod> callbacks = new ArrayList<>(pendingLocationCallbacks);
        pendingLocationCallbacks.clear();
        for (BrowserHandler.CallbackMethod callback : callbacks) {
            answerLocation(callback, granted);
        }
    }

    private void answerLocation(BrowserHandler.CallbackMethod callback, boolean permitted) {
        Location location = permitted ? getLastLocation() : null;
        // The error text is set whenever there is no fix, whether permission was denied or no
        // provider had a location.
        String error = location == null ? getString(R.string.location_unavailable) : null;

        List<String> args = new ArrayList<>();
        if (callback.args != null) {
            for (BrowserHandler.CallbackArg arg : callback.args) {
                Object value = null;
                // For example, args lat, lng and error with a fix at 51.5, -0.12 give 51.5, -0.12
                // and null; without a fix they give null, null and the quoted message. Arguments
                // with any other name get null.
                if (arg.name == BrowserHandler.CallbackArg.ArgName.LAT && location != null) {
                    value = location.getLatitude();
                } else if (arg.name == BrowserHandler.CallbackArg.ArgName.LNG && location != null) {
                    value = location.getLongitude();
                } else if (arg.name == BrowserHandler.CallbackArg.ArgName.ERROR) {
                    value = error;
                }
                args.add(toScriptValue(value, arg.type));
            }
        }

        callScript(callback.name, args);
    }

    private static String toScriptValue(Object value, BrowserHandler.CallbackArg.ArgType type) {
        if (value == null) {
            return "null";
        }
        // Only a Double declared DOUBLE stays a bare number; anything else becomes a string, so a
        // lat declared as STRING is sent as "51.5".
        if (type == BrowserHandler.CallbackArg.ArgType.DOUBLE && value instanceof Double) {
            return String.valueOf(value);
        }
        // JSONObject.quote escapes quotes, backslashes and control characters, so the value forms
        // a single JavaScript string literal.
        return JSONObject.quote(String.valueOf(value));
    }

    private void callScript(String functionName, List<String> args) {
        if (webView == null || functionName == null) {
            return;
        }

        // For example, name onLoc with args 51.5, -0.12 and null builds onLoc(51.5,-0.12,null).
        StringBuilder script = new StringBuilder(functionName).append('(');
        for (int i = 0; i < args.size(); i++) {
            script.append(i > 0 ? "," : "").append(args.get(i));
        }
        script.append(')');
        // The script's return value is not needed, so no result callback is passed.
        webView.evaluateJavascript(script.toString(), null);
    }

    /**
     * Picks the newest last-known fix among the enabled providers by timestamp without asking for
     * a fresh one; null when there is no location service or no provider has a fix.
     */
    @SuppressLint("MissingPermission")
    private Location getLastLocation() {
        LocationManager manager = (LocationManager) TheChurchApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager != null) {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // Strictly newer wins, so on equal times the provider listed first is kept.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        }
        return best;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (browserHandler == null) {
            return;
        }
        // The back, forward and refresh items appear only with this flag, while the share provider
        // is always set up from the handler's sharingData.
        if (browserHandler.showBrowserControls) {
            inflater.inflate(R.menu.browser_controls, menu);
        }
        TCAShareActionProvider.setup(getActivity(), menu, browserHandler.sharingData, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a WebView the items fall through to the superclass instead of being consumed.
        if (webView != null) {
            int id = item.getItemId();
            if (id == R.id.browser_back) {
                // At the start or end of history the tap is still consumed, even though nothing
                // happens.
                if (webView.canGoBack()) webView.goBack();
                return true;
            } else if (id == R.id.browser_forward) {
                if (webView.canGoForward()) webView.goForward();
                return true;
            } else if (id == R.id.browser_refresh) {
                webView.reload();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
