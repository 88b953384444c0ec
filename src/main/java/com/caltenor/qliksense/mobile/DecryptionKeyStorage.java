/*
 * Keeps small byte values in the private SharedPreferences file named after alias. Each value is
 * encrypted with the public key of an RSA key pair held in the Android Keystore under the same
 * alias and stored as Base64 text, and getData decrypts it with the private key. The constructor
 * calls init, which reuses a complete existing pair or generates one, and isInitialized reports
 * the outcome, so callers check it before setData or getData. When a keystore or cipher step fails
 * in setData or getData, the key pair is deleted, and values stored earlier can no longer be
 * decrypted.
 */
package com.caltenor.qliksense.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class DecryptionKeyStorage {
    /**
     * Serves both as the SharedPreferences file name and as the Android Keystore alias of the RSA
     * key pair.
     */
    private String alias = "DecryptionKeys";
    private static final String KEY_ALGORITHM_RSA = "RSA";
    private static final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String RSA_ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding";
    private SharedPreferences preferences;
    /**
     * Set only by the constructor; it stays false if init throws or reports a keystore load
     * failure.
     */
    private boolean isInitialized = false;

    DecryptionKeyStorage(Context context)
    {
        try {
            // Exceptions not caught inside init end up here; they are logged and the object stays
            // uninitialised.
            isInitialized = init(context);
        }
        catch (Exception e) {
            Log.e("DecryptionkeyStorage", "initialisation error:" + e.getMessage(), e);
        }
    }
    private boolean init(Context context) {
        preferences = context.getSharedPreferences(alias, Context.MODE_PRIVATE);

        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore must be loaded with a null parameter before its entries can be
            // read.
            keyStore.load(null);

            PrivateKey privateKey =
                    (PrivateKey)keyStore.getKey(alias, null);
            Certificate certificate = keyStore.getCertificate(alias);

            // An existing complete pair is reused, so values stored by earlier instances stay
            // decryptable; otherwise a new pair is generated below.
            if (privateKey != null && certificate != null && certificate.getPublicKey() != null) {
                return true;
            }
        }
        catch (Exception e) {
            // A failure to open the keystore is the only path that reports false, and no key
            // generation is tried.
            return false;
        }

        // The key is limited to decryption with PKCS#1 padding, the same padding that encrypt and
        // decrypt use.
        KeyGenParameterSpec keySpec =
                new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .build();
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            keyPairGenerator.initialize(keySpec);
            keyPairGenerator.generateKeyPair();
        }
        catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchProviderException e) {
            // Removes any partial entry after a failed generation. init still returns true on this
            // path, and setData later finds no certificate and stores nothing.
            if (keyStore != null) {
                try {

                    keyStore.deleteEntry(alias);
                    //SUPPRESS CHECKSTYLE EmptyBlock
                } catch (Exception ignore) {
                }
            }
        }

        return true;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Encrypts the bytes with the keystore public key and stores the Base64 text under key,
     * replacing any previous value; commit writes synchronously.
     */
    public void setData(String key, byte[] dataToStore)  {

        KeyStore keyStore = null;
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);


                Certificate certificate = keyStore.getCertificate(alias);
                // Without a key pair, nothing is stored and nothing is logged.
                if (certificate == null) {
                    return;
                }

                PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();

                if (publicKey == null){
                    Log.d("DecryptionkeyStorage", "Error: Public key was not found in Keystore");
                    return;
                }
                // RSA with PKCS#1 padding accepts at most the modulus length minus 11 bytes, for
                // example 245 bytes for a 2048-bit key, so longer input throws here and ends in
                // the catch below.
                String data = encrypt(publicKey, dataToStore);


                SharedPreferences.Editor editor = preferences.edit();

                editor.putString(key, data);
                editor.commit();

            }
            catch (NoSuchAlgorithmException|InvalidKeyException|NoSuchPaddingException|IllegalBlockSizeException|BadPaddingException|NoSuchProviderException|InvalidKeySpecException|KeyStoreException|CertificateException|IOException e) {
                // Deleting the pair makes every value already stored under this alias unreadable;
                // the next DecryptionKeyStorage that is built generates a new pair.
                if (keyStore != null) {
                    try {

                        keyStore.deleteEntry(alias);

                    } catch (Exception deleteException) {
                        Log.e("DecryptionkeyStorage", "Exception when storing decryption key: " + deleteException.toString());
                    }
                }
                Log.e("DecryptionkeyStorage", "Exception when storing decryption key: " + e.toString());
        }
            Log.d("DecryptionkeyStorage", "Successfully persisted decryption key");

    }

    /**
     * Returns the decrypted bytes, or null when no value is stored under key or when any keystore
     * or cipher step fails; such failures also delete the key pair, as in setData.
     */
    public byte[] getData(String key) {
        String data;
        KeyStore keyStore = null;
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                PrivateKey privateKey =
                        (PrivateKey) keyStore.getKey(alias, null);


                Log.d("DecryptionkeyStorage", "Successfully retrieved decryption key");
                data = preferences.getString(key, null);

 
                return decrypt(privateKey, data);

            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException |
                    UnrecoverableEntryException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException |
                    BadPaddingException | NoSuchProviderException  e) {
                if (keyStore != null) {
                    try {

                        keyStore.deleteEntry(alias);

                    } catch (Exception deleteException) {
                        Log.e("DecryptionkeyStorage", "Exception when retrieving decryption key: " + deleteException.toString());
                    }

                }
                Log.e("DecryptionkeyStorage", "Exception when retrieving decryption key: " + e.toString());
            }
        return null;
    }

    /**
     * Removes only the stored value; the key pair stays in the keystore.
     */
    public void remove(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }

    private String encrypt(PublicKey publicKey, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, InvalidKeySpecException {

        Cipher inputCipher = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
        inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);

        // Base64.DEFAULT inserts line breaks, and decrypt decodes with the same flag.
        return Base64.encodeToString(inputCipher.doFinal(data), Base64.DEFAULT);
    }

    private byte[] decrypt(PrivateKey privateKey, String encrypted) throws
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException, NoSuchProviderException {

        // getString returns null for an unknown key, and that null is passed through as the
        // result.
        if (encrypted == null) {
            return null;
        }

        byte[] encryptedData = Base64.decode(encrypted, Base64.DEFAULT);

        Cipher outputCipher = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
        outputCipher.init(Cipher.DECRYPT_MODE, privateKey);
        return outputCipher.doFinal(encryptedData);
    }
}
