/*
 * Drives the launched MainUscActivity through the paths that feed Qt: start-up, network callbacks,
 * links and notification clicks, the back key and memory trims, alert dialogs, email and external
 * viewers, cleanup of sharable files, MDM restrictions, and activity and permission results. Most
 * tests record the size of QtNativeLibrary.CALLS before acting, then compare only the later calls
 * through callsSince, with the expected JSON wrapped by AppTest.message. Fake apps installed
 * through the shadow package manager decide whether an intent finds a handler. Chooser intents are
 * read back from the shadow activity.
 */
package com.caltenor.qliksense.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.notification.MAMNotificationType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.qtproject.qt5.android.natives.QtNativeLibrary;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowRestrictionsManager;

/** The start, and what the activity does for Qt after it. */
public class MainUscActivityTest extends AppTest {
    private static List<String> callsSince(int index) {
        // Returns a copy because a subList view of CALLS stops being usable once later calls grow
        // the list.
        return new ArrayList<>(QtNativeLibrary.CALLS.subList(index, QtNativeLibrary.CALLS.size()));
    }

    /** Installs an app whose activity answers intents that match the filter. */
    private void install(String name, IntentFilter filter) {
        // For example, install("mail", …) adds the activity
        // com.example.mail/com.example.mail.Main.
        ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        // Implicit intents resolve only to activities whose filter has CATEGORY_DEFAULT, so
        // without it the installed app would match nothing.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    private static IntentFilter filter(String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addDataScheme(scheme);
        return filter;
    }

    /** The intent inside the chooser that the activity started last. */
    private Intent chosen() {
        // Takes the next queued started intent, so each call reads a new one; if nothing was
        // started it is null and getAction throws.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The intent that the activity wants to run sits inside the chooser as EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private File file(String path) throws Exception {
        // Paths are relative to the app's files directory, the same form that sendEmail and
        // openResourceInExternalApp take.
        File file = new File(activity.getFilesDir(), path);
        file.getParentFile().mkdirs();
        // createNewFile returns false for an existing file, so the check also accepts a file that
        // is already there; the file is left empty.
        assertTrue(file.createNewFile() || file.exists());
        return file;
    }

