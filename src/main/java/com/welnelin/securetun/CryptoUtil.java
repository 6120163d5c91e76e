package com.welnelin.securetun;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/** Encrypts the login for the tunnel server with its RSA public key. */
public class CryptoUtil {
    /** The tunnel server's public key, X.509, Base64. */
    static final String SERVER_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAukU3nDxUWXv6d51KPe5jqPCjQ4WNE61deSFTtOJJX/Mkud4azpmdsWQacic6FK2ka0LvTIUaz8ya/uii8ACMbw9l81GQhc4VS4bfjPSl+iMS6lOv1LvsxWyKGf06DriPSRUeoM/kVZXrH8cn30VCPGrDRsoxGp37JasTsIdmel6tS2clF6vRxaoodHC7sU8eP7+Lpwr945FrIytaHoUuqyFeoEHrs7u3rjCBhDOMZYDuU6/16gYJnkvnzY8/6/brf9Q2GwLtUuIGhjIoFghNEQMlEOX8bJShGsMZLB/rpn9UBwFEXF8kBi4bROJ2JDzjrNcf6IypCa65Mbonp9LacwIDAQAB";

    /** RSA/ECB/PKCS1Padding with the server's key, as Base64 text. */
    static String encryptRsa(String text) throws GeneralSecurityException {
        // The key is parsed again on every call. Nothing is cached between logins.
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(SERVER_PUBLIC_KEY, Base64.NO_WRAP)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 padding takes 11 bytes, so the UTF-8 text must be at most the key size in
        // bytes minus 11, or doFinal throws. The padding is random, so the same text encrypts
        // differently each time. NO_WRAP keeps the result on one line.
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
