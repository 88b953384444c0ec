/*
 * Bridges an Android activity hosting a Qt app with the native side, mostly by turning platform
 * events into small JSON messages. Network changes, deep links, notification taps, back presses,
 * memory warnings, alert dialog clicks and token updates are each wrapped in a QtMessage and
 * handed to the native broadcastFromAndroidNativeToQt method. Native code in turn calls public
 * methods here to show alerts, send email, open external resources, read managed configuration and
 * store a key. Creation loads the native library before anything is sent, registers network and
 * broadcast listeners that destruction removes, and marks JNI as ready last. Shared files under
 * the app's files directory are emptied on create, resume and destroy.
 */
package com.caltenor.qliksense.mobile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.QtActivity;

public class MainUscActivity extends QtActivity implements ComponentCallbacks2
{
    /**
     * Log tag string; the methods below log under their own literal tags instead.
     */
    static private String TAG = "com.caltenor.qliksense.mobile.MainUscActivity";
    /**
     * Custom broadcast action that the receiver registered in onMAMCreate listens for.
     */
    static private String CUSTOM_USC_ACTION = "com.caltenor.qliksense.mobile.CUSTOM_USC_ACTION";

    /**
     * Process-wide flag set to true at the end of onMAMCreate, once the native library is loaded
     * and listeners are registered.
     */
    static private boolean JNI_READY = false;
    /**
     * Activity request code whose result is routed to uploadMessage; any other request code goes
     * to OAuthManagerImpl.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    private final static int FILECHOOSER_RESULTCODE=1;
    /**
     * Pending file chooser callback; it is answered once in onMAMActivityResult and then cleared
     * so a second result cannot reach it.
     */
    public ValueCallback<Uri[]> uploadMessage;

    private RestrictionsManager restrictionsManager;

    /**
     * The most recently shown alert, kept so dismissAlert can close it.
     */
    private AlertDialog mDialog = null;
    /**
     * Caller-supplied tag of the shown alert; set in showAlert and cleared when that dialog is
     * dismissed.
     */
    private String mDialogOpaqueId = null;

    /**
     * Checked one by one in checkPermissions; only the ones not yet granted are requested, under
     * request code 100.
     */
    String[] permissions = new String[]{
        Manifest.permission.INTERNET,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.GET_ACCOUNTS
    };

    /**
     * Native methods; they can only be called after System.loadLibrary in onMAMCreate has loaded
     * the library.
     */
    public native void setAssetManager(AssetManager assetManager);
    private native void broadcastFromAndroidNativeToQt(String message);

    private ConnectivityManager connectivityManager;
    private BroadcastReceiver mUscBroadcastReceiver = null;

    private static final String QSM_SHARED_PREFERENCE = "QlikSenseMobile";

    /**
     * A pending WebView geolocation prompt, held until the permission answer for request code 1
     * arrives.
     */
    public GeolocationPermissions.Callback mGeolocationCallback = null;
    public String mGeolocationOrigin = null;

