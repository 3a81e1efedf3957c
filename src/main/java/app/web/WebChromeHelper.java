/*
 * Connects a WebView's file picker and permission prompts to the hosting activity.
 * onShowFileChooser stores the page's callback and starts the chooser under FILE_CHOOSER_REQUEST.
 * The activity must forward its onActivityResult to handleActivityResult, which hands the parsed
 * URIs to the page and clears the callback. At most one callback is pending at a time, and release
 * answers a pending one with null.
 */
package app.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The WebView's chrome client for a page inside an activity: the page's file picker opens the
 * system chooser, whose result comes back through handleActivityResult, and the page's camera and
 * microphone requests are granted.
 */
public class WebChromeHelper {
    public static final int FILE_CHOOSER_REQUEST = 7301;
    public final Activity activity;
    /**
     * Null when no pick is waiting. handleActivityResult and release both set it back to null
     * after answering it.
     */
    public ValueCallback<Uri[]> filePathCallback;

    public WebChromeHelper(Activity activity) {
        this.activity = activity;
    }

    public WebChromeClient createChromeClient() {
        return new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // A pick that is still waiting is answered with null first, so the page is not
                // left with an unanswered callback when a new chooser opens.
                release();
                filePathCallback = callback;
                try {
                    activity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                } catch (ActivityNotFoundException e) {
                    // No app can handle the chooser intent: the stored callback is answered with
                    // null and cleared before false is returned.
                    release();
                    return false;
                }
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.grant(request.getResources());
            }
        };
    }

    /** True when the result belonged to the file picker; the picked files go to the page. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of other requests, and a result arriving after release, are left to the caller.
        if (requestCode != FILE_CHOOSER_REQUEST || filePathCallback == null) {
            return false;
        }
        filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        filePathCallback = null;
        return true;
    }

    /** Cancels a pending file pick. */
    public void release() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }
}
