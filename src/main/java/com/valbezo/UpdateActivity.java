/*
 * Shows a one-screen updater that checks a signed feed, downloads the announced APK and hands it
 * to the system installer. The action button moves through three stages held in fields: with no
 * candidate it runs check, once check stores a candidate it runs download, and once download sets
 * verifiedApk it runs install. Network and file work run on one background thread at a time
 * through work, which reports back with runOnUiThread. When launched with the startup extra, a 4.5
 * second deadline and any result that needs no user choice go on to MainActivity through leave,
 * which the shared cancelled flag makes act at most once.
 */
package com.valbezo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.github.valbezo.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

public final class UpdateActivity extends Activity {
    /**
     * Set once by leave or onDestroy; background read loops poll it to abort, and UI callbacks
     * check it so nothing changes on screen after leaving.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted only in startup mode; if it fires, the screen is left even though the check has not
     * answered.
     */
    private final Runnable checkDeadline = this::leave;
    private TextView status;
    private Button action;
    /**
     * True when started with the startup extra; leave then opens MainActivity instead of only
     * finishing.
     */
    private boolean startup;
    /**
     * Written from the worker's UI callback and read on the click path, hence volatile; it stops
     * work from starting a second task.
     */
    private volatile boolean busy;
    private Object backCallback;
    /**
     * Verified feed entry for a newer version; once set, the action button runs download instead
     * of check.
     */
    private UpdatePolicy candidate;
    /**
     * Set only after a download passes every check and is renamed into place; install verifies it
     * again before use.
     */
    private File verifiedApk;

    private void leave() {
        // getAndSet turns every call after the first into a no-op, so the deadline, the back
        // button and a result together still start MainActivity at most once.
        if (cancelled.getAndSet(true)) return;
        handler.removeCallbacks(checkDeadline);
        if (startup) startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Handles back on older releases; on API 33 and later BackApi33 also routes back gestures to
     * leave.
     */
    @Override
    public void onBackPressed() { leave(); }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: 48 at density 2.75 gives 132.5, which
     * the cast truncates to 132.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    private GradientDrawable surface(int fill, int line) {
        GradientDrawable out = new GradientDrawable();
        out.setColor(fill);
        out.setCornerRadius(dp(4));
        out.setStroke(dp(1), line);
        return out;
    }

    private Button button(String text, boolean primary) {
        Button out = new Button(this);
        out.setText(text);
        out.setAllCaps(false);
        out.setTextSize(16);
        out.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Enabled buttons use the bright color; the empty state set matches every other state, so
        // the text greys out while work disables the button.
        out.setTextColor(new ColorStateList(
                new int[][] {new int[] {android.R.attr.state_enabled}, new int[0]},
                new int[] {primary ? 0xFFEEE0B9 : 0xFFD3D4D0, 0xFF85847C}));
        out.setBackground(surface(primary ? 0xFF393226 : 0xFF252829, primary ? 0xFFAA9056 : 0xFF56554D));
        out.setMinHeight(dp(48));
        out.setPadding(dp(16), dp(8), dp(16), dp(8));
        return out;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        startup = getIntent().getBooleanExtra("startup", false);
        // Kept in a field so that onDestroy can unregister the same callback.
        if (Build.VERSION.SDK_INT >= 33) backCallback = BackApi33.register(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xFF191D1F);
        // Pads the scroll view by the system bars, and on API 30 and later by cutouts too, so the
        // panel is not drawn under them; the insets are returned as they are.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                v.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(20), dp(16), dp(20), dp(16));
        scroll.addView(root);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(24), dp(18), dp(24), dp(18));
        panel.setBackground(surface(0xFF252829, 0xFF655B45));
        // Panel width follows the screen, clamped between 220dp and 560dp.
        int available = getResources().getDisplayMetrics().widthPixels - dp(80);
        // On a 1080 px screen at density 3, available is 1080 - 240 = 840, which lies between 660
        // and 1680, so the panel is 840 px wide.
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(
                Math.min(dp(560), Math.max(dp(220), available)), LinearLayout.LayoutParams.WRAP_CONTENT);
        root.addView(panel, panelParams);

        TextView brand = new TextView(this);
        brand.setText("ISARA");
        brand.setTextColor(0xFFE8D29C);
        brand.setTextSize(24);
        brand.setTypeface(Typeface.create("serif", Typeface.BOLD));
        brand.setLetterSpacing(0.12f);
        brand.setGravity(Gravity.CENTER);
        panel.addView(brand);

        TextView subtitle = new TextView(this);
        subtitle.setText("CLIENT UPDATES");
        subtitle.setTextColor(0xFFBBA77A);
        subtitle.setTextSize(11);
        subtitle.setLetterSpacing(0.16f);
        subtitle.setGravity(Gravity.CENTER);
        panel.addView(subtitle);

        status = new TextView(this);
        status.setTextColor(0xFFE0DED6);
        status.setTextSize(15);
        status.setGravity(Gravity.CENTER);
        status.setLineSpacing(dp(3), 1f);
        status.setPadding(0, dp(16), 0, dp(16));
        panel.addView(status);

        action = button("Check for updates", true);
        panel.addView(action, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));
        // Checks the stages from last to first, so a verified file wins over a pending candidate.
        action.setOnClickListener(v -> {
            if (verifiedApk != null) install();
            else if (candidate != null) download();
            else check();
        });

