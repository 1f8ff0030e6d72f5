/*
 * Exercises UpdatePolicy.verify without Robolectric. An entry is turned into JSON bytes, signed
 * with SHA256withRSA, and wrapped with its signature in a Base64 envelope. It is then checked
 * against a fixed package, installed version 54 and a fixed clock. Accepted entries come back with
 * their fields; each refusal must be a SecurityException whose message names the broken rule.
 */
package com.valbezo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class UpdatePolicyTest {
    private static final String PACKAGE = "online.isara.android.preview";
    /**
     * Fixed so expiry results do not depend on the real clock.
     */
    private static final long NOW = 1_800_000_000L;
    private static final String URL = "https://updates.example/download/android/preview/client-android-55.apk";
    private static KeyPair keys;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    /**
     * A valid entry: issued 60 before NOW, expiring 86400 after it, version 55 over the installed
     * 54, and a lowercase 64-character hex digest.
     */
    private static JSONObject entry() throws Exception {
        return new JSONObject().put("schema", 1).put("package", PACKAGE).put("channel", "preview")
                .put("issued", NOW - 60).put("expires", NOW + 86400).put("version", 55)
                .put("bytes", 4096).put("sha256", "0f".repeat(32)).put("url", URL).put("name", "0.3.0-beta.55");
    }

    private static JSONObject envelope(byte[] payload, PrivateKey key) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(payload);
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign()));
    }

    private static UpdatePolicy verify(JSONObject document) throws Exception {
        return UpdatePolicy.verify(document.toString().getBytes(UTF_8), keys.getPublic(), PACKAGE, 54, NOW);
    }

    private static JSONObject signed(JSONObject entry) throws Exception {
        return envelope(entry.toString().getBytes(UTF_8), keys.getPrivate());
    }

    @Test
    public void acceptsASignedEntryAndReturnsItsFields() throws Exception {
        UpdatePolicy policy = verify(signed(entry()));
        assertEquals(55, policy.version);
        assertEquals("0.3.0-beta.55", policy.name);
        assertEquals(URL, policy.url);
        assertEquals("0f".repeat(32), policy.sha256);
        assertEquals(4096, policy.bytes);
        // Version 54, equal to the installed one, is accepted too; 53 is refused as a rollback
        // below.
        assertEquals(54, verify(signed(entry().put("version", 54))).version);
    }

    private static void assertRefused(String reason, JSONObject document) throws Exception {
        try {
            verify(document);
            fail("passed, expected " + reason);
        } catch (SecurityException refused) {
            assertEquals(reason, refused.getMessage());
        }
    }

    @Test
    public void refusesOversizedOrBadlySignedEnvelopes() throws Exception {
        // The padding sits outside the signed payload, so the signature still holds and only the
        // envelope's size is refused.
        assertRefused("metadata_size", signed(entry()).put("padding", "x".repeat(32768)));
        // Here the signed payload itself is too large, so the reason names it, not the envelope.
        assertRefused("signed_size", signed(entry().put("name", "x".repeat(8192))));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // Another key pair signs the same payload, so only the signature check fails.
        assertRefused("signature", envelope(entry().toString().getBytes(UTF_8), generator.generateKeyPair().getPrivate()));
    }

    @Test
    public void refusesEntriesThatBreakARule() throws Exception {
        // Each case: the reason, then the fields that differ from a valid entry.
        Object[][] cases = {
                {"product", "schema", 2}, {"product", "package", "other.app"}, {"product", "channel", "stable"},
                {"expiry", "issued", NOW + 301}, {"expiry", "expires", NOW},
                {"expiry", "issued", NOW + 200, "expires", NOW + 100},
                {"expiry", "expires", NOW - 60 + 31L * 86400L + 1},
                {"rollback", "version", 53},
                {"artifact", "bytes", 0}, {"artifact", "bytes", UpdatePolicy.MAX_APK + 1},
                {"artifact", "sha256", "0F".repeat(32)},
                {"url", "url", URL.replace("https:", "http:")}, {"url", "url", URL.replace("updates.example", "evil.example")},
                {"url", "url", URL.replace("example/", "example:8443/")}, {"url", "url", URL.replace("//", "//user@")},
                {"url", "url", URL + "?x=1"}, {"url", "url", URL + "#x"}, {"url", "url", URL.replace("-55.apk", "-beta.apk")},
                {"name", "name", "x".repeat(65)}, {"name", "name", "0.3.0\nbeta"},
        };
        // Worked expiry cases: issued 301 past NOW, expiry equal to NOW, expiry before issue, and
        // expiry one past 31 × 86400 after the valid issue time NOW - 60. Uppercase hex, a port,
        // user info, a query, a fragment or a file name without the version each break a rule as
        // well.
        for (Object[] c : cases) {
            JSONObject entry = entry();
            // Later elements are name, value pairs that overwrite the valid entry's fields, and
            // the result is still properly signed, so the named rule is the only one broken.
            for (int i = 1; i < c.length; i += 2) entry.put((String) c[i], c[i + 1]);
            assertRefused((String) c[0], signed(entry));
        }
    }
}
