// Stand-in for the GBA bootstrapping client (3GPP TS 33.220), a sign-in service that is not rebuilt here: the
// bootstrap runs AKA with the SIM against the operator's BSF, and neither can be had, so a bootstrap gives no result
// (null), which GBAHelper answers with a failure. getKs derives a NAF key from the keys of a bootstrap as the
// specification's key derivation does: HMAC-SHA-256 over CK||IK of 0x01, "gba-me", RAND, IMPI and the NAF id (the
// FQDN followed by the protocol's name), each with its two-byte length.
package com.obvalin.gba;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Bootstrapping {

    public static class AkaResult {
        private byte[] ck;
        private byte[] ik;
        private byte[] rand;

        public byte[] getCk() {
            return ck;
        }

        public byte[] getIk() {
            return ik;
        }

        public byte[] getRand() {
            return rand;
        }
    }

    public static class Result {
        private String btid;
        private String lifetime;
        private AkaResult akaResult;

        public String getBtid() {
            return btid;
        }

        /** UTC, as yyyy-MM-dd'T'HH:mm:ss'Z'. */
        public String getLifetime() {
            return lifetime;
        }

        public AkaResult getAkaResult() {
            return akaResult;
        }
    }

    public Result bootstrapping(Context context, String impi, int subId) {
        return null;
    }

    public static byte[] getKs(Context context, String fqdn, String impi, String protocol, byte[] ck, byte[] ik,
            byte[] rand) {
        try {
            ByteArrayOutputStream key = new ByteArrayOutputStream();
            key.write(ck);
            key.write(ik);
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            s.write(1);
            byte[][] params = {"gba-me".getBytes(StandardCharsets.UTF_8), rand, bytes(impi),
                    (fqdn + protocol).getBytes(StandardCharsets.UTF_8)};
            for (byte[] p : params) {
                s.write(p);
                s.write(p.length >> 8);
                s.write(p.length);
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA256"));
            return mac.doFinal(s.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(String s) {
        return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
    }
}
