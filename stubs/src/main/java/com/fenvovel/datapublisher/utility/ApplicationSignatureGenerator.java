// Stand-in for the data publisher client (com.fenvovel.datapublisher), which no registry serves.
// The upload server behind it cannot be had: this stand-in takes the files into a local folder.
package com.fenvovel.datapublisher.utility;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Signs an application id with its secret, as the publisher expects with each call. */
public final class ApplicationSignatureGenerator {

    private ApplicationSignatureGenerator() {
    }

    /** HMAC-SHA256 of the application id keyed with the secret, in lower-case hex. */
    public static String generate(String applicationId, String applicationSecret) throws Exception {
        if (applicationId == null || applicationSecret == null || applicationSecret.isEmpty()) {
            throw new IllegalArgumentException("An application id and secret are needed to sign");
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(applicationSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] sig = mac.doFinal(applicationId.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : sig) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
