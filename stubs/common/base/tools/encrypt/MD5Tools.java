package common.base.tools.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's own digest helper, which no registry serves: HMAC-MD5 as lower-case hex, under
 * this stand-in's own fixed key.
 */
public class MD5Tools {

    private static final byte[] HMAC_KEY = "common.session".getBytes(StandardCharsets.UTF_8);

    public static String hmacMd5(String text) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(HMAC_KEY, "HmacMD5"));
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacMD5 is not available", e);
        }
    }
}