    @Test
    public void startHandsTheAppToQt() {
        // The asset manager is the very first thing Qt receives at start.
        assertTrue(QtNativeLibrary.CALLS.get(0).startsWith("setAssetManager android.content.res.AssetManager"));
        assertTrue(MainUscActivity.isJniReady());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Exactly one network callback is registered after the launch.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        Application application = RuntimeEnvironment.getApplication();
        // The custom broadcast receiver is registered on the application, not the activity.
        assertTrue(shadowOf(application).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getIntentFilter().hasAction("com.caltenor.qliksense.mobile.CUSTOM_USC_ACTION")));
        MAMComponents.get(MAMNotificationReceiverRegistry.class).sendNotification(() -> MAMNotificationType.WIPE_USER_DATA);
        // The wipe call must be the newest entry, meaning the notification reached Qt at once.
        assertEquals(QtNativeLibrary.CALLS.size() - 1, QtNativeLibrary.CALLS.indexOf("wipeDataNativeToQt"));
        SignInTest.signIn("ann@example.com", true);
        // A sign-in after start hands the token to Qt.
        assertTrue(SignInTest.lastQtCall().startsWith("setTokenNativeToQt"));
    }

    @Test
    public void networkChangesAndConnectionTypeReachQt() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(connectivity);
        Network network = connectivity.getActiveNetwork();
        LinkProperties linkProperties = new LinkProperties();
        // The host and port of this proxy reappear in the expected proxySettings message.
        linkProperties.setHttpProxy(ProxyInfo.buildDirectProxy("proxy.example.com", 8080));
        shadow.setLinkProperties(network, linkProperties);
        // The single callback that the start-up test shows is registered.
        ConnectivityManager.NetworkCallback callback = shadow.getNetworkCallbacks().iterator().next();
        int start = QtNativeLibrary.CALLS.size();
        callback.onAvailable(network);
        callback.onLost(network);
        callback.onCapabilitiesChanged(network, ShadowNetworkCapabilities.newInstance());
        String changed = message("{\"name\":\"connectivityChanged\"}");
        // Three callbacks give four calls: the proxy from the link properties comes first, then
        // one connectivityChanged for each callback.
        assertEquals(List.of(message("{\"name\":\"proxySettings\",\"data\":{\"host\":\"proxy.example.com\",\"port\":8080}}"),
                changed, changed, changed), callsSince(start));

        // Each round gives the active network a single transport: WIFI maps to "WiFi" and CELLULAR
        // maps to "Cell".
        String[] types = new String[2];
        int[] transports = {NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR};
        for (int i = 0; i < 2; i++) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(transports[i]);
            shadow.setNetworkCapabilities(network, capabilities);
            types[i] = activity.getConnectionType();
        }
        assertEquals(List.of("WiFi", "Cell"), Arrays.asList(types));
        // The capabilities still show cellular from the last round, yet disconnected network info
        // makes the result "NoConnection", so the info wins.
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals("NoConnection", activity.getConnectionType());
    }

    @Test
    public void linksAndNotificationClicksReachQt() {
        // A VIEW intent with source "FirebaseService" is treated as a notification click that
        // carries a deep link.
        Intent click = new Intent(Intent.ACTION_VIEW, Uri.parse("qliksenselink://app/1")).putExtra("source", "FirebaseService");
        ActivityController<MainUscActivity> linked = Robolectric.buildActivity(MainUscActivity.class, click).setup();
        // After handling, the activity's intent has no data left, so the link is not handled a
        // second time.
        assertNull(linked.get().getIntent().getData());
        // The qliksense scheme is reported as openMagicLink, while qliksenselink is reported as
        // openDeepLink.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qliksense://login?t=1")));
        assertNull(activity.getIntent().getData());
        // A click with no data reports deeplinkIsSet false.
        app.newIntent(new Intent().putExtra("source", "FirebaseService"));
        List<String> calls = QtNativeLibrary.CALLS;
        // Slashes in the URL appear escaped as \/ in the JSON sent to Qt.
        int deepLink = calls.indexOf(message("{\"name\":\"openDeepLink\",\"data\":{\"url\":\"qliksenselink:\\/\\/app\\/1\"}}"));
        // The click report comes right after its deep link.
        assertEquals(message("{\"name\":\"systemNotificationClicked\",\"data\":{\"deeplinkIsSet\":true}}"), calls.get(deepLink + 1));
        assertEquals(List.of(message("{\"name\":\"openMagicLink\",\"data\":{\"url\":\"qliksense:\\/\\/login?t=1\"}}"),
                message("{\"name\":\"systemNotificationClicked\",\"data\":{\"deeplinkIsSet\":false}}")), callsSince(calls.size() - 2));
        // This click's own calls are left out by taking the size after it.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qliksenselink://app/2")).putExtra("source", "FirebaseService"));
        int clicked = calls.size();
        linked.pause().stop().restart().resume();
        app.pause().stop().restart().resume();
        // Restarting and resuming either activity must not replay an already handled click.
        assertFalse(callsSince(clicked).toString().contains("systemNotificationClicked"));
    }

    @Test
    public void backKeyAndCriticalMemoryReachQt() {
        int start = QtNativeLibrary.CALLS.size();
        // The back key is consumed, returning true, and reported to Qt.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // Only the critical trim level sends memoryWarning; RUNNING_LOW adds nothing, so two
        // actions give exactly two calls.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(List.of(message("{\"name\":\"androidBackButtonPressed\"}"), message("{\"name\":\"memoryWarning\"}")),
                callsSince(start));
    }

    @Test
    public void alertButtonsAndDismissalReachQt() {
        // The arguments are title, text, cancel label, two button labels, the id reported to Qt,
        // and the id that dismissAlert matches.
        activity.showAlert("Title", "Text", "Cancel", "One", "Two", "d1", "o1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The second button label goes on the positive button, which leaves the first label on the
        // neutral button.
        assertEquals("Two", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        int start = QtNativeLibrary.CALLS.size();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The dismissal is posted to the main looper, so it is reported only after the looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button reports buttonIndex 1 and the dismissal follows it, both with
        // dialogId "d1".
        assertEquals(List.of(message("{\"name\":\"alertDialogButtonClicked\",\"data\":{\"buttonIndex\":1,\"dialogId\":\"d1\"}}"),
                message("{\"name\":\"alertDialogDismissed\",\"data\":{\"dialogId\":\"d1\"}}")), callsSince(start));

        activity.showAlert("Title", "Text", "", "Ok", "", "d2", "o2");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // An empty cancel label hides the negative button instead of showing it blank.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        activity.dismissAlert("o1");
        // "o1" belongs to the closed first dialog, so the open one stays.
        assertTrue(dialog.isShowing());
        activity.dismissAlert("o2");
        assertFalse(dialog.isShowing());
        activity.showAlert("Title", "Text", "Cancel", "", "", "d3", "o3");
        // An empty id still closes the open dialog and reports its dialogId.
        activity.dismissAlert("");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertQt(message("{\"name\":\"alertDialogDismissed\",\"data\":{\"dialogId\":\"d3\"}}"));
    }

    @Test
    public void emailGoesToAMailApp() throws Exception {
        // With no mail app installed, email is reported as unavailable.
        assertFalse(activity.canSendEmail());
        install("mail", filter(Intent.ACTION_SENDTO, "mailto"));
        // One app takes mailto SENDTO and another takes text/html SEND; with both installed,
        // canSendEmail turns true.
        install("share", IntentFilter.create(Intent.ACTION_SEND, "text/html"));
        assertTrue(activity.canSendEmail());
        file("sharable/logs/app.log");
        // The arguments are subject, HTML body, attachment path under the files directory, and
        // chooser title.
        activity.sendEmail("Logs", "<b>See</b> attached", "sharable/logs/app.log", "Send logs");
        Intent send = chosen();
        assertEquals("Logs", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The HTML body reaches the mail app as plain text: "<b>See</b> attached" becomes "See
        // attached".
        assertEquals("See attached", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        // The attachment is shared as a FileProvider content URI whose path mirrors the path under
        // the files directory.
        assertEquals(Uri.parse("content://com.caltenor.qliksense.mobile.fileprovider/sharable/logs/app.log"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The two-argument form opens a mailto address directly as the chooser's data.
        activity.sendEmail("mailto:ann@example.com", "Mail");
        assertEquals("mailto:ann@example.com", chosen().getDataString());
    }

    @Test
    public void resourcesOpenInOtherAppsOrFail() throws Exception {
        int start = QtNativeLibrary.CALLS.size();
        activity.openResourceInExternalApp("https://qlik.example.com", "Open");
        activity.openResourceInExternalApp("sharable/resources/missing.pdf", "Open");
        activity.openResourceInExternalApp("other/report.pdf", "Open");
        String noHandler = message("{\"name\":\"openExternalResourceFailed\",\"data\":{\"reason\":\"NoHandler\"}}");
        // With nothing installed, the https URL and the path outside "sharable" give NoHandler,
        // while the missing sharable file gives FailedToOpen.
        assertEquals(List.of(noHandler, message("{\"name\":\"openExternalResourceFailed\",\"data\":{\"reason\":\"FailedToOpen\"}}"),
                noHandler), callsSince(start));

        // Viewers for content, https and tel:DIAL let each kind of resource below resolve.
        install("viewer", filter(Intent.ACTION_VIEW, "content"));
        install("browser", filter(Intent.ACTION_VIEW, "https"));
        install("dialer", filter(Intent.ACTION_DIAL, "tel"));
        file("sharable/resources/report.pdf");
        activity.openResourceInExternalApp("sharable/resources/report.pdf", "Open");
        Intent view = chosen();
        // A sharable file opens as a FileProvider content URI.
        assertEquals("content://com.caltenor.qliksense.mobile.fileprovider/sharable/resources/report.pdf", view.getDataString());
        // The viewer is granted read access to that URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.openResourceInExternalApp("https://qlik.example.com", "Open");
        assertEquals(Intent.ACTION_VIEW, chosen().getAction());
        activity.openResourceInExternalApp("tel:123", "Call");
        // A tel URI opens as DIAL, not as VIEW.
        assertEquals(Intent.ACTION_DIAL, chosen().getAction());
    }

    @Test
    public void sharableFilesGoAtCreateResumeAndDestroy() throws Exception {
        File log = file("sharable/logs/app.log");
        File resource = file("sharable/resources/report.pdf");
        File nested = file("sharable/resources/sub/kept.pdf");
        // Resume deletes top-level files under sharable/resources, but keeps logs and files in
        // subfolders.
        app.pause().resume();
        assertFalse(resource.exists());
        assertTrue(log.exists() && nested.exists());
        file("sharable/resources/report.pdf");
        // Destroy also deletes logs.
        app.pause().stop().destroy();
        assertFalse(log.exists() || resource.exists());
        file("sharable/logs/app.log");
        file("sharable/resources/report.pdf");
        // A new start clears both again, and the nested file survives all three.
        Host.launch();
        assertFalse(log.exists() || resource.exists());
        assertTrue(nested.exists());
    }

    @Test
    public void mdmDataComesFromAppRestrictions() {
        // Android gives an empty bundle where no restrictions are set.
        Bundle restrictions = new Bundle();
        // Restrictions are read through the RestrictionsManager shadow.
        ShadowRestrictionsManager manager = shadowOf((RestrictionsManager) activity.getSystemService(Context.RESTRICTIONS_SERVICE));
        manager.setApplicationRestrictions(restrictions);
        // With an empty bundle the result is an empty string.
        assertEquals("", activity.readMdmData());
        restrictions.putString("mdm", "{\"hub\":\"qs\"}");
        // The bundle is set again after putString, so the manager returns the updated values.
        manager.setApplicationRestrictions(restrictions);
        assertEquals("{\"hub\":\"qs\"}", activity.readMdmData());
    }

    @Test
    public void activityResultsReachTheirOwners() throws Exception {
        List<Uri[]> chosenFiles = new ArrayList<>();
        // uploadMessage takes the chosen URIs as an array; the list records each time it is
        // called.
        activity.uploadMessage = chosenFiles::add;
        Intent picked = new Intent().setData(Uri.parse("content://files/1"));
        shadowOf(activity).callOnActivityResult(MainUscActivity.REQUEST_SELECT_FILE, Activity.RESULT_OK, picked);
        shadowOf(activity).callOnActivityResult(MainUscActivity.REQUEST_SELECT_FILE, Activity.RESULT_OK, picked);
        // Of the two results, only the first reaches the callback.
        assertEquals(1, chosenFiles.size());
        assertEquals(Uri.parse("content://files/1"), chosenFiles.get(0)[0]);

        // Starts a sign-in so that the cancelled ADAL result below has one to end.
        OAuthManagerImpl.acquireAccessToken("client", "tenant", "https://qs", "ann@example.com", true);
        shadowOf(activity).callOnActivityResult(AuthenticationContext.SIGN_IN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        // A cancelled sign-in is reported to Qt as an invalid token with the flag true.
        assertTrue(SignInTest.lastQtCall().startsWith("invalidTokenNativeToQt true"));

        List<Boolean> answers = new ArrayList<>();
        // The callback takes origin, allow and retain, and only allow is recorded.
        activity.mGeolocationCallback = (origin, allow, retain) -> answers.add(allow);
        activity.mGeolocationOrigin = "https://qs";
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        activity.onRequestPermissionsResult(1, location, granted);
        activity.onRequestPermissionsResult(1, location, granted);
        // Two grants for request code 1 give a single answer.
        assertEquals(List.of(true), answers);

        ShadowApplication application = shadowOf((Application) RuntimeEnvironment.getApplication());
        // With these three granted, a new launch asks for the other four in one request.
        application.grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        ShadowActivity.PermissionsRequest request = shadowOf(Host.launch().get()).getLastRequestedPermission();
        // Start-up permission requests use request code 100.
        assertEquals(100, request.requestCode);
        assertEquals(List.of(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS),
                Arrays.asList(request.requestedPermissions));
        // Once every permission in the activity's list is granted, a new launch requests none.
        application.grantPermissions(activity.permissions);
        assertNull(shadowOf(Host.launch().get()).getLastRequestedPermission());
    }
}
