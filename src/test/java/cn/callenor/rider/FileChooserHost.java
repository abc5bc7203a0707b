package cn.callenor.rider;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the part of the WebView provider, which Robolectric lacks, that reads the picked
 * file from a chooser's result.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserHost {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                ? new Uri[]{data.getData()} : null;
    }
}
