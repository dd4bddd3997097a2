/*
 * Encryption turns the string's UTF-8 bytes into ciphertext and returns it as Base64 without line
 * breaks; decryption Base64-decodes with DEFAULT flags and reverses that. Each call builds a new
 * key factory, key and cipher from the stored password, so calls share no cipher state. A null
 * argument is treated as empty input. For example, encrypting null gives one 8-byte padding block,
 * which becomes 12 Base64 characters.
 */
package kpn.soft.dev.kpntunnel.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password based encryption of strings (PBEWithMD5AndDES, fixed salt, 20 iterations),
 * producing and reading Base64 text.
 */
public class PasswordCipher
{
    private final String charset;
    private char[] password;
    private final byte[] salt;


    public PasswordCipher(String password)
    {
        this.charset = "utf-8";
        this.password = null;
        // "INFORNET" is eight ASCII bytes, the 8-byte salt length that PBEWithMD5AndDES requires;
        // the same salt is used for every call.
        this.salt = "INFORNET".getBytes();

        // A null password throws NullPointerException here.
        this.password = password.toCharArray();
    }

    public String encrypt(String property)
            throws NoSuchAlgorithmException, UnsupportedEncodingException,
            InvalidKeySpecException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException
    {
        byte []d = {};
        if (property != null)
            d = property.getBytes(charset);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        SecretKey key = keyFactory.generateSecret(new PBEKeySpec(this.password));
        Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
        pbeCipher.init(Cipher.ENCRYPT_MODE, key,
                new PBEParameterSpec(this.salt, 20));

        // The Base64 output is ASCII, so decoding it as UTF-8 gives the same text.
        return new String(Base64.encode(pbeCipher.doFinal(d),
                Base64.NO_WRAP), charset);

    }

    public String decrypt(String property)
            throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeySpecException,
            NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException
    {
        byte []d = {};
        // The DEFAULT flags also accept line breaks in the input, so text from encrypt or wrapped
        // Base64 both decode.
        if (property != null)
            d = Base64.decode(property, Base64.DEFAULT);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        SecretKey key = keyFactory.generateSecret(new PBEKeySpec(this.password));
        Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
        pbeCipher.init(Cipher.DECRYPT_MODE, key,
                new PBEParameterSpec(this.salt, 20));

        // A wrong password or altered ciphertext usually fails the padding check and throws
        // BadPaddingException instead of returning text.
        return new String(pbeCipher.doFinal(d), charset);
    }
}
