/*
 * Encrypts and decrypts UTF-8 text with AES in ECB mode with PKCS5 padding through the BC
 * provider, and carries the ciphertext as Base64. Both directions derive the same key from the
 * password alone through PBKDF2 with HMAC-SHA1, so a string encrypted here decrypts only with the
 * same password.
 */
package com.obronex.sonoapp.service;

import android.util.Base64;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    public static String decrypt(String password, String cryptedString) throws Exception {
        final SecretKey secret = deriveKey(password);
        final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, secret);
        final byte[] cipherBytes = Base64.decode(cryptedString, Base64.DEFAULT);
        // doFinal strips the PKCS5 padding; with the wrong password it usually throws because the
        // padding does not check out.
        final byte[] plain = cipher.doFinal(cipherBytes);
        return new String(plain, "UTF-8");
    }

    public static String encrypt(String password, String text) throws Exception {
        final SecretKey secret = deriveKey(password);
        final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, secret);
        final byte[] plainBytes = text.getBytes("UTF-8");
        final byte[] cipherBytes = cipher.doFinal(plainBytes);
        return Base64.encodeToString(cipherBytes, Base64.DEFAULT);
    }

    // The salt is the password repeated eight times.
    private static SecretKey deriveKey(String password) throws Exception {
        final String salt = password + password + password + password + password + password + password + password;
        final byte[] saltBytes = salt.getBytes("UTF-8");
        // Three PBKDF2 iterations produce 256 bits, so the AES key is 32 bytes.
        final KeySpec keySpec = new PBEKeySpec(password.toCharArray(), saltBytes, 3, 256);
        final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        final byte[] keyBytes = factory.generateSecret(keySpec).getEncoded();
        return new SecretKeySpec(keyBytes, "AES");
    }

}