        // In startup mode the secondary button skips the update and continues to the game.
        Button back = button(startup ? "Play current version" : "Back to Isara", false);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        backParams.topMargin = dp(10);
        panel.addView(back, backParams);
        back.setOnClickListener(v -> leave());

        setContentView(scroll);
        status.setText("Installed: 0.3.0-beta.54\nAndroid Beta. Your profile is kept when updating.\nAndroid will ask you to confirm installation.");
        if (startup) {
            // On startup, give the check a limited time before continuing to the game.
            handler.postDelayed(checkDeadline, 4500L);
            // The check starts right after the deadline is posted; whichever finishes first
            // decides when the screen is left.
            check();
        }
    }

    private void message(String text) {
        // Can be called from the worker thread; the text is dropped once the activity is finishing
        // or destroyed.
        runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) status.setText(text); });
    }

    private void work(Runnable task) {
        // A request made while a task runs is ignored, not queued.
        if (busy) return;
        busy = true;
        action.setEnabled(false);
        // The finally block clears busy and enables the button on the UI thread whether the task
        // returned or threw.
        new Thread(() -> {
            try { task.run(); }
            finally { runOnUiThread(() -> { busy = false; if (!isFinishing() && !isDestroyed()) action.setEnabled(true); }); }
        }, "IsaraUpdate").start();
    }

    private HttpsURLConnection connect(String address) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
        // Redirects are not followed, so a 3xx reply fails the 200 check below instead of moving
        // to another address.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        // Asks for an uncompressed body, so the byte counts checked later are the raw bytes sent.
        connection.setRequestProperty("Accept-Encoding", "identity");
        // Any status other than 200 becomes an IOException, which callers report as the service
        // being unavailable.
        if (connection.getResponseCode() != 200) {
            connection.disconnect();
            throw new IOException("http");
        }
        return connection;
    }

    private byte[] read(InputStream in, int limit) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            if (cancelled.get()) throw new IOException("cancelled");
            // Throws as soon as the total would pass limit: with limit 2048, a first read of 4096
            // bytes fails before anything is written. It is a SecurityException, so check reports
            // it as a verification failure.
            if (out.size() + n > limit) throw new SecurityException("size");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void check() {
        work(() -> {
            try {
                message("Checking the signed Isara update…");
                // Any exception from this call ends the check through the catch blocks below,
                // before the key is loaded or the feed is fetched.
                PackGate.verifySigner(this);
                PublicKey release;
                // The RSA public key is read from assets with a 2048-byte cap, and it is the key
                // that verifies the feed signature.
                try (InputStream key = getAssets().open("qa-public.der")) {
                    release = KeyFactory.getInstance("RSA").generatePublic(
                            new X509EncodedKeySpec(read(key, 2048)));
                }
                HttpsURLConnection metadata = connect(UpdatePolicy.FEED);
                byte[] body;
                // The body is capped at 32768 bytes, the same limit that UpdatePolicy.verify
                // enforces.
                try (InputStream in = metadata.getInputStream()) { body = read(in, 32768); }
                finally { metadata.disconnect(); }
                // The clock is passed in seconds to match the feed's times.
                UpdatePolicy policy = UpdatePolicy.verify(body, release, getPackageName(),
                        BuildConfig.VERSION_CODE, System.currentTimeMillis() / 1000L);
                // The result is applied on the UI thread and dropped if the user has already left.
                runOnUiThread(() -> {
                    if (cancelled.get() || isFinishing() || isDestroyed()) return;
                    // An answer that arrives in time cancels the startup deadline.
                    handler.removeCallbacks(checkDeadline);
                    // verify rejects lower versions, so an equal version means up to date and any
                    // other version is newer.
                    if (policy.version == BuildConfig.VERSION_CODE) {
                        if (startup) leave();
                        else status.setText("You have the latest available Android Beta: 0.3.0-beta.54");
                    } else {
                        candidate = policy;
                        // The size is rounded up to whole MiB: 1048576 bytes shows as 1 MB and
                        // 1048577 bytes as 2 MB.
                        status.setText("A new Isara update is available: " + policy.name
                                + "\nDownload: " + ((policy.bytes + 1048575L) / 1048576L) + " MB"
                                + "\nYour settings and map markers will be kept."
                                + "\nAndroid will ask you to confirm installation.");
                        action.setText("Download update");
                    }
                });
            } catch (SecurityException tampered) {
                // SecurityException stands for a failed integrity or size check, such as the caps
                // in read or the checks in verify.
                checkFailed("Update verification failed. Nothing was installed.\nYou can keep using the current client.");
            } catch (Exception unavailable) {
                // Any other exception, such as a network, HTTP status or JSON error, is shown as
                // the service being unavailable.
                checkFailed("The update service is unavailable. Nothing was changed.\nTry again later or use the official Isara download page.");
            }
        });
    }

    private void checkFailed(String text) {
        runOnUiThread(() -> {
            if (cancelled.get() || isFinishing() || isDestroyed()) return;
            handler.removeCallbacks(checkDeadline);
            // In startup mode a failure is not shown; the user goes straight on to MainActivity.
            if (startup) leave(); else status.setText(text);
        });
    }

    private static String hex(byte[] raw) {
        StringBuilder out = new StringBuilder();
        // Writes two lower-case hex digits per byte, with b & 0xff preventing sign extension,
        // which matches the lower-case hash that verify requires.
        for (byte b : raw) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    private void verifyApk(File file, UpdatePolicy policy) throws Exception {
        // The checks run cheapest first: size, then a SHA-256 of the whole file, then package
        // metadata.
        if (file.length() != policy.bytes) throw new SecurityException("size");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) digest.update(buffer, 0, n);
        }
        if (!hex(digest.digest()).equals(policy.sha256)) throw new SecurityException("hash");
        // Reads the archive without installing it; it must name this package, carry exactly the
        // policy's version code and include signing info.
        PackageInfo upstream = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        if (upstream == null || !getPackageName().equals(upstream.packageName)
                || upstream.getLongVersionCode() != policy.version || upstream.signingInfo == null) {
            throw new SecurityException("apk_metadata");
        }
        // The APK must carry exactly one signer whose certificate digest matches the pinned one.
        Signature[] signers = upstream.signingInfo.getApkContentsSigners();
        if (signers.length != 1) throw new SecurityException("apk_signer");
        // Hashes the certificate bytes and compares the hex form with a fixed value.
        String signer = hex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()));
        if (!signer.equals("be9470111eea483926b1905a58bd7cb509aec59305dfba2fb997a31682618d9f")) {
            throw new SecurityException("apk_signer");
        }
    }

    private void download() {
        work(() -> {
            // The file names are fixed, so each download replaces the previous one.
            File dir = new File(getCacheDir(), "updates");
            File part = new File(dir, "candidate.part");
            File ready = new File(dir, "candidate.apk");
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("storage");
                // Needs the APK size plus 32 MiB of free space before anything is downloaded.
                if (dir.getUsableSpace() < candidate.bytes + 33554432L) throw new IOException("space");
                // Old files are deleted first so a stale APK never sits beside a new partial file.
                ready.delete();
                part.delete();
                HttpsURLConnection connection = connect(candidate.url);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long copied = 0;
                try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[65536];
                    long lastUi = 0;
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        if (cancelled.get()) throw new IOException("cancelled");
                        copied += n;
                        // Stops as soon as the server sends more than announced, before the extra
                        // bytes are written.
                        if (copied > candidate.bytes) throw new SecurityException("size");
                        out.write(buffer, 0, n);
                        digest.update(buffer, 0, n);
                        // Reports progress at most about every 500 ms, and on the first chunk
                        // because lastUi starts at 0; 50 MiB of a 100 MiB APK shows 50%.
                        if (System.currentTimeMillis() - lastUi > 500) {
                            lastUi = System.currentTimeMillis();
                            long percent = (100L * copied) / candidate.bytes;
                            message("Downloading verified update: " + percent + "%");
                        }
                    }
                    // Forces the data to storage before the file is hashed again and renamed.
                    out.getFD().sync();
                } finally { connection.disconnect(); }
                // A short body also fails here, because copied must equal the announced size
                // exactly.
                if (copied != candidate.bytes || !hex(digest.digest()).equals(candidate.sha256)) {
                    throw new SecurityException("hash");
                }
                // verifyApk repeats the size and hash checks on the file as written and adds the
                // package and signer checks.
                verifyApk(part, candidate);
                // Only a fully verified file gets the .apk name that install uses.
                if (!part.renameTo(ready)) throw new IOException("rename");
                // Set after the rename, so the button only switches to install for a checked file.
                verifiedApk = ready;
                message("Update verified. Tap Install, then confirm in Android.\nYour current client stays installed until the update succeeds.");
                runOnUiThread(() -> action.setText("Install update"));
            } catch (Exception unavailable) {
                // Any failure removes both files and clears verifiedApk; candidate stays set, so
                // the next tap tries the download again.
                part.delete();
                ready.delete();
                verifiedApk = null;
                message("The update could not be downloaded or verified. Nothing was installed.\nCheck your connection and free storage, then retry.");
            }
        });
    }

    private void install() {
        try {
            if (verifiedApk == null || candidate == null) return;
            // Hashes and inspects the cached file again on the UI thread right before handing it
            // to the installer.
            verifyApk(verifiedApk, candidate);
            // Without permission to install unknown apps, the user is sent to that settings page
            // and must tap Install again afterwards.
            if (!getPackageManager().canRequestPackageInstalls()) {
                message("Allow updates from Isara in Android, then return and tap Install.\nThis permission is only for installing the signed client.");
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
                return;
            }
            // getUriForFile needs a FileProvider with this authority; the read grant lets the
            // installer open the file.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", verifiedApk);
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception unavailable) {
            message("Android could not open the installer. Your current client is unchanged.");
        }
    }

    /**
     * Callers only reach this class behind an SDK 33 check, because the back-invocation types
     * exist only on API 33 and later.
     */
    private static final class BackApi33 {
        static Object register(UpdateActivity owner) {
            android.window.OnBackInvokedCallback callback = () -> owner.leave();
            owner.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            // Returned as Object so the activity's field needs no API 33 type.
            return callback;
        }
        static void unregister(UpdateActivity owner, Object callback) {
            owner.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    (android.window.OnBackInvokedCallback) callback);
        }
    }

    @Override
    public void onDestroy() {
        // Stops any running read or download loop at its next chunk and turns later calls to leave
        // into no-ops.
        cancelled.set(true);
        handler.removeCallbacks(checkDeadline);
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
            BackApi33.unregister(this, backCallback);
        }
        super.onDestroy();
    }
}
