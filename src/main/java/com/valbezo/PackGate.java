/*
 * Gates startup behind integrity checks. onCreate builds a splash card in code, then a worker
 * thread runs verify. verify first requires the APK to have exactly one signer whose certificate
 * hash matches a build constant. It then streams the bundled pack asset through a SHA-256 digest
 * and an RSA signature check together. On success the UI thread opens UpdateActivity and finishes;
 * on any exception it hides the progress bar and shows a reinstall message. The cancelled flag is
 * shared between onDestroy and the worker so that no result is posted once the activity is gone.
 */
package com.valbezo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.valbezo.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** Verifies the APK signer and the bundled UI pack before starting the updater. */
public final class PackGate extends Activity {
    /**
     * Set by onDestroy and read by the worker before it posts to the UI thread; atomic because the
     * two run on different threads.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    private static String hex(byte[] d) {
        StringBuilder b = new StringBuilder();
        // Masking with 255 turns negative bytes into 00 to ff, so byte -1 becomes "ff", giving two
        // lowercase characters per byte, which the equals() comparisons against the build
        // constants rely on.
        for (byte v : d) b.append(String.format(Locale.ROOT, "%02x", v & 255));
        return b.toString();
    }

    /** Reads a small asset, refusing anything larger than {@code max} bytes. */
    private byte[] small(String n, int max) throws Exception {
        try (InputStream in = getAssets().open(n); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[1024]; int r;
            while ((r = in.read(b)) != -1) { if (out.size()+r > max) throw new SecurityException("metadata_size");
                out.write(b,0,r); }
            return out.toByteArray();
        }
    }

    public static void verifySigner(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        // Only the current signers are read, so any count other than one is rejected before
        // hashing.
        Signature[] signers = info.signingInfo.getApkContentsSigners();
        if (signers.length != 1 ||
            !hex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()))
                .equals(BuildConfig.QA_SIGNER_SHA256)) throw new SecurityException("apk_signer");
    }

    private void verify() throws Exception {
        // The signer is checked first, so a wrongly signed APK fails before any asset is read.
        verifySigner(this);

        // The public key is read from an asset capped at 2048 bytes and parsed as an X.509
        // SubjectPublicKeyInfo encoding.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(small("qa-public.der", 2048)));
        java.security.Signature sig = java.security.Signature.getInstance("SHA256withRSA"); sig.initVerify(key);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long size = 0;
        try (InputStream in = getAssets().open("isara-ui.zip")) {
            byte[] b = new byte[65536]; int r;
            // The pack is read once in 64 KiB chunks feeding both the signature and the digest;
            // the cap 201326592 is 192 × 1024 × 1024, so anything past 192 MiB fails with
            // pack_size.
            while ((r = in.read(b)) != -1) { size += r; if (size > 201326592L) throw new SecurityException("pack_size"); sig.update(b,0,r); digest.update(b,0,r); }
        }
        // An empty pack fails outright, and the short-circuit means the signature asset is only
        // read and checked once the digest has matched.
        if (size==0L || !hex(digest.digest()).equals(BuildConfig.PACK_SHA256) || !sig.verify(small("isara-ui.sig", 1024)))
            throw new SecurityException("pack_integrity");
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.i("IsaraPrivateQA", "BEGIN_CANDIDATE_BUILD_" + BuildConfig.VERSION_CODE);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(13, 22, 29));
        // The background image is optional, and a missing asset only skips it, leaving the plain
        // dark fill.
        try (InputStream in = getAssets().open("gate-background.png")) {
            ImageView bg = new ImageView(this);
            bg.setImageBitmap(BitmapFactory.decodeStream(in));
            bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bg.setAlpha(0.42f);
            root.addView(bg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } catch (IOException missing) {}

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(android.view.Gravity.CENTER);
        card.setPadding(32, 20, 32, 20);
        card.setBackgroundColor(0xd9141e26);
        // Caps the card at 360 dp but keeps 48 px of margin; at density 3 on a 1080 px screen this
        // is min(1080, 1032) = 1032 px.
        int cardWidth = Math.min((int)(360 * getResources().getDisplayMetrics().density),
                getResources().getDisplayMetrics().widthPixels - 48);
        root.addView(card, new FrameLayout.LayoutParams(cardWidth, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));

        TextView title = new TextView(this); title.setText("ISARA  7.4"); title.setTextSize(34);
        title.setTypeface(Typeface.SERIF, Typeface.BOLD); title.setTextColor(0xffe8d29c);
        title.setGravity(android.view.Gravity.CENTER); card.addView(title);
        TextView label = new TextView(this); label.setPadding(8, 16, 8, 18);
        label.setGravity(android.view.Gravity.CENTER); label.setTextSize(15); label.setTextColor(0xffe8e6df);
        label.setText("Preparing your adventure…"); card.addView(label);
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true); bar.setIndeterminateTintList(ColorStateList.valueOf(0xffd8b66b));
        card.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 8));
        TextView footer = new TextView(this); footer.setText("ANDROID  •  PUBLIC BETA");
        footer.setTextColor(0xffbaae94); footer.setTextSize(10); footer.setPadding(8, 18, 8, 0);
        card.addView(footer); setContentView(root);

        // Verification reads and hashes the whole pack, so it runs off the UI thread and reports
        // back through runOnUiThread.
        new Thread(() -> {
            try { verify(); Log.i("IsaraPrivateQA", "APK_AND_PACK_VERIFIED_BUILD_" + BuildConfig.VERSION_CODE);
                if (!cancelled.get()) runOnUiThread(() -> {
                    // cancelled may still be false when the task is posted, so finishing or
                    // destroyed state is checked again when it runs.
                    if (isFinishing() || isDestroyed()) return;
                    // The startup extra tells UpdateActivity it was reached from this gate; finish
                    // removes the gate from the back stack.
                    startActivity(new Intent(this, UpdateActivity.class).putExtra("startup", true));
                    finish();
                });
            } catch (Exception e) {
                if (!cancelled.get()) runOnUiThread(() -> {
                    bar.setVisibility(android.view.View.GONE);
                    label.setText("The client files could not be verified.\nPlease reinstall the official Isara package.");
                });
            }
        }, "IsaraPackVerification").start();
    }

    /**
     * Setting the flag before super stops the worker from posting further UI work for this
     * instance.
     */
    @Override public void onDestroy() { cancelled.set(true); super.onDestroy(); }
}