    /**
     * Maps the active network to "WiFi", "Cell" or "NoConnection". Wi-Fi is tested before
     * cellular, so a network with both transports reports "WiFi". A VPN reports by metering
     * instead, for example a VPN over a metered link gives "Cell" and over an unmetered one gives
     * "WiFi". Any other transport, such as Ethernet, falls through to "NoConnection".
     */
    public String getConnectionType() {
        String networkType = "NoConnection";
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected())
            return networkType;
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null)
            return networkType;
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        if (capabilities == null)
            return networkType;
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            return "WiFi";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
            return "Cell";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            if (connectivityManager.isActiveNetworkMetered())
                return "Cell";
            else
                return "WiFi";
        }
        return networkType;
    }

    /**
     * Returns true only when every listed permission is already granted; otherwise it starts a
     * request for just the missing ones and returns false before the user has answered.
     */
    private boolean checkPermissions() {
        List<String> listPermissionNeeded = new ArrayList<String>();
        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(permission);
            }
        }
        if(!listPermissionNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionNeeded.toArray(new String[listPermissionNeeded.size()]), 100);
            return false;
        }
        return true;
    }
    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onMAMActivityResult(requestCode, resultCode, intent);
        // File chooser results are handled here; every other result code is passed on to the OAuth
        // flow.
        if(requestCode == MainUscActivity.REQUEST_SELECT_FILE) {
            if (uploadMessage == null)
                return;
            // parseResult turns the result code and intent into the selected URIs, or null if the
            // user cancelled.
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            uploadMessage = null;
        }
        else {
            OAuthManagerImpl.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Builds one message for the native side: a name plus optional key/value data, serialized as
     * JSON by broadcast.
     */
    private class QtMessage
    {
        private String mMessageName;
        private JSONObject mDataJsonObject;
        /**
         * Once any addData call fails, the flag stays set and broadcast sends the failure text
         * instead of the JSON.
         */
        private boolean mAddDataFailed;
        private String mAddDataFailedException;

        public QtMessage(String messageName)
        {
            mMessageName = messageName;
            mDataJsonObject = new JSONObject();
            mAddDataFailed = false;
        }

        public void addData(String field, String value)
        {
            try {
                mDataJsonObject.put(field, value);
            } catch(JSONException e) {
                mAddDataFailed = true;
                mAddDataFailedException = e.toString();
            }
        }

        public void addData(String field, int value)
        {
            try {
                mDataJsonObject.put(field, value);
            } catch(JSONException e) {
                mAddDataFailed = true;
                mAddDataFailedException = e.toString();
            }
        }

        public void addData(String field, boolean value)
        {
            try {
                mDataJsonObject.put(field, value);
            } catch(JSONException e) {
                mAddDataFailed = true;
                mAddDataFailedException = e.toString();
            }
        }

        /**
         * For a message "proxySettings" with host and port 8080 the string sent is
         * {"name":"proxySettings","data":{"host":...,"port":8080}}. With no data added, the "data"
         * key is left out, giving just {"name":"connectivityChanged"}.
         */
        public void broadcast()
        {
            String messageString = "";
            if (mAddDataFailed) {
                messageString = mAddDataFailedException;
            }
            else {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", mMessageName);
                    if (mDataJsonObject.length() != 0)
                        jsonObject.put("data", mDataJsonObject);

                    messageString = jsonObject.toString();
                } catch (JSONException e) {
                    messageString = e.toString();
                }
            }
            broadcastFromAndroidNativeToQt(messageString);
        }
    }

    /**
     * Registered for the default network in onMAMCreate and unregistered in onMAMDestroy; each
     * callback ends with a "connectivityChanged" message so the native side can re-query
     * getConnectionType.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback()
    {
        @Override
        public void onAvailable(Network network)
        {
            super.onAvailable(network);
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
            ProxyInfo proxyInfo = linkProperties.getHttpProxy();
            // The proxy message is sent before "connectivityChanged", so the native side has proxy
            // settings in hand when it reacts to the change.
            if (proxyInfo != null) {
                Log.e("Usc", "Proxy detected.");
                QtMessage qtMessage = new QtMessage("proxySettings");
                qtMessage.addData("host", proxyInfo.getHost());
                qtMessage.addData("port", proxyInfo.getPort());
                qtMessage.broadcast();
            }
            QtMessage qtMessage = new QtMessage("connectivityChanged");
            qtMessage.broadcast();
        }

        @Override
        public void onLost(Network network)
        {
            super.onLost(network);
            QtMessage qtMessage = new QtMessage("connectivityChanged");
            qtMessage.broadcast();
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
        {
            super.onCapabilitiesChanged(network, networkCapabilities);
            Log.d("Usc", "onCapabilitiesChanged " + networkCapabilities.toString());
            QtMessage qtMessage = new QtMessage("connectivityChanged");
            qtMessage.broadcast();
        }
    };

    /**
     * Handles the two broadcast actions below; the custom action only logs its "data" extra and
     * sends nothing to the native side.
     */
    private class UscBroadcastReceiver extends MAMBroadcastReceiver {

        @Override
        public void onMAMReceive(Context context, Intent intent) {
            Log.e("UnifiedSenseClient", "MainUscActivity: onReceive: " + intent.getAction());
            if( intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                QtMessage qtMessage = new QtMessage("connectivityChanged");
                qtMessage.broadcast();
            }
            else if ( intent.getAction().equals(CUSTOM_USC_ACTION) ) {
                Log.e("UnifiedSenseClient", "MainUscActivity: received " + intent.getStringExtra("data") );
            }
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onMAMCreate so that it applies when the activity's window
        // is created.
        setTheme(R.style.AppTheme);
        System.setProperty("wrap.com.qlik.qliksense.mobile", "LD_PRELOAD=/data/data/com.caltenor.qliksense.mobile/files/home/libandroidthreadwrapper.so");
        super.onMAMCreate(savedInstanceState);
        // The result is not waited on; setup continues whether or not the permissions are granted
        // yet.
        checkPermissions();
        Log.e("UnifiedSenseClient", "MainUscActivity::onCreate");
        Log.e("UnifiedSenseClient", getApplicationInfo().nativeLibraryDir );

        // Must come before setAssetManager and before any QtMessage is broadcast, since both call
        // into this native library.
        System.loadLibrary("UnifiedSenseClient");
        setAssetManager(getAssets());

        mUscBroadcastReceiver = new UscBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CUSTOM_USC_ACTION);
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
        registerReceiver(mUscBroadcastReceiver, intentFilter);

        OAuthManagerImpl.init(this);

        IntuneProvider.init(getApplicationContext());

        // Clears files left shared from an earlier run before anything new is written there.
        deleteSharableLogs();
        deleteSharableResources();
        checkForUnusedFirebaseToken();

        // Set last so JNI_READY only reads true after every listener and helper above is in place.
        setJniReady(true);
    }

    /**
     * Forwards a token saved in shared preferences to the native side once, then overwrites it
     * with "" so the next start does not send it again. An empty or missing entry means there is
     * nothing to forward.
     */
    private void checkForUnusedFirebaseToken()
    {
        SharedPreferences sharedPrefs = getSharedPreferences(QSM_SHARED_PREFERENCE, MODE_PRIVATE);
        String firebaseToken = sharedPrefs.getString("firebaseToken", "");
        if (firebaseToken == null || firebaseToken.equals(""))
            return;
        //We have a token in SharedPreferences so it should be sent to the native side.
        QtMessage qtMessage = new QtMessage("firebaseTokenUpdated");
        qtMessage.addData("updatedToken", firebaseToken);
        qtMessage.broadcast();

        //Remove the saved token from SharedPreferences.
        SharedPreferences.Editor editor = getSharedPreferences(QSM_SHARED_PREFERENCE, MODE_PRIVATE).edit();
        editor.putString("firebaseToken", "");
        editor.apply();
    }

    /**
     * Asks Firebase for the current instance token and forwards it in a "firebaseTokenUpdated"
     * message. The listener is tied to this activity, and on failure no listener runs, so nothing
     * is sent.
     */
    public void retrieveFirebaseToken()
    {
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    Log.d("UnifiedSenseClient", "retrieveFirebaseToken onSuccess");
                    String newToken = instanceIdResult.getToken();

                    //Broadcast the token to the native side.
                    QtMessage qtMessage = new QtMessage("firebaseTokenUpdated");
                    qtMessage.addData("updatedToken", newToken);
                    qtMessage.broadcast();
                }
            });
    }

    /**
     * Handles an intent delivered to the running activity, with the same link and notification
     * handling as onStart.
     */
    @Override
    public void onMAMNewIntent(Intent intent){
        super.onMAMNewIntent(intent);
        // An intent without a "source" extra is treated as "external", so only intents marked
        // "FirebaseService" produce a notification-click message.
        String source = (intent.getStringExtra("source") == null) ? "external" : intent.getStringExtra("source");
        boolean deeplinkIsSet = false;
        String action = intent.getAction();
        if(action != null && action.equals(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            if (uri != null) {
                String uriString = uri.toString();
                if(uriString.startsWith("qliksense://") || uriString.startsWith("qliksenselink://")){
                    deeplinkIsSet = uriString.startsWith("qliksenselink://");
                    QtMessage qtMagicLinkMessage = new QtMessage(deeplinkIsSet ? "openDeepLink" : "openMagicLink");
                    qtMagicLinkMessage.addData("url", uriString);
                    qtMagicLinkMessage.broadcast();
                    intent.setData(null);
                    setIntent(intent);
                }
            }
        }
        if(source.equals("FirebaseService")){
            QtMessage qtMessage = new QtMessage("systemNotificationClicked");
            // Tells the native side whether this tap also carried a link it just received, so it
            // can choose not to open its own default view.
            qtMessage.addData("deeplinkIsSet", deeplinkIsSet);
            qtMessage.broadcast();
            // A stored intent drops the handled click as well.
            intent.removeExtra("source");
        }
    }

    @Override
    public void onMAMDestroy()
    {
        // Shared files are deleted before the listeners are removed and before super tears down
        // the activity.
        deleteSharableLogs();
        deleteSharableResources();

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        connectivityManager.unregisterNetworkCallback(networkCallback);

        unregisterReceiver(mUscBroadcastReceiver);

        super.onMAMDestroy();

        // The anonymous class reports the method that encloses it; when that name is not
        // "onDestroy", Qt's activity delegate is told about the destruction directly.
        if(
            !new Object(){}.getClass().getEnclosingMethod()
            .getName().equals("onDestroy")
            ){
            QtNative.activityDelegate().onDestroy();
        }
    }

    @Override
    public void onMAMResume()
    {
        super.onMAMResume();
        Log.e("UnifiedSenseClient", "MainUscActivity::onResume");

        // Same enclosing-method test as in onMAMDestroy, here forwarding the resume to Qt's
        // activity delegate.
        if(
            !new Object(){}.getClass().getEnclosingMethod()
            .getName().equals("onResume")
            ){
            QtNative.activityDelegate().onResume();
        }
        // Files shared out to other apps are removed once the user is back in this activity.
        deleteSharableResources();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.e("UnifiedSenseClient", "MainUscActivity::onStart");
        // Fetched here, so readMdmData returns "" if it is called before the first onStart.
        restrictionsManager = (RestrictionsManager)getSystemService(Context.RESTRICTIONS_SERVICE);

        Intent intent = getIntent();
        Log.e("UnifiedSenseClient", "MainUscActivity::onStart intent: " + intent.toString());

        // Repeats the onMAMNewIntent handling for the intent that started the activity. A link or
        // click already handled there was cleared from the stored intent, so it is not sent twice.
        if (intent != null) {
            String source = (intent.getStringExtra("source") == null) ? "external" : intent.getStringExtra("source");
            boolean deeplinkIsSet = false;
            String action = intent.getAction();
            if(action != null && action.equals(Intent.ACTION_VIEW)) {
                Uri uri = getIntent().getData();
                if (uri != null) {
                    String uriString = uri.toString();
                    if(uriString.startsWith("qliksense://") || uriString.startsWith("qliksenselink://")){
                        deeplinkIsSet = uriString.startsWith("qliksenselink://");
                        QtMessage qtMagicLinkMessage = new QtMessage(deeplinkIsSet ? "openDeepLink" : "openMagicLink");
                        qtMagicLinkMessage.addData("url", uriString);
                        qtMagicLinkMessage.broadcast();

                        //Clear the handled link from the intent.
                        intent.setData(null);
                        setIntent(intent);
                    }
                }
            }

            if(source.equals("FirebaseService")){
                    QtMessage qtMessage = new QtMessage("systemNotificationClicked");
                    qtMessage.addData("deeplinkIsSet", deeplinkIsSet);
                    qtMessage.broadcast();

                    //Clear the handled click from the intent.
                    intent.removeExtra("source");
            }

        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        Log.e("UnifiedSenseClient", "MainUscActivity::onKeyUp: " + keyCode);
        // Back is consumed here and reported to Qt instead of reaching the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            QtMessage qtMessage = new QtMessage("androidBackButtonPressed");
            qtMessage.broadcast();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Only the running-critical level produces a "memoryWarning" message; every other trim level
     * is ignored.
     */
    @Override
    public void onTrimMemory(int level)
    {
        if(level == TRIM_MEMORY_RUNNING_CRITICAL) { //The system is running critically low on memory while the app is running.
            QtMessage qtMessage = new QtMessage("memoryWarning");
            qtMessage.broadcast();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request code 1 is the geolocation prompt; the startup request from checkPermissions uses
        // 100 and goes straight to super.
        if(requestCode == 1) {
            if (mGeolocationCallback != null && mGeolocationOrigin != null) {
                // Invoke the geolocation permission result callback.
                boolean isLocationAllowed = grantResults.length == 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED;
                mGeolocationCallback.invoke(mGeolocationOrigin, isLocationAllowed, isLocationAllowed);
            }
            else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            // Cleared in both branches so a stale callback is never answered by a later request.
            mGeolocationOrigin = null;
            mGeolocationCallback = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    public static boolean isJniReady() {
        return JNI_READY;
    }

    public static void setJniReady(boolean in_isJniReady) {
        JNI_READY = in_isJniReady;
    }

    /**
     * Reports a button press with the index fixed when the listener was made (0 cancel, 1 first
     * button, 2 second button); the platform's which value is ignored.
     */
    class AlertDialogClickListener implements DialogInterface.OnClickListener
    {
        private int mButtonIndex;
        String mDialogId;

        public AlertDialogClickListener(int buttonIndex, String dialogId)
        {
            mButtonIndex = buttonIndex;
            mDialogId = dialogId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            QtMessage qtMessage = new QtMessage("alertDialogButtonClicked");
            qtMessage.addData("buttonIndex", mButtonIndex);
            qtMessage.addData("dialogId", mDialogId);
            qtMessage.broadcast();
        }
    }

    /**
     * Shows a non-cancelable alert, so only its buttons or dismissAlert can close it. With both
     * button texts, the first becomes the neutral button (index 1) and the second the positive one
     * (index 2). With only button1Text it becomes the positive button, still index 1. An empty or
     * null cancel text means no negative button, and button2Text alone is never shown.
     */
    public void showAlert(String title, String message, String cancelButtonText, String button1Text, String button2Text, final String dialogId, String opaqueId)
    {
        AlertDialog.Builder builder = new MAMAlertDialogBuilder(this);
        mDialogOpaqueId = opaqueId;
        builder.setTitle(title).setMessage(message);
        builder.setCancelable(false);

        // Every close sends "alertDialogDismissed", including after a button click, since the
        // dialog closes itself after the click is reported.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                QtMessage qtMessage = new QtMessage("alertDialogDismissed");
                qtMessage.addData("dialogId", dialogId);
                qtMessage.broadcast();
                mDialogOpaqueId = null;
            }
        });

        if(cancelButtonText != null && !cancelButtonText.isEmpty()) {
            builder.setNegativeButton(cancelButtonText, new AlertDialogClickListener(0, dialogId));
        }
        if(button1Text != null && !button1Text.isEmpty())
        {
            if(button2Text != null && !button2Text.isEmpty())
            {
                builder.setNeutralButton(button1Text, new AlertDialogClickListener(1, dialogId));
                builder.setPositiveButton(button2Text, new AlertDialogClickListener(2, dialogId));
            }
            else {
                builder.setPositiveButton(button1Text, new AlertDialogClickListener(1, dialogId));
            }
        }

        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * An empty opaqueId closes whatever alert is showing. Otherwise the id must match the one
     * given to showAlert, and once the dialog is dismissed mDialogOpaqueId is null, so later calls
     * with that id close nothing.
     */
    public void dismissAlert(String opaqueId)
    {
        if(mDialog != null) {
            if(opaqueId.isEmpty() || opaqueId.equals(mDialogOpaqueId)) {
                mDialog.dismiss();
            }
        }
    }

    /**
     * True when at least one installed app handles a bare mailto: send intent.
     */
    public boolean canSendEmail()
    {
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        return intent.resolveActivity(MainUscActivity.this.getPackageManager()) != null;
    }

    /**
     * Attaches a file from the app's files directory through the package's FileProvider and grants
     * the receiver read access to it. The message text is parsed as HTML first. If no app can
     * handle the send, nothing happens and nothing is reported back.
     */
    public void sendEmail(String subject, String message, String filename, String chooserTitle)
    {
        File filesDir = this.getFilesDir();
        File file = new File(filesDir, filename);
        Uri fileUri = FileProvider.getUriForFile(MainUscActivity.this, MainUscActivity.this.getPackageName() + ".fileprovider", file);

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        final Intent chooser = Intent.createChooser(intent, chooserTitle);
        if (intent.resolveActivity(MainUscActivity.this.getPackageManager()) != null) {
            MainUscActivity.this.startActivity(chooser);
        }
    }

    /**
     * mailto is a full mailto: URI, with any recipient and query parameters already in it.
     */
    public void sendEmail(String mailto, String chooserTitle)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(mailto));
        Intent chooser = Intent.createChooser(intent, chooserTitle);
        if (intent.resolveActivity(MainUscActivity.this.getPackageManager()) != null) {
            MainUscActivity.this.startActivity(chooser);
        }
    }

    /**
     * Opens a shared file or a link in another app. "FailedToOpen" is reported when no URI could
     * be made, for example a missing sharable file; "NoHandler" is reported when no installed app
     * accepts the intent.
     */
    public void openResourceInExternalApp(String resource, String chooserTitle)
    {
        Uri uri = createResourceUri(resource);
        if (uri != null) {
            Intent intent = new Intent();
            String scheme = uri.getScheme();
            // Content URIs get a read grant for the receiving app. Schemes not listed here, or no
            // scheme, leave the intent without an action.
            if ("content".equals(scheme)) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            else if ("http".equals(scheme) || "https".equals(scheme) || "sms".equals(scheme)) {
                intent.setAction(Intent.ACTION_VIEW);
            }
            else if ("tel".equals(scheme)) {
                intent.setAction(Intent.ACTION_DIAL);
            }
            else if ("mailto".equals(scheme)) {
                intent.setAction(Intent.ACTION_SENDTO);
            }
            intent.setData(uri);
            Intent chooser = Intent.createChooser(intent, chooserTitle);
            if (intent.resolveActivity(MainUscActivity.this.getPackageManager()) != null) {
                MainUscActivity.this.startActivity(chooser);
            }
            else {
                QtMessage qtMessage = new QtMessage("openExternalResourceFailed");
                qtMessage.addData("reason", "NoHandler");
                qtMessage.broadcast();
            }
        }
        else {
            QtMessage qtMessage = new QtMessage("openExternalResourceFailed");
            qtMessage.addData("reason", "FailedToOpen");
            qtMessage.broadcast();
        }
    }

    /**
     * Paths under "sharable/resources/" resolve against the files directory, so
     * "sharable/resources/report.pdf" becomes a content URI for that file, or null if it does not
     * exist. Any other string is parsed as a URI as it stands.
     */
    Uri createResourceUri(String resource)
    {
        Uri uri = null;
        if (resource.startsWith("sharable/resources/")) {
            // This resource is in internal storage and it has to be converted to a content uri, so other apps can read it.
            File filesDir = this.getFilesDir();
            File file = new File(filesDir, resource);
            if (file.exists()) {
                uri = FileProvider.getUriForFile(MainUscActivity.this, MainUscActivity.this.getPackageName() + ".fileprovider", file);
            }
        }
        else {
            try  {
                uri = Uri.parse(resource);
            }
            catch (NullPointerException npe) {

            }
        }
        return uri;
    }

    void deleteSharableLogs()
    {
        deleteFilesInFolder("sharable/logs");
    }

    void deleteSharableResources()
    {
        deleteFilesInFolder("sharable/resources");
    }

    /**
     * Deletes only the plain files directly inside the folder; subfolders and their contents are
     * kept. listFiles returns null when the folder does not exist, which ends the call quietly.
     */
    void deleteFilesInFolder(String folder)
    {
        File filesDir = this.getFilesDir();
        File folderToEmpty = new File(filesDir, folder);
        File[] files = folderToEmpty.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                try {
                    files[i].delete();
                } catch (SecurityException e) {
                    Log.e(
                        "UnifiedSenseClient",
                        "MainUscActivity::deleteFilesInFolder exception: " + e
                    );
                }
            }
        }
    }

    /**
     * Returns the "mdm" string from the app's managed configuration, or "" when that key is absent
     * or onStart has not run yet.
     */
    public String readMdmData() {
        String mdmData = "";
        if (restrictionsManager != null) {
            Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
            if(appRestrictions.containsKey("mdm")) {
                mdmData = appRestrictions.getString("mdm");
            }
        }

        return mdmData;
    }

    /**
     * Splits the key's UTF-8 bytes at byte 196 and stores the two parts under "PART1" and "PART2"
     * plus the NUID. For a 300-byte key, bytes 0 to 195 go into the first part and bytes 196 to
     * 299 into the second. If the storage did not initialize, nothing is stored and only an error
     * is logged.
     */
    public void persistDecryptionKey(String nuid, String key) {
        Log.d("UnifiedSenseClient", "MainUscActivity::persistDecryptionKey persisting decryption key for NUID: " + nuid);
        DecryptionKeyStorage decryptionKeyStorage = new DecryptionKeyStorage(getApplicationContext());
        if(decryptionKeyStorage.isInitialized()) {
            int part1Length = 196;
            byte[] keyData = key.getBytes(StandardCharsets.UTF_8);
            final int keyLength = keyData.length;
            byte[] keyPart1 = Arrays.copyOfRange(keyData, 0, part1Length);
            byte[] keyPart2 = Arrays.copyOfRange(keyData, part1Length, keyLength);
            decryptionKeyStorage.setData("PART1" + nuid, keyPart1);
            decryptionKeyStorage.setData("PART2" + nuid, keyPart2);
        } else {
            Log.e("UnifiedSenseClient", "MainUscActivity::persistDecryptionKey unable to initialize DecryptionKeyStorage");
        }
    }
}
