/*
 * Receives Firebase Cloud Messaging data messages and token updates. For a message,
 * onMessageReceived validates the payload with NotificationData and loads the notifier's RSA
 * public key through getDecryptionKey. decryptSecureData then unwraps the AES key and IV and
 * decrypts the payload, NotificationSecureData parses the result, and the notification is posted
 * through sendNotificationN or sendNotificationO depending on the Android version. Any failure on
 * that path posts a generic placeholder notification instead. onNewToken waits for the native Qt
 * side, then either hands it the token as a JSON message through the native broadcast method or
 * saves the token in shared preferences.
 */
package com.caltenor.qliksense.mobile;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.microsoft.intune.mam.client.app.MAMNotificationManagement;
import com.microsoft.intune.mam.client.app.MAMPendingIntent;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseService";

    private static final String QSM_SHARED_PREFERENCE = "QlikSenseMobile";

    /**
     * Channel name, description and id, used only by sendNotificationO on Android 8.0 and later.
     */
    CharSequence notificationChannelName = "QlikSense";
    String description = "QlikSense Notification Channel";
    String CHANNEL_ID = "QlikSense";


    /**
     * Holds the outer fields of a push payload. It is invalid when notifier, id or secure_message
     * is missing, or when a non-empty secure_message lacks an integer secure_format or a string
     * secure_data or secure_key. An empty secure_message stays valid with secure_format 0, which
     * onMessageReceived then rejects.
     */
    private class NotificationData {
        private int mSecureFormat;
        private String mSecureKey = "";
        private String mSecureData = "";
        private boolean mIsValid = true;
        private String mNotifier = "";
        private String mId = "";


        public NotificationData(Map<String, String> data){
            //notifier code validation
            if (data.get("notifier") != null ) {
                mNotifier = data.get("notifier");
            } else {
                Log.e(TAG,"notifier does not exist in the notification data");
                mIsValid = false;
            }
            //id validation
            if (data.get("id") != null ) {
                mId = data.get("id");
            } else {
                Log.e(TAG,"id does not exist in the notification data");
                mIsValid = false;
            }

            //secure data validation
            if (data.get("secure_message") != null ) {
                String secureMessage = data.get("secure_message");
                if (secureMessage != null) {
                    if (!secureMessage.isEmpty()) {
                        try {
                            JSONObject jsonObject = new JSONObject(secureMessage);
                            mSecureFormat = jsonObject.getInt("secure_format");
                            mSecureData = jsonObject.getString("secure_data");
                            mSecureKey = jsonObject.getString("secure_key");
                        } catch (JSONException ex) {
                            Log.d(TAG, ex.toString());
                            mIsValid = false;
                        }
                    }
                }

            } else {
                Log.e(TAG,"secure_message does not exist in the notification data");
                mIsValid = false;
            }
        }

        public int getSecureFormat() {
            return mSecureFormat;
        }

        public String getSecureKey() {
            return mSecureKey;
        }

        public String getSecureData() {
            return mSecureData;
        }
        public boolean isValid() { return mIsValid; }

        public String getNotifier() {
            return mNotifier;
        }
        public String getId() {
            return mId;
        }

    }
    /**
     * Parses the decrypted payload JSON. title and message are required, while embeddedUrl is
     * optional and stays "" when absent. An empty input, which decryptSecureData returns on
     * failure, makes the JSON parse throw and the object invalid.
     */
    private class NotificationSecureData {
        private String mTitle= "";
        private String mMessage= "";
        private String mEmbeddedUrl= "";
        private boolean mIsValid = true;
        /**
         * Placeholder that the parsed object replaces; the field getters only read it after
         * parsing succeeded.
         */
        JSONObject jsonObject = new JSONObject();

        public NotificationSecureData(String unencryptedData){

            try {
                jsonObject = new JSONObject(unencryptedData);
            } catch (JSONException ex) {
                Log.e(TAG, ex.toString());
                mIsValid = false;
            }

            if (mIsValid) {
                try {
                    mTitle = jsonObject.getString("title");
                } catch (JSONException ex) {
                    Log.e(TAG, "title does not exist in the notification data");
                    mIsValid = false;
                }

                try {
                    mMessage = jsonObject.getString("message");
                } catch (JSONException ex) {
                    Log.e(TAG, "message does not exist in the notification data");
                    mIsValid = false;
                }

                try {
                    mEmbeddedUrl = jsonObject.getString("embeddedUrl");
                } catch (JSONException ex) {
                    Log.d(TAG, "embeddedUrl does not exist in the notification data");
                }
            }
        }

        public String getTitle() { return mTitle; }
        public String getMessage() { return mMessage; }
        public String getEmbeddedUrl() { return mEmbeddedUrl; }
        public boolean isValid() { return mIsValid; }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Stays true unless a real notification is posted, so every failed branch below ends in
        // the placeholder notification.
        boolean isDummy = true;
        NotificationData notificationData = new NotificationData(remoteMessage.getData());
        String decryptedSecureData;
        if (notificationData.isValid()) {
            // Only format 1 (an RSA-wrapped AES key) is handled; any other value, including the
            // default 0, leads to the placeholder.
            if (notificationData.getSecureFormat() == 1) {
                // This is "" when no key is stored for this notifier; decryptSecureData then logs
                // and returns "", and the parse below fails.
                String decryptionKey = getDecryptionKey(notificationData.getNotifier());
                String secureKey = notificationData.getSecureKey();
                decryptedSecureData = decryptSecureData(notificationData.getSecureData(), decryptionKey, secureKey);
                NotificationSecureData secureData = new NotificationSecureData(decryptedSecureData);
                if (secureData.isValid()) {
                    isDummy = false;
                    // embeddedUrl becomes the tag that the builders turn into a deep link.
                    sendNotification(secureData.getTitle(), secureData.getMessage(), secureData.getEmbeddedUrl(), notificationData.getId());
                } else {
                    Log.e(TAG, "onMessageReceived: secure_data is invalid");
                }
            } else {
                Log.e(TAG, "onMessageReceived: secure_format value:" + notificationData.getSecureFormat());
            }
        } else {
            Log.e(TAG, "onMessageReceived: Notification data is invalid");
        }

        if (isDummy) {
            sendDummyNotification();
        }
    }


    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);

        // wait for jni ready
        int retries = 15;
        // Polls once a second for at most 15 checks: retries is tested at 15, 14, down to 1 before
        // each sleep, and the loop ends when it reaches 0 or the native side is ready. An
        // interrupt is printed and the wait continues.
        while (!MainUscActivity.isJniReady() && retries-- != 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!MainUscActivity.isJniReady()) {
            // The token is kept under "firebaseToken" when the native side did not become ready in
            // time.
            SharedPreferences prefs = getSharedPreferences(QSM_SHARED_PREFERENCE, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("firebaseToken", token);
            editor.apply();
        } else {
            // Broadcasts {"name":"firebaseTokenUpdated","data":{"updatedToken":token}} through the
            // native method.
            QtMessage msg = new QtMessage("firebaseTokenUpdated");
            msg.addData("updatedToken", token);
            msg.broadcast(); // Send message to the Qt side
            Log.d("NEW_TOKEN", token);
        }
    }

    void sendNotification(String title, String body, String tag, String id) {
        Log.d(TAG, "Showing notification with id " + id);

        // The hash of the id serves as both the notification id and the PendingIntent request
        // code, so a message with the same id replaces its earlier notification and pending
        // intent.
        int uid = id.hashCode();
        // Notification channels are required from Android 8.0, so that path builds its own
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sendNotificationO(title, body, tag, uid);
        } else {
            sendNotificationN(title, body, tag, uid);
        }
    }

    void sendDummyNotification() {
        Log.d(TAG, "Showing dummy notification");

        // The fixed id makes each placeholder replace the previous one instead of stacking.
        String id = "dummy";
        int uid = id.hashCode();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sendNotificationO("Qlik Sense Mobile", "Cannot retrieve message", "", uid);
        } else {
            sendNotificationN("Qlik Sense Mobile", "Cannot retrieve message", "", uid);
        }
    }

    void sendNotificationN(String title, String body, String tag, int uid) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainUscActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainUscActivity is brought forward and
        // receives the intent, instead of a new instance being started above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Add the deeplink URI as we need on the start
        if(!tag.isEmpty()) {
            Uri url = Uri.parse(tag);

            if("qliksenselink".equals(url.getScheme())) {
                intent.setData(url);
                intent.setAction(Intent.ACTION_VIEW);
            }
        }
        intent.putExtra("source", "FirebaseService");

        // FLAG_UPDATE_CURRENT replaces the extras and data of an existing pending intent with the
        // same request code; the call goes through the Intune MAM wrapper.
        final PendingIntent resultPendingIntent = MAMPendingIntent.getActivity(this, uid, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setSmallIcon(R.drawable.sensemobile_logo_statusbar)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true);

        MAMNotificationManagement.notify(notificationManager, uid, notificationBuilder.build());
    }

    @TargetApi(Build.VERSION_CODES.O)
    void sendNotificationO(String title, String body, String tag, int uid) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainUscActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if(!tag.isEmpty()) {
            Uri url = Uri.parse(tag);

            if("qliksenselink".equals(url.getScheme())) {
                intent.setData(url);
                intent.setAction(Intent.ACTION_VIEW);
            }
        }
        intent.putExtra("source", "FirebaseService");

        final PendingIntent resultPendingIntent = MAMPendingIntent.getActivity(this, uid, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        int importance = NotificationManager.IMPORTANCE_HIGH ;
        // Creating a channel with an id that already exists does not change its importance or
        // vibration, so these settings only take effect when the channel does not exist yet.
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,notificationChannelName, importance);
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        mChannel.enableVibration(true);
        // Waits 100 ms, then vibrates for 200 ms.
        mChannel.setVibrationPattern(new long[]{ 100, 200, });

        notificationManager.createNotificationChannel(mChannel);

        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setSmallIcon(R.drawable.sensemobile_logo_statusbar)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setChannelId(CHANNEL_ID)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true);

        MAMNotificationManagement.notify(notificationManager, uid, notificationBuilder.build());
    }

    /**
     * Takes the notifier's Base64 X.509 RSA public key, a Base64 RSA block holding the AES key and
     * IV, and the Base64 AES-CBC ciphertext. It returns the UTF-8 plaintext, or "" if the key is
     * empty or any step throws.
     */
    String decryptSecureData(String secureData, String notifierKey, String secureKey) {
        String secretData = "";

        if(!notifierKey.isEmpty()) {
            try {
                byte[] keyBytes = Base64.decode(secureKey, Base64.DEFAULT);
                byte[] publicBytes = Base64.decode(notifierKey, Base64.DEFAULT);
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                RSAPublicKey pubKey = (RSAPublicKey) keyFactory.generatePublic(keySpec);

                // Obtain the key by the secureKey retrieved from the notification
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                // Decrypting with the public key recovers data that the sender encrypted with the
                // matching private key.
                cipher.init(Cipher.DECRYPT_MODE, pubKey);
                byte[] secretKey = cipher.doFinal(keyBytes);

                int keySize = 32; // 16 bytes x 8 = AES 128 bit, 32 bytes x 8 = AES 256 bit

                // The recovered block must be 48 bytes: bytes 0 to 31 form the AES-256 key and
                // bytes 32 to 47 the 16-byte IV. Any other length gives an IV that is not 16
                // bytes, which init rejects, or makes copyOfRange throw; either way the catch
                // below leaves the result "".
                byte[] aesKey = Arrays.copyOfRange(secretKey, 0, keySize);
                byte[] iv = Arrays.copyOfRange(secretKey, keySize, secretKey.length);

                IvParameterSpec ivPs = new IvParameterSpec(iv);
                SecretKeySpec aesKeySpec = new SecretKeySpec(aesKey, "AES");

                // Decrypt the data with the key which we got from RSA decryption
                // and encrypted data from the notification, but we need to Base64 decode encrypted data first
                byte[] secureDataBytes = Base64.decode(secureData, Base64.DEFAULT);
                Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                aesCipher.init(Cipher.DECRYPT_MODE, aesKeySpec, ivPs);
                byte[] resultBytes = aesCipher.doFinal(secureDataBytes);

                // The plaintext is expected to be the JSON object that NotificationSecureData
                // parses.
                secretData = new String(resultBytes, StandardCharsets.UTF_8);

            } catch (Exception ex) {
                Log.d(TAG, ex.toString());
            }
        }
        else {
            Log.e(TAG,"decryptSecureData: Public key is empty");
        }
        return secretData;
    }


    /**
     * Builds a named JSON message for the Qt side. If any addData call failed, broadcast sends
     * that exception's text instead of JSON, and an empty data object is left out, giving
     * {"name":...} alone.
     */
    private class QtMessage {
        private JSONObject mDataJsonObject;
        private String mMessageName;
        private boolean mAddDataFailed;
        private String mAddDataFailedException;

        public QtMessage(String messageName) {
            mMessageName = messageName;
            mDataJsonObject = new JSONObject();
            mAddDataFailed = false;
        }

        public void addData(String key, String value) {
            try {
                mDataJsonObject.put(key, value);
            } catch (JSONException ex) {
                mAddDataFailed = true;
                mAddDataFailedException = ex.toString();
            }
        }

        public void addData(String key, int value) {
            try {
                mDataJsonObject.put(key, value);
            } catch (JSONException ex) {
                mAddDataFailed = true;
                mAddDataFailedException = ex.toString();
            }
        }

        public void broadcast() {
            String dataMessage;
            if(mAddDataFailed) {
                dataMessage = mAddDataFailedException;
            } else                 {
                try {
                    JSONObject jsonMessage = new JSONObject();
                    jsonMessage.put("name", mMessageName);
                    if(mDataJsonObject.length() != 0) {
                        jsonMessage.put("data", mDataJsonObject);
                    }
                    dataMessage = jsonMessage.toString();
                } catch (JSONException ex) {
                    dataMessage = ex.toString();
                }
            }
            broadcastFromAndroidNativeToQt(dataMessage);
        }
    }


    /**
     * Implemented in native code; onNewToken only reaches it once MainUscActivity.isJniReady()
     * returns true.
     */
    private native void broadcastFromAndroidNativeToQt(String data);

    /**
     * Reads the notifier's public key, stored as two encrypted parts under "PART1" plus notifier
     * and "PART2" plus notifier (for example "PART1abc" and "PART2abc" for notifier "abc"), and
     * joins them as UTF-8 text. It returns "" when the storage is not initialised or either part
     * is missing. A failing getData deletes the storage key pair, which leaves both parts
     * unreadable afterwards.
     */
    String getDecryptionKey(String notifier) {
        Log.d(TAG,"getDecryptionKey: trying to retrieve decryption key for notifier: " + notifier);
        String keyText = "";
        DecryptionKeyStorage decryptionKeyStorage = new DecryptionKeyStorage(getApplicationContext());

        if (decryptionKeyStorage.isInitialized()) {
            Log.d(TAG,"getDecryptionKey: retrieving decryption key for notifier: " + notifier);
            byte[] keyBytes1 = decryptionKeyStorage.getData("PART1" + notifier);
            byte[] keyBytes2 = decryptionKeyStorage.getData("PART2" + notifier);

            if (keyBytes1 != null && keyBytes2 != null)
            {
                Log.d(TAG,"getDecryptionKey: not null");
                byte[] concatBytes = new byte[keyBytes1.length + keyBytes2.length];
                System.arraycopy(keyBytes1, 0, concatBytes, 0, keyBytes1.length);
                System.arraycopy(keyBytes2, 0, concatBytes, keyBytes1.length, keyBytes2.length);
                keyText = new String(concatBytes, StandardCharsets.UTF_8);
            }
            else
            {
                Log.d(TAG,"getDecryptionKey: is null");
            }
        }
        else
        {
            Log.d(TAG,"getDecryptionKey: unable to initialize DecryptionKeyStorage");
        }

        return keyText;
    }

}
