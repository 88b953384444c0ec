// Stand-in for the part of Android's WebView provider that reads a file chooser's result (a device
// part that Robolectric lacks): a Robolectric shadow of WebChromeClient.FileChooserParams.
package androidwebview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserResult {
    /** The chosen file, or null when the chooser was cancelled or chose nothing. */
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        return new Uri[]{data.getData()};
    }
}
