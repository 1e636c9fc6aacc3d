// Replacement for Tozny's AesCbcWithIntegrity (not served): the members that the app calls, as a
// small AES-CBC with an HMAC-SHA256 over IV and cipher text, on javax.crypto. Keys are written as
// "base64(aes key):base64(hmac key)", cipher texts as "base64(iv):base64(mac):base64(cipher text)".
package tv.bellalia;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCbcWithIntegrity {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String HMAC = "HmacSHA256";

    public static class SecretKeys {
        final SecretKey confidentialityKey;
        final SecretKey integrityKey;

        SecretKeys(SecretKey confidentialityKey, SecretKey integrityKey) {
            this.confidentialityKey = confidentialityKey;
            this.integrityKey = integrityKey;
        }

        @Override
        public String toString() {
            return encode(confidentialityKey.getEncoded()) + ":" + encode(integrityKey.getEncoded());
        }
    }

    public static class CipherTextIvMac {
        final byte[] cipherText;
        final byte[] iv;
        final byte[] mac;

        CipherTextIvMac(byte[] cipherText, byte[] iv, byte[] mac) {
            this.cipherText = cipherText;
            this.iv = iv;
            this.mac = mac;
        }

        /** Reads the form that toString writes; another form throws IllegalArgumentException. */
        public CipherTextIvMac(String base64IvAndCipherText) {
            String[] parts = base64IvAndCipherText.split(":");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Cannot parse iv:mac:ciphertext");
            }
            iv = Base64.decode(parts[0], Base64.NO_WRAP);
            mac = Base64.decode(parts[1], Base64.NO_WRAP);
            cipherText = Base64.decode(parts[2], Base64.NO_WRAP);
        }

        @Override
        public String toString() {
            return encode(iv) + ":" + encode(mac) + ":" + encode(cipherText);
        }
    }

    /** A new random AES-128 key and HMAC-SHA256 key. */
    public static SecretKeys generateKey() throws GeneralSecurityException {
        KeyGenerator aes = KeyGenerator.getInstance("AES");
        aes.init(128);
        byte[] integrityKey = new byte[32];
        new SecureRandom().nextBytes(integrityKey);
        return new SecretKeys(aes.generateKey(), new SecretKeySpec(integrityKey, HMAC));
    }

    /** The keys that SecretKeys.toString wrote. */
    public static SecretKeys keys(String keysStr) throws InvalidKeyException {
        String[] parts = keysStr.split(":");
        if (parts.length != 2) {
            throw new InvalidKeyException("Cannot parse aesKey:hmacKey");
        }
        return new SecretKeys(new SecretKeySpec(Base64.decode(parts[0], Base64.NO_WRAP), "AES"),
                new SecretKeySpec(Base64.decode(parts[1], Base64.NO_WRAP), HMAC));
    }

    public static CipherTextIvMac encrypt(String plaintext, SecretKeys secretKeys)
            throws UnsupportedEncodingException, GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeys.confidentialityKey, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plaintext.getBytes("UTF-8"));
        return new CipherTextIvMac(cipherText, iv, mac(iv, cipherText, secretKeys.integrityKey));
    }

    /** Checks the MAC before decrypting; a text or key that doesn't match throws. */
    public static String decryptString(CipherTextIvMac civ, SecretKeys secretKeys)
            throws UnsupportedEncodingException, GeneralSecurityException {
        if (!MessageDigest.isEqual(civ.mac, mac(civ.iv, civ.cipherText, secretKeys.integrityKey))) {
            throw new GeneralSecurityException("MAC stored in civ does not match computed MAC.");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, secretKeys.confidentialityKey, new IvParameterSpec(civ.iv));
        return new String(cipher.doFinal(civ.cipherText), "UTF-8");
    }

    private static byte[] mac(byte[] iv, byte[] cipherText, SecretKey integrityKey) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC);
        mac.init(integrityKey);
        mac.update(iv);
        return mac.doFinal(cipherText);
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
