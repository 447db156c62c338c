/*
 * Holds a character value only in encrypted form. The constructor draws a random 8-byte salt and a
 * 32-character password, derives a 128-bit AES key from them with PBKDF2, and encrypts with
 * AES/GCM under a fresh 12-byte IV kept in the iv field. getValue derives the same key from the
 * stored password and salt and decrypts with that stored IV. Every failure surfaces as an
 * OPatchAutoException.
 */
package com.oracle.glcm.patch.auto.credential;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;

import java.io.Serializable;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps a value encrypted with AES/GCM under a key derived from a random
 * per-instance password and salt.
 */
public class ValueHolder implements Serializable {
    /**
     * Source for the salt and password; encrypt draws the IV from its own SecureRandom.
     */
    private final Random RANDOM = new SecureRandom();
    private byte[] salt;
    private char[] password;


    private byte[] encrypted;
    /**
     * Written only by encrypt and read by decrypt, so it must stay paired with the encrypted
     * bytes.
     */
    private byte[] iv;

    public ValueHolder(char[] value) throws OPatchAutoException {
        salt = generateSalt();
        password = generatePassword();
        encrypted = encrypt(value, password, salt);
    }

    /**
     * Each call repeats the 110000-iteration key derivation and returns a new decrypted array.
     */
    public char[] getValue() throws OPatchAutoException {
        return decrypt(encrypted, password, salt);
    }


    private byte[] generateSalt() {
        byte[] salt = new byte[8];
        RANDOM.nextBytes(salt);
        return salt;
    }

    private char[] generatePassword() {
        int length = 32;
        char[] password = new char[length];
        char[] chars = "abcdefghijklmnopqrstuvwxyz1234567890".toCharArray();
        for (int i = 0; i < length; i++) {
            // Each of the 32 positions is drawn uniformly from the 36 lowercase letters and
            // digits.
            password[i] = chars[RANDOM.nextInt(chars.length)];
        }

        return password;
    }

    private byte[] encrypt(final char[] value, final char[] password, final byte[] salt) throws OPatchAutoException {
        try {
            SecretKey secret = getSK(password, salt);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            byte[] iv = new byte[12];
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(iv);
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.ENCRYPT_MODE, secret, gcmSpec);
            // Stored after init succeeds, because decrypt must reuse this exact IV.
            this.iv = iv;

            byte[] valueByteArray = OPatchAutoHelper.toBytes(value);
            return cipher.doFinal(valueByteArray);
        } catch (Exception ex) {
            throw new OPatchAutoException(ex);
        }
    }

    private char[] decrypt(final byte[] processedValue, final char[] password, final byte[] salt) throws OPatchAutoException {
        try {
            SecretKey secret = getSK(password, salt);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            int GCM_TAG_LENGTH = 128;
            GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, this.iv);
            cipher.init(Cipher.DECRYPT_MODE, secret, gcmSpec);
            // doFinal checks the 128-bit tag, so a mismatched IV, salt, password or ciphertext
            // throws here.
            return OPatchAutoHelper.toChars(cipher.doFinal(processedValue));
        } catch (Exception ex) {
            throw new OPatchAutoException(ex);
        }
    }

    private SecretKey getSK(char[] password, byte[] salt) throws OPatchAutoException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            KeySpec spec = new PBEKeySpec(password, salt, 110000, 128);
            SecretKey tmp = factory.generateSecret(spec);

            // Rewraps the 16 derived bytes as a key tagged for AES, which Cipher needs for
            // AES/GCM.
            return new SecretKeySpec(tmp.getEncoded(), "AES");
        } catch (Exception ex) {
            throw new OPatchAutoException(ex);
        }
    }
}
