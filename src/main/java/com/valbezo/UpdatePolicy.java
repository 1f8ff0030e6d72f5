/*
 * Checks a signed update feed and turns it into a fixed description of one APK. verify parses a
 * JSON envelope and checks an RSA SHA-256 signature over the base64 payload with the given key. It
 * then checks the payload's product, time window, version, size, hash, download URL and display
 * name, and throws SecurityException when any of them is rejected.
 */
package com.valbezo;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;

public final class UpdatePolicy {
    public static final String FEED =
            "https://updates.example/download/android/preview/latest.json";
    /**
     * 192 MiB, the largest APK size a feed may announce.
     */
    public static final long MAX_APK = 192L * 1024L * 1024L;

    public final int version;
    public final String name;
    public final String url;
    public final String sha256;
    public final long bytes;

    private UpdatePolicy(int version, String name, String url, String sha256, long bytes) {
        this.version = version;
        this.name = name;
        this.url = url;
        this.sha256 = sha256;
        this.bytes = bytes;
    }

    public static UpdatePolicy verify(byte[] document, PublicKey root, String packageName,
            int installed, long now) throws Exception {
        // The size caps are checked before the signature, so oversized input is rejected without
        // being verified.
        if (document.length > 32768) throw new SecurityException("metadata_size");
        JSONObject envelope = new JSONObject(new String(document, StandardCharsets.UTF_8));
        byte[] payloadBytes = Base64.getDecoder().decode(envelope.getString("payload"));
        byte[] signature = Base64.getDecoder().decode(envelope.getString("signature"));
        if (payloadBytes.length > 8192 || signature.length > 1024) throw new SecurityException("signed_size");
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(root);
        verify.update(payloadBytes);
        if (!verify.verify(signature)) throw new SecurityException("signature");

        // Fields are read only from the signed payload bytes and never from the envelope.
        JSONObject payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        if (payload.getInt("schema") != 1 || !payload.getString("package").equals(packageName)
                || !payload.getString("channel").equals("preview")) {
            throw new SecurityException("product");
        }
        long issued = payload.getLong("issued");
        long expires = payload.getLong("expires");
        // Times are in seconds. issued may be at most 300 s ahead of now, and the window may be at
        // most 31 days. With now 1000, issued 1200 and expires 2000 pass, but issued 1400 fails.
        if (issued > now + 300 || expires <= now || expires <= issued || expires - issued > 31L * 86400L) {
            throw new SecurityException("expiry");
        }
        int remoteVersion = payload.getInt("version");
        // An equal version passes, so the caller can report that the client is up to date.
        if (remoteVersion < installed) throw new SecurityException("rollback");
        long size = payload.getLong("bytes");
        String hash = payload.getString("sha256");
        String address = payload.getString("url");
        if (size < 1 || size > MAX_APK || !hash.matches("[0-9a-f]{64}")) {
            throw new SecurityException("artifact");
        }
        URI uri = new URI(address);
        // Only the default port on that host and a single numbered APK path are allowed; a query,
        // fragment or user info is rejected.
        if (!"https".equals(uri.getScheme()) || !"updates.example".equals(uri.getHost())
                || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getQuery() != null
                || uri.getFragment() != null
                || !uri.getRawPath().matches("/download/android/preview/client-android-[0-9]+\\.apk")) {
            throw new SecurityException("url");
        }
        String label = payload.getString("name");
        // (?s) lets the dot match line breaks, so a control character anywhere in the name fails.
        if (label.length() > 64 || label.matches("(?s).*\\p{Cntrl}.*")) {
            throw new SecurityException("name");
        }
        return new UpdatePolicy(remoteVersion, label, address, hash, size);
    }
}
