/*
 * Clears cookies held by the app's WebView CookieManager, either every cookie at once or only
 * those sent to one domain. The per-domain path reads the cookie header for the https URL and then
 * the http URL, and overwrites each named cookie with an empty value and an expiry date in the
 * past, which makes the manager drop it.
 */
package com.caltenor.qliksense.mobile;

import android.webkit.CookieManager;

public class CookieDeleter {
    static void deleteAllCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // The null callback means removal runs asynchronously and no completion is reported.
        cookieManager.removeAllCookies(null);
    }

    static void deleteAllWebViewCookiesForDomain(String domainName) {
        String urlHttps = "https://" + domainName;
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieString = cookieManager.getCookie(urlHttps);
        if (cookieString != null) {
            // The header has the form "a=1; b=2", so splitting on ";" and then on "=" and trimming
            // yields the names "a" and "b".
            String[] cookies = cookieString.split(";");
            for (int i = 0; i < cookies.length; i++) {
                String[] cookieParts = cookies[i].split("=");
                String cookieName = cookieParts[0].trim();
                String cookieValue = "";
                String newCookie = cookieName + "=" + cookieValue
                        + "; Expires=Mon, 31 Dec 2018 23:59:59 GMT";
                cookieManager.setCookie(urlHttps, newCookie);
            }
            cookieManager.flush();
        }
        String urlHttp = "http://" + domainName;
        cookieString = cookieManager.getCookie(urlHttp);
        if (cookieString != null) {
            String[] cookies = cookieString.split(";");
            for (int i = 0; i < cookies.length; i++) {
                String[] cookieParts = cookies[i].split("=");
                String cookieName = cookieParts[0].trim();
                String cookieValue = "";
                String newCookie = cookieName + "=" + cookieValue
                        + "; Expires=Mon, 31 Dec 2018 23:59:59 GMT";
                cookieManager.setCookie(urlHttp, newCookie);
            }
            cookieManager.flush();
        }
    }
}
