/*
 * Encrypts strings reversibly with AES and hashes strings one way. Reversible encryption runs
 * twice: the text is encrypted and Base64 encoded, then the Base64 string is reversed and
 * encrypted and Base64 encoded again. The salted variants add random bytes before each encryption,
 * so repeated calls give different output. The unsalted variants add nothing random. The AES key
 * is never used directly. It is hashed, then Base64 encoded, then cut or zero padded to 16 bytes.
 * Salted output can only be read by the salted decrypt, and unsalted output only by the unsalted
 * decrypt.
 */
package cn.soldetro.sth.infrastructure.security;

import cn.soldetro.sth.infrastructure.util.Md5Utils;
import cn.soldetro.sth.infrastructure.util.SHAUtils;
import cn.soldetro.sth.infrastructure.util.SthStringUtils;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SthEncryptionManager {

    private static final Logger log = LoggerFactory.getLogger(SthEncryptionManager.class);

    public static final String ENCRYPTION_ALGORITHM = "AES";

    /**
     * 16 bytes selects AES-128 when the key spec is built.
     */
    public static final int KEY_BYTE_SIZE = 16;

    /**
     * Number of random bytes added at each end of the data, so each encryption step grows the
     * plaintext by 4 bytes.
     */
    public static final int SALT_LENGTH = 2;

    public static final Charset CHARACTER_SET = Charset.forName("UTF-8");

    /**
     * Used by the no-argument encrypt and decrypt; the one-argument constructor replaces it.
     */
    private String key = "<encryption-key>";

    public SthEncryptionManager() {
    }

    public SthEncryptionManager(String key) {
        this.key = key;
    }

    public String encrypt(String text) {
        // Delegates to the salted path, so the same text gives different ciphertext on each call.
        return encryptWithSalt(text, key);
    }

    public String decrypt(String text) {
        return decryptWithSalt(text, key);
    }

    public String encryptWithSalt(String text, String key) {
        SecretKey spec = getKeySpec(key);
        try {
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);

            cipher.init(Cipher.ENCRYPT_MODE, spec);

            Base64 base64Encoder = new Base64();

            // 加盐后的初次加密，结果经 BASE64 编码后反转
            byte[] saltedBytes = wrapWithSaltBytes(text.getBytes(CHARACTER_SET));

            byte[] base64 = base64Encoder.encode(cipher.doFinal(saltedBytes));
            // Reversing the Base64 text is undone in decryptWithSalt before the inner Base64
            // decode.
            String reverse = SthStringUtils.reverse(new String(base64, CHARACTER_SET));

            // 对反转结果再次加盐加密
            byte[] saltWrapped = wrapWithSaltBytes(reverse.getBytes(CHARACTER_SET));
            byte[] encrypted = cipher.doFinal(saltWrapped);
            byte[] base64EncodedEncrypted = base64Encoder.encode(encrypted);

            return new String(base64EncodedEncrypted, CHARACTER_SET);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
                | BadPaddingException | InvalidKeyException ex) {
            // Checked cryptography exceptions are rethrown as the unchecked SecurityException,
            // keeping the original as the cause.
            throw new SecurityException(ex.getMessage(), ex);
        }
    }

    protected byte[] wrapWithSaltBytes(byte[] bytes) {
        byte[] prefix = getRandomBytes(SALT_LENGTH);
        byte[] postfix = getRandomBytes(SALT_LENGTH);

        byte[] saltPrefixed = ArrayUtils.addAll(prefix, bytes);
        return ArrayUtils.addAll(saltPrefixed, postfix);
    }

    protected byte[] removeSaltBytes(byte[] bytes) {
        // Drops the first and last SALT_LENGTH bytes, matching wrapWithSaltBytes; a 9-byte input
        // yields bytes 2 to 6, i.e. 5 bytes.
        return ArrayUtils.subarray(bytes, SALT_LENGTH, bytes.length - SALT_LENGTH);
    }

    private byte[] getRandomBytes(int size) {
        // A SecureRandom is created on every call, so nothing is shared between threads.
        Random random = new SecureRandom();
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);

        return bytes;
    }

    public String decryptWithSalt(String encryptedText, String key) {
        // Applied before decoding so that text whose '+' characters were turned into spaces still
        // decodes correctly.
        encryptedText = refineEncryptedText(encryptedText);

        SecretKey spec = getKeySpec(key);
        try {
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, spec);

            Base64 base64Encoder = new Base64();

            // Reverses the outer layer: Base64 decode, decrypt, strip salt, leaving the reversed
            // inner Base64 string.
            String decryptedReversedText = new String(removeSaltBytes(cipher.doFinal(base64Encoder.decode(encryptedText))), CHARACTER_SET);
            String reverse = SthStringUtils.reverse(decryptedReversedText);
            // Undoing the reversal restores the inner Base64 text; decoding, decrypting and
            // stripping its salt gives the original string.
            return new String(removeSaltBytes(cipher.doFinal(base64Encoder.decode(reverse))), CHARACTER_SET);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
                | BadPaddingException | InvalidKeyException ex) {
            throw new SecurityException(ex.getMessage(), ex);
        }
    }

    protected String refineEncryptedText(String encryptedText) {
        // 还原传输中被替换为空格的 '+'
        return encryptedText.replace(' ', '+');
    }


    /**
     * 基于 AES 算法进行加密
     *
     * @param text 待加密字符串
     * @param key 加密密钥字符串
     * @return 加密后字符串
     */
    public String encryptWithoutSalt(String text, String key) {
        SecretKeySpec spec = getKeySpec(key);

        try {
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);

            cipher.init(Cipher.ENCRYPT_MODE, spec);

            Base64 base64Encoder = new Base64();

            // 初次加密，结果经 BASE64 编码
            byte[] base64 = base64Encoder.encode(cipher.doFinal(text.getBytes(CHARACTER_SET)));

            String base64Encoded = new String(base64, CHARACTER_SET);
            String reversedEncrypted = SthStringUtils.reverse(base64Encoded);

            // 对反转结果再次加密
            byte[] encoded = base64Encoder.encode(cipher.doFinal(reversedEncrypted.getBytes(CHARACTER_SET)));

            return new String(encoded, CHARACTER_SET);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
                | BadPaddingException | InvalidKeyException ex) {
            throw new SecurityException(ex.getMessage(), ex);
        }
    }

    /**
     * 基于 AES 算法进行解密
     *
     * @param encryptedText 加密字符串
     * @param key 加密密钥字符串，需和加密时使用的密钥相同，否则无法正确解密
     * @return java.lang.String 解密后的字符串
     */
    public String decryptWithoutSalt(String encryptedText, String key) {

        try {
            // Decryption order mirrors encryptWithoutSalt: decode, decrypt, reverse, decode,
            // decrypt; no bytes are stripped, because no salt was added.
            encryptedText = refineEncryptedText(encryptedText);

            SecretKeySpec spec = getKeySpec(key);

            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, spec);

            Base64 base64Encoder = new Base64();

            byte[] base64Decoded = base64Encoder.decode(encryptedText);
            String reversedBase64Decoded = new String(cipher.doFinal(base64Decoded), CHARACTER_SET);

            String unreversedBase64Decoded = SthStringUtils.reverse(reversedBase64Decoded);
            return new String(cipher.doFinal(base64Encoder.decode(unreversedBase64Decoded)), CHARACTER_SET);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
                | BadPaddingException | InvalidKeyException ex) {
            throw new SecurityException(ex.getMessage(), ex);
        }
    }

    protected SecretKeySpec getKeySpec(String key) {
        // The key string is hashed first, so keys of any length map to a fixed-size key through
        // convertKeyToBytes.
        byte[] keyBytes = convertKeyToBytes(irreversibleEncryptBase64(key));
        return new SecretKeySpec(keyBytes, ENCRYPTION_ALGORITHM);
    }

    static byte[] convertKeyToBytes(String key) {
        Base64 base64Encoder = new Base64();
        // Uses the Base64 bytes of the string as key material, not the decoded bytes.
        byte[] base64EncodedKeyBytes = base64Encoder.encode(key.getBytes(CHARACTER_SET));
        byte[] keyBytes = new byte[KEY_BYTE_SIZE];

        // An encoding of exactly 16 bytes is returned as it is, without copying.
        if (base64EncodedKeyBytes.length == keyBytes.length) {
            return base64EncodedKeyBytes;
        } else if (base64EncodedKeyBytes.length > KEY_BYTE_SIZE) {
            // Longer encodings keep only their first 16 bytes.
            System.arraycopy(base64EncodedKeyBytes, 0, keyBytes, 0, keyBytes.length);
            return keyBytes;
        }

        // Shorter encodings are padded with zeros; a 9-byte string encodes to 12 bytes, leaving
        // bytes 12 to 15 zero.
        for (int i = 0; i < KEY_BYTE_SIZE; i++) {
            if (i < base64EncodedKeyBytes.length) {
                keyBytes[i] = base64EncodedKeyBytes[i];
            } else {
                keyBytes[i] = 0;
            }
        }

        return keyBytes;
    }

    /**
     * 不可逆加密，对 {@link Md5Utils#getMD5Base64(String)} 的结果再做 SHA-256
     *
     * @param str 待加密字符串
     * @return String 不可逆加密算法加密后的字符串
     */
    public String irreversibleEncryptBase64(String str) {
        try {
            // Runtime failures from the hash helpers are rethrown as SecurityException; getKeySpec
            // relies on this method to derive every AES key.
            return SHAUtils.getSHA256(Md5Utils.getMD5Base64(str));
        } catch (RuntimeException ex) {
            throw new SecurityException(ex.getMessage(), ex);
        }
    }

    /**
     * 不可逆加密，对 {@link Md5Utils#getMD5(String)} 的结果再做 SHA-256
     *
     * @param str 待加密字符串
     * @return String 不可逆加密算法加密后的字符串
     */
    public String irreversibleEncrypt(String str) {
        try {
            // Differs from irreversibleEncryptBase64 only in the MD5 helper it calls, so the two
            // methods give different results for the same input.
            return SHAUtils.getSHA256(Md5Utils.getMD5(str));
        } catch (RuntimeException ex) {
            throw new SecurityException(ex.getMessage(), ex);
        }
    }

}
