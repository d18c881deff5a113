package ru.dalretra.android.zenplugin;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a plugin script (or ZPAPI.js) is the one that was published: the ".sign" file
 * beside it must hold the DER encoded SHA256withECDSA signature of the script's bytes, made with
 * the private key of PUBLIC_KEY (e.g. openssl dgst -sha256 -sign key.pem -out f.js.sign f.js).
 */
class ZPVerifier {
    private static final String PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAErhvJBTEfbr2JAKT79yR03ohii1Oj" +
            "5A6Hw6DUaKgbqqHxWvJaDH8/piy2NURfpguKb6Ndhg4ohHJkw4NeJrRq2Q==";

    private static PublicKey sPublicKey;

    private static synchronized PublicKey getPublicKey() throws Exception {
        if (sPublicKey == null) {
            sPublicKey = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
        }
        return sPublicKey;
    }

    // A missing or malformed signature fails the check.
    static boolean verifyFile(byte[] data, byte[] sign) {
        if (data == null || sign == null)
            return false;
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(getPublicKey());
            signature.update(data);
            return signature.verify(sign);
        } catch (Exception e) {
            return false;
        }
    }
}
