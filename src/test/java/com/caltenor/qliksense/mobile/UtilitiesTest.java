/*
 * Checks three helper classes from the outside. ZipHelper must pack a folder tree and unpack it
 * without writing outside the target. CookieDeleter must remove one domain's cookies over both
 * schemes, and then all cookies. PlatformInfo must report the build's maker and model, and memory
 * figures in plausible ranges. Files live under the activity's cache directory, and cookies go to
 * the process-wide CookieManager instance.
 */
package com.caltenor.qliksense.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** ZipHelper, CookieDeleter and PlatformInfo. */
public class UtilitiesTest extends AppTest {
    /**
     * Creates any missing parent folders first, so a nested path such as logs/old/app.1.log takes
     * one call. An existing file is overwritten.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void zipRoundTripsAFolderAndDropsEntriesOutsideTheTarget() throws Exception {
        File work = activity.getCacheDir();
        write(new File(work, "logs/app.log"), "started");
        write(new File(work, "logs/old/app.1.log"), "stopped");
        String zip = new File(work, "out/logs.zip").getPath();
        assertTrue(ZipHelper.zipDirectory(new File(work, "logs").getPath(), zip));
        File target = new File(work, "unzipped");
        assertTrue(ZipHelper.unzipFile(zip, target.getPath()));
        // Entries come out relative to the zipped folder: logs/app.log lands at unzipped/app.log,
        // not at unzipped/logs/app.log.
        assertArrayEquals("started".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(target, "app.log").toPath()));
        assertArrayEquals("stopped".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(target, "old/app.1.log").toPath()));

        File evil = new File(work, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
            // This entry would resolve to work/escaped.txt, one level above the target. unzipFile
            // must skip it, still return true, and still extract the later kept.txt.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write(1);
            out.putNextEntry(new ZipEntry("kept.txt"));
            out.write(2);
        }
        assertTrue(ZipHelper.unzipFile(evil.getPath(), target.getPath()));
        assertFalse(new File(work, "escaped.txt").exists());
        assertTrue(new File(target, "kept.txt").exists());
        // A folder that does not exist makes zipDirectory return false.
        assertFalse(ZipHelper.zipDirectory(new File(work, "missing").getPath(), zip));
    }

    @Test
    public void cookiesOfADomainExpireAndAllCanGo() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://qs.example.com", "sid=1");
        cookies.setCookie("http://qs.example.com", "plain=2");
        cookies.setCookie("https://other.example.com", "keep=3");
        // The same host is set over https and http, and the domain delete must clear both;
        // other.example.com, a sibling host, must keep its cookie.
        CookieDeleter.deleteAllWebViewCookiesForDomain("qs.example.com");
        assertNull(cookies.getCookie("https://qs.example.com"));
        assertNull(cookies.getCookie("http://qs.example.com"));
        assertEquals("keep=3", cookies.getCookie("https://other.example.com"));
        CookieDeleter.deleteAllCookies();
        assertNull(cookies.getCookie("https://other.example.com"));
    }

    @Test
    public void platformFigures() {
        assertEquals(Build.MANUFACTURER, PlatformInfo.getDeviceManufacturer());
        assertEquals(Build.MODEL, PlatformInfo.getDeviceModel());
        long appMemory = PlatformInfo.getAppMemUse();
        // The app's memory use must be positive and no more than the heap the runtime has reserved
        // so far.
        assertTrue(appMemory > 0 && appMemory <= Runtime.getRuntime().totalMemory());
        assertTrue(PlatformInfo.getSystemFreeMem() > 0 && PlatformInfo.getSystemFreeMem() < Runtime.getRuntime().maxMemory());
        // Whole-system use must exceed the app's own use.
        assertTrue(PlatformInfo.getSystemMemUse() > appMemory);
    }
}
