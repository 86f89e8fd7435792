package common.config.tools.config;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the maker's own encrypted-settings reader, which no registry serves. A value is the Base64 of
 * AES-256-ECB (PKCS#5 padding) whose key is the SHA-256 of the key string the caller passes; the README shows
 * the openssl command that makes one. A missing or empty setting is returned as it is.
 */
public class ConfigAESTools {

    public static String getAESString(String name, String key) {
        String value = ConfigTools3.getString(name);
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        try {
            byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot decrypt setting " + name, e);
        }
    }
}
