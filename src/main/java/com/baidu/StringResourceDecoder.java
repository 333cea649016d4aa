/*
 * Reads an encrypted string resource. getDecryptedString Base64-decodes the resource text and
 * passes the bytes to decrypt. decrypt runs AES/ECB/PKCS5Padding with a key taken from a native
 * library, in 1024-byte steps, and collects the plaintext in a byte stream. Any failure in
 * decrypting or decoding that plaintext yields null.
 */
package com.baidu;

import android.content.Context;
import android.util.Base64;

import com.wellelor.jni.BaoyiJniLib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class StringResourceDecoder {
    public static String getDecryptedString(Context context, int id) {
        String encoded = context.getResources().getString(id);
        byte[] data = Base64.decode(encoded.getBytes(), Base64.DEFAULT);
        try {
            ByteArrayOutputStream out = decrypt(data);
            // The bytes are decoded with the platform default charset.
            String s = new String(out.toByteArray());
            out.close();
            return s;
        } catch (Exception e) {
            // Wrong key, bad padding and other crypto errors all come back as null, not as an
            // exception.
            return null;
        }
    }

    public static ByteArrayOutputStream decrypt(byte[] data) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // 32 KiB is only the starting capacity; the stream grows for larger outputs.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(32 * 1024);
        // The native key string becomes the key bytes through the default charset, so its byte
        // length sets the AES key size.
        SecretKey key = new SecretKeySpec(BaoyiJniLib.getExternalKey().getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);

        // 按 1024 字节分块解密，最后一块调用 doFinal
        int read = 1024;
        int length = data.length;
        // For example, 2500 bytes give update(0,1024), update(1024,1024), then doFinal(2048,452).
        // Exactly 2048 bytes give one update and then doFinal(1024,1024). Empty input never enters
        // the loop, so doFinal is not called and the returned stream is empty.
        for (int i = 0; i < length; i += read) {
            int remain = length - i;

            // doFinal runs only on the last chunk, where padding is removed. Earlier chunks go
            // through update, which keeps the cipher state going.
            if (remain <= read) {
                outputStream.write(cipher.doFinal(data, i, remain));
                break;
            }

            outputStream.write(cipher.update(data, i, read));
        }
        return outputStream;
    }
}
