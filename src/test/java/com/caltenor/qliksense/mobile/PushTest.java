/*
 * Checks the push path: the decryption key split and stored in two parts, FirebaseService turning
 * an encrypted message into a notification, invalid messages ending in one placeholder, and the
 * push token reaching Qt now or at the next start. Messages are built as their sender builds them.
 * A random AES key and IV encrypt the JSON payload, and the RSA private key encrypts that key and
 * IV. The app decrypts with the public key, stored under the notifier's name through
 * persistDecryptionKey.
 */
package com.caltenor.qliksense.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.qtproject.qt5.android.natives.QtNativeLibrary;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Key storage, the push token and push messages. */
public class PushTest extends AppTest {
    /**
     * One RSA pair serves the whole class: its public key is given to the app, and its private key
     * encrypts each message key.
     */
    private static final KeyPair NOTIFIER = notifierKeys();

    /**
     * Checked exceptions are wrapped so the pair can initialise a static field.
     */
    private static KeyPair notifierKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        // NO_WRAP keeps the Base64 text free of line breaks.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** A push message made the way its sender makes it, for the notifier's key. */
    private static Map<String, String> message(String id, String title, String text, String embeddedUrl) throws Exception {
        // The 48 random bytes are the AES-256 key (bytes 0 to 31) followed by the 16-byte CBC IV.
        byte[] keyAndIv = new byte[48];
        new SecureRandom().nextBytes(keyAndIv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 32, "AES"), new IvParameterSpec(keyAndIv, 32, 16));
        String secret = new JSONObject().put("title", title).put("message", text).put("embeddedUrl", embeddedUrl).toString();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Encrypting with the private key means the app needs only the stored public key to
        // recover the AES key and IV.
        rsa.init(Cipher.ENCRYPT_MODE, NOTIFIER.getPrivate());
        Map<String, String> data = new HashMap<>();
        // "hub" matches the name the tests use when they persist the key.
        data.put("notifier", "hub");
        data.put("id", id);
        // secure_data is the Base64 AES ciphertext of the JSON payload, and secure_key is the
        // Base64 RSA output of the key and IV.
        data.put("secure_message", new JSONObject().put("secure_format", 1)
                .put("secure_data", base64(aes.doFinal(secret.getBytes(StandardCharsets.UTF_8))))
                .put("secure_key", base64(rsa.doFinal(keyAndIv))).toString());
        return data;
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static void receive(Map<String, String> data) {
        // Each message goes to a freshly set-up service instance.
        Robolectric.setupService(FirebaseService.class).onMessageReceived(new RemoteMessage.Builder("hub").setData(data).build());
    }

    @Test
    public void decryptionKeyIsStoredEncryptedInTwoParts() {
        // The key given to the app is the Base64 text of the encoded public key.
        String key = base64(NOTIFIER.getPublic().getEncoded());
        activity.persistDecryptionKey("hub", key);
        String part1 = activity.getSharedPreferences("DecryptionKeys", Context.MODE_PRIVATE).getString("PART1hub", "");
        // The stored part is neither empty nor a plain prefix of the key, so it is kept encrypted.
        assertFalse(part1.isEmpty() || key.startsWith(part1));
        DecryptionKeyStorage storage = new DecryptionKeyStorage(activity);
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        // Decrypted, part 1 holds the first 196 bytes of the key text, and part 2 holds the rest.
        assertArrayEquals(Arrays.copyOfRange(keyBytes, 0, 196), storage.getData("PART1hub"));
        assertArrayEquals(Arrays.copyOfRange(keyBytes, 196, keyBytes.length), storage.getData("PART2hub"));
    }

    @Test
    public void pushMessageIsDecryptedIntoANotification() throws Exception {
        activity.persistDecryptionKey("hub", base64(NOTIFIER.getPublic().getEncoded()));
        receive(message("m1", "Sales", "Up 5%", "qliksenselink://app/1"));
        assertEquals(1, notifications().size());
        // The notification id is the hash code of the message id.
        Notification notification = notifications().getNotification("m1".hashCode());
        assertEquals("Sales", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Up 5%", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("QlikSense", notification.getChannelId());
        // The tap opens MainUscActivity with source "FirebaseService", VIEW and the embedded URL,
        // the shape that MainUscActivityTest treats as a notification click.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainUscActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("FirebaseService", intent.getStringExtra("source"));
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("qliksenselink://app/1", intent.getDataString());
    }

    @Test
    public void invalidPushMessagesGiveTheSingleDummyNotification() throws Exception {
        activity.persistDecryptionKey("hub", base64(NOTIFIER.getPublic().getEncoded()));
        // Four ways to fail: no id, secure_format 2, an unknown notifier, and a secure_key that is
        // not Base64.
        Map<String, String> missingId = message("m2", "t", "m", "");
        missingId.remove("id");
        Map<String, String> otherFormat = message("m3", "t", "m", "");
        otherFormat.put("secure_message", new JSONObject(otherFormat.get("secure_message")).put("secure_format", 2).toString());
        Map<String, String> unknownNotifier = message("m4", "t", "m", "");
        unknownNotifier.put("notifier", "stranger");
        Map<String, String> badKey = message("m5", "t", "m", "");
        badKey.put("secure_message", new JSONObject(badKey.get("secure_message")).put("secure_key", "not base64!").toString());
        receive(missingId);
        receive(otherFormat);
        receive(unknownNotifier);
        receive(badKey);
        // All four failures leave one notification, under the id "dummy".hashCode(), so each
        // failure reuses the same slot.
        assertEquals(1, notifications().size());
        Notification dummy = notifications().getNotification("dummy".hashCode());
        assertEquals("Cannot retrieve message", dummy.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushTokenReachesQtNowOrAtTheNextStart() throws Exception {
        activity.retrieveFirebaseToken();
        // The token arrives through a task, so the main looper must idle before Qt has it.
        shadowOf(Looper.getMainLooper()).idle();
        String instanceToken = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertQt(message("{\"name\":\"firebaseTokenUpdated\",\"data\":{\"updatedToken\":\"" + instanceToken + "\"}}"));

        FirebaseService service = Robolectric.setupService(FirebaseService.class);
        // While JNI is ready, a new token goes to Qt at once.
        service.onNewToken("token-1");
        assertQt(message("{\"name\":\"firebaseTokenUpdated\",\"data\":{\"updatedToken\":\"token-1\"}}"));

        MainUscActivity.setJniReady(false);
        // With JNI not ready, the token is kept rather than sent.
        service.onNewToken("token-2");
        String saved = message("{\"name\":\"firebaseTokenUpdated\",\"data\":{\"updatedToken\":\"token-2\"}}");
        assertFalse(QtNativeLibrary.CALLS.contains(saved));
        // Host.launch clears CALLS first, so the saved token seen next was sent by this start.
        Host.launch();
        assertQt(saved);
        Host.launch();
        // The start after that does not send it again, so a saved token is delivered only once.
        assertFalse(QtNativeLibrary.CALLS.contains(saved));
    }
}
