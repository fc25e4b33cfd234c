/*
 * Encrypts and decrypts strings and byte arrays with AES-GCM under one fixed key, packing each
 * result as Base64 text. The encrypt methods draw a fresh 12-byte nonce from the instance's
 * SecureRandom and emit one length byte, then the nonce, then the ciphertext with its 128-bit tag
 * appended; the decrypt methods parse that same layout back. Every failure is logged through
 * AppUtils.logError and turned into an empty string or empty array instead of an exception.
 */
package app.config;

import android.util.Base64;

import app.core.AppUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {

    /**
     * One generator per instance, shared by both encrypt methods; GCM needs a nonce that never
     * repeats under the same key, so each call draws new bytes from it.
     */
    private final SecureRandom random = new SecureRandom();

    private Key getSecretKey() {
        try {
            // The literal's UTF-8 bytes are used directly as key material, without Base64
            // decoding; its 16 ASCII characters give a 16-byte, AES-128 key.
            String rawKey = "bVNIUjIwMTVLZXk=";
            byte[] bytes = rawKey.getBytes("UTF-8");
            return new SecretKeySpec(bytes, "AES");
        } catch (UnsupportedEncodingException ex) {
            AppUtils.logError(ex.toString());
            // A null key makes the later cipher.init throw, which the callers' catch blocks turn
            // into an empty result.
            return null;
        }
    }

    public String decryptString(String src) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(src, Base64.DEFAULT));
            // The first byte gives the nonce length, read as a signed byte; the encrypt methods
            // write 12 here. Empty or truncated input throws from these buffer reads and ends in
            // the catch blocks.
            int nonceLength = buffer.get();
            byte[] nonce = new byte[nonceLength];
            buffer.get(nonce);

            // Everything after the nonce is ciphertext followed by the 16-byte GCM tag, which
            // doFinal checks before returning any plaintext.
            byte[] encrypted = new byte[buffer.remaining()];
            buffer.get(encrypted);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec parameterSpec = new GCMParameterSpec(128, nonce);
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), parameterSpec);

            // A wrong key, altered data or wrong nonce fails tag verification with
            // AEADBadTagException, a subclass of BadPaddingException, so the method logs and
            // returns an empty string.
            byte[] decrypted = cipher.doFinal(encrypted);
            return new String(decrypted, "UTF-8");
        } catch (NoSuchPaddingException ex) {
            AppUtils.logError(ex.toString());
        } catch (UnsupportedEncodingException ex) {
            AppUtils.logError(ex.toString());
        } catch (NoSuchAlgorithmException ex) {
            AppUtils.logError(ex.toString());
        } catch (BadPaddingException ex) {
            AppUtils.logError(ex.toString());
        } catch (IllegalBlockSizeException ex) {
            AppUtils.logError(ex.toString());
        } catch (InvalidKeyException ex) {
            AppUtils.logError(ex.toString());
        } catch (Exception ex) {
            AppUtils.logError(ex.toString());
        }
        // Callers cannot tell a failed decryption from an encrypted empty string, since both yield
        // empty text.
        return "";
    }

    /**
     * Same layout and steps as decryptString, minus the UTF-8 conversion, so there is no encoding
     * exception to catch.
     */
    public byte[] decryptBytes(String src) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(src, Base64.DEFAULT));
            int nonceLength = buffer.get();
            byte[] nonce = new byte[nonceLength];
            buffer.get(nonce);

            byte[] encrypted = new byte[buffer.remaining()];
            buffer.get(encrypted);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec parameterSpec = new GCMParameterSpec(128, nonce);
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), parameterSpec);
            return cipher.doFinal(encrypted);
        } catch (NoSuchPaddingException ex) {
            AppUtils.logError(ex.toString());
        } catch (NoSuchAlgorithmException ex) {
            AppUtils.logError(ex.toString());
        } catch (BadPaddingException ex) {
            AppUtils.logError(ex.toString());
        } catch (IllegalBlockSizeException ex) {
            AppUtils.logError(ex.toString());
        } catch (InvalidKeyException ex) {
            AppUtils.logError(ex.toString());
        } catch (Exception ex) {
            AppUtils.logError(ex.toString());
        }
        return new byte[0];
    }

    public String encryptString(String src) {
        try {
            // GCM's standard 96-bit nonce; a new random value per call makes two encryptions of
            // the same text differ.
            byte[] nonce = new byte[12];
            random.nextBytes(nonce);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec parameterSpec = new GCMParameterSpec(128, nonce);
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), parameterSpec);

            byte[] encrypted = cipher.doFinal(src.getBytes("UTF-8"));
            // Worked size: encrypting "hello" gives 5 ciphertext bytes plus the 16-byte tag, so
            // the buffer holds 1 + 12 + 21 = 34 bytes, which Base64 turns into 48 characters.
            ByteBuffer buffer = ByteBuffer.allocate(nonce.length + encrypted.length + 1);
            buffer.put((byte) nonce.length);
            buffer.put(nonce);
            buffer.put(encrypted);

            return Base64.encodeToString(buffer.array(), Base64.DEFAULT);
        } catch (NoSuchPaddingException ex) {
            AppUtils.logError(ex.toString());
        } catch (UnsupportedEncodingException ex) {
            AppUtils.logError(ex.toString());
        } catch (NoSuchAlgorithmException ex) {
            AppUtils.logError(ex.toString());
        } catch (BadPaddingException ex) {
            AppUtils.logError(ex.toString());
        } catch (IllegalBlockSizeException ex) {
            AppUtils.logError(ex.toString());
        } catch (InvalidKeyException ex) {
            AppUtils.logError(ex.toString());
        } catch (Exception ex) {
            AppUtils.logError(ex.toString());
        }
        return "";
    }

    /**
     * Mirrors encryptString for raw bytes; a null src throws inside the try and comes back as an
     * empty string.
     */
    public String encryptBytes(byte[] src) {
        try {
            byte[] nonce = new byte[12];
            random.nextBytes(nonce);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec parameterSpec = new GCMParameterSpec(128, nonce);
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), parameterSpec);

            byte[] encrypted = cipher.doFinal(src);
            ByteBuffer buffer = ByteBuffer.allocate(nonce.length + encrypted.length + 1);
            buffer.put((byte) nonce.length);
            buffer.put(nonce);
            buffer.put(encrypted);

            return Base64.encodeToString(buffer.array(), Base64.DEFAULT);
        } catch (NoSuchPaddingException ex) {
            AppUtils.logError(ex.toString());
        } catch (NoSuchAlgorithmException ex) {
            AppUtils.logError(ex.toString());
        } catch (BadPaddingException ex) {
            AppUtils.logError(ex.toString());
        } catch (IllegalBlockSizeException ex) {
            AppUtils.logError(ex.toString());
        } catch (InvalidKeyException ex) {
            AppUtils.logError(ex.toString());
        } catch (Exception ex) {
            AppUtils.logError(ex.toString());
        }
        return "";
    }
}
