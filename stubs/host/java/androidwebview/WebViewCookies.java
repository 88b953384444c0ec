// Stand-in for the WebView's cookie store (a device part): Robolectric's own cookie manager
// ignores a cookie set with a past expiry, where WebView deletes the cookie that it names. Cookies
// are kept per host, for the process.
package androidwebview;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CookieManager.class)
public class WebViewCookies {
    private static final Store STORE = new Store();

    @Implementation
    protected static CookieManager getInstance() {
        return STORE;
    }

    static final class Store extends CookieManager {
        private final Map<String, Map<String, String>> cookiesByHost = new HashMap<>();

        private static boolean expired(String attribute) {
            try {
                return attribute.trim().regionMatches(true, 0, "Expires=", 0, 8) && new SimpleDateFormat(
                        "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(attribute.trim().substring(8)).before(new Date());
            } catch (ParseException e) {
                return false;
            }
        }

        @Override
        public synchronized void setCookie(String url, String value) {
            String[] parts = value.split(";");
            String[] nameValue = parts[0].split("=", 2);
            // Cookies are keyed by the URL's exact host only, and Domain and Path attributes are
            // ignored. WebView applies them, so there a Domain cookie also reaches subdomains.
            Map<String, String> cookies = cookiesByHost.computeIfAbsent(Uri.parse(url).getHost(), h -> new LinkedHashMap<>());
            for (int i = 1; i < parts.length; i++) {
                // Only an Expires date in the past counts. Max-Age, which WebView honors, is
                // ignored, and an unreadable date keeps the cookie.
                if (expired(parts[i])) {
                    cookies.remove(nameValue[0].trim());
                    return;
                }
            }
            cookies.put(nameValue[0].trim(), nameValue.length > 1 ? nameValue[1].trim() : "");
        }

        @Override
        public void setCookie(String url, String value, ValueCallback<Boolean> callback) {
            throw new UnsupportedOperationException();
        }

        @Override
        public synchronized String getCookie(String url) {
            Map<String, String> cookies = cookiesByHost.getOrDefault(Uri.parse(url).getHost(), Map.of());
            StringBuilder header = new StringBuilder();
            cookies.forEach((name, value) -> header.append(header.length() == 0 ? "" : "; ").append(name).append('=').append(value));
            // Every cookie of the host is returned whatever the URL's scheme or path, while
            // WebView withholds Secure cookies from http and filters by path.
            return cookies.isEmpty() ? null : header.toString();
        }

        @Override
        public String getCookie(String url, boolean privateBrowsing) {
            throw new UnsupportedOperationException();
        }

        @Override
        public synchronized void removeAllCookies(ValueCallback<Boolean> callback) {
            boolean removed = cookiesByHost.values().stream().anyMatch(cookies -> !cookies.isEmpty());
            cookiesByHost.clear();
            if (callback != null) {
                callback.onReceiveValue(removed);
            }
        }

        @Override
        public void removeAllCookie() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasCookies() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasCookies(boolean privateBrowsing) {
            throw new UnsupportedOperationException();
        }

        /** The store lives in memory: nothing to write. */
        @Override
        public void flush() {
        }

        @Override
        public void setAcceptCookie(boolean accept) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean acceptCookie() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setAcceptThirdPartyCookies(WebView webview, boolean accept) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean acceptThirdPartyCookies(WebView webview) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeSessionCookie() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeSessionCookies(ValueCallback<Boolean> callback) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeExpiredCookie() {
            throw new UnsupportedOperationException();
        }

        @Override
        protected boolean allowFileSchemeCookiesImpl() {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void setAcceptFileSchemeCookiesImpl(boolean accept) {
            throw new UnsupportedOperationException();
        }
    }
}
