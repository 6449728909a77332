/*
 * Encrypts a string with AES in CBC mode and returns the ciphertext as lowercase hex text, which
 * is itself Base64-encoded. A single lazily created instance is shared through getInstance.
 * encrypt takes its key and IV from two string fields, runs the cipher over the UTF-8 bytes,
 * passes the result through byteArrayToHex, and then Base64-encodes that hex string.
 */
package com.galvalia.rehber.Utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHandler {
    String IV = "PLACEHOLDER_IV16";
    String SecretKey = "PLACEHOLDER_SECRET_KEY_32_CHARS_";
    private static CryptoHandler instance;

    /**
     * Builds the instance on the first call and hands back that same object on every later call.
     */
    public static CryptoHandler getInstance()
    {
        if (instance == null)
            instance = new CryptoHandler();
        return instance;
    }

    public String encrypt(String value)
            throws NoSuchAlgorithmException,
            NoSuchPaddingException,
            IllegalBlockSizeException,
            BadPaddingException,
            InvalidKeyException,
            UnsupportedEncodingException,
            InvalidAlgorithmParameterException
    {
        byte[] plaintext = value.getBytes("UTF8");

        // The field must have at least 32 characters or substring throws; 32 single-byte
        // characters give a 256-bit AES key, and the 16-character IV below matches the AES block
        // size.
        SecretKeySpec skeySpec = new SecretKeySpec(SecretKey.substring(0,32).getBytes(), "AES");
        IvParameterSpec iv = new IvParameterSpec(IV.substring(0, 16).getBytes());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

        byte[] encryptedData = cipher.doFinal(plaintext);
        // PKCS7 pads to whole 16-byte blocks: 5 input bytes give 16 cipher bytes, then 32 hex
        // characters, then 44 Base64 characters plus the line break that Base64.DEFAULT appends.
        String hexedData = byteArrayToHex(encryptedData);
        return Base64.encodeToString( hexedData.getBytes("UTF-8"), Base64.DEFAULT);
    }

    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
