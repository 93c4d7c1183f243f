/*
 * Encrypts and decrypts text with Triple DES in CBC mode with PKCS5 padding. The key and IV
 * strings come from native methods in the jni-datahandle library, which the static block loads.
 * encrypt runs the cipher, encodes the bytes as Base64 on one line, then passes the text to the
 * native hanleCipherText with true. decrypt goes the other way: the native step with false, Base64
 * decoding, the cipher, then a UTF-8 string. Both return null for empty input and throw on cipher
 * errors, so callers wrap them in try blocks.
 */
package com.torbelio.library.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DataHandleUtils {
    private static final String desKey = "123456789012345678901234";
    private static final String desIv = "01234567";
    private static final String charset = "utf-8";

    public static native String getSecretKey();

    // 向量，必须8个字符
     public static native String getSecretIv();


    /**
     * The boolean tells the direction: encrypt calls this with true after Base64 encoding, and
     * decrypt calls it with false before Base64 decoding.
     */
    public static native String hanleCipherText(String cipherText, boolean isEncode);

    /**
     * des 解密，先还原密文再 base64 解码
     *
     * @param encodeText 需要解密的字符串
     * @return String  解密后的字符
     */
    public static String decrypt(String encodeText) throws Exception {
        // Empty input returns null, not an empty string, and a null argument throws.
        if (encodeText.isEmpty()) {
            return null;
        }

        // DESedeKeySpec needs at least 24 bytes from the key string, in the platform default
        // charset. A shorter key throws InvalidKeyException.
        DESedeKeySpec dks = new DESedeKeySpec(getSecretKey().getBytes());
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
        SecretKey secretKey = keyFactory.generateSecret(dks);

        Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        // CBC mode needs an 8-byte IV, and encrypt and decrypt must use the same one or decryption
        // fails.
        IvParameterSpec iv = new IvParameterSpec(getSecretIv().getBytes());

        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

        String handledCipherText;
        // A null from the native step ends decryption with null before Base64 decoding.
        if ((handledCipherText = hanleCipherText(encodeText, false)) == null) {
            return null;
        }

        byte[] decryptData = Base64.decode(handledCipherText, Base64.DEFAULT);
        // A wrong key, a wrong IV or corrupted data makes doFinal throw, most often a
        // BadPaddingException.
        byte[] plainData = cipher.doFinal(decryptData);
        return new String(plainData, charset);
    }

    /**
     * des 加密，需要在 加密后在 base64
     *
     * @param decodeText 需要加密的字符
     * @return String 加密后的数据
     */
    public static String encrypt(String decodeText) throws Exception {
        if (decodeText.isEmpty()) {
            return null;
        }

        DESedeKeySpec dks = new DESedeKeySpec(getSecretKey().getBytes());
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
        SecretKey secretKey = keyFactory.generateSecret(dks);

        Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(getSecretIv().getBytes());

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);

        byte[] plainData = cipher.doFinal(decodeText.getBytes(charset));
        // NO_WRAP keeps the Base64 on one line with no trailing newline before the native step.
        String encodeText = Base64.encodeToString(plainData, Base64.NO_WRAP);
        return hanleCipherText(encodeText, true);
    }

    static {
        // Runs when the class is first loaded, so the native methods are bound before any call. A
        // missing library throws UnsatisfiedLinkError here.
        System.loadLibrary("jni-datahandle");
    }

}
