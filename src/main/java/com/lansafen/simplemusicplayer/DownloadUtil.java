/*
 * Fetches a URL into a file, sending each progress message both to the caller's callback and to
 * DownloadToast, and clears the toast however the call ends. The caller only learns the outcome
 * from the boolean and its status messages; the exception itself is logged here and never
 * rethrown.
 */
package com.lansafen.simplemusicplayer;

import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

import org.slf4j.Logger;

public class DownloadUtil {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Downloads url to dest through a ".part" file that is moved into place only once it is
     * complete, so a broken download never leaves a file that isAvailable() would trust.
     * Progress goes to onStatus and the download toast. Returns true when the download failed.
     */
    public static boolean download(String url, Path dest, String label, Consumer<String> onStatus) {
        // The .part file sits in dest's own folder, so the final move stays within one directory.
        Path tmp = dest.resolveSibling(dest.getFileName() + ".part");
        try {
            Files.createDirectories(dest.toAbsolutePath().getParent());
            URLConnection conn = URI.create(url).toURL().openConnection();
            // Only HTTP connections are checked; an error status such as 404 becomes an exception,
            // so the catch below deletes the partial file and reports failure.
            if (conn instanceof HttpURLConnection http && http.getResponseCode() >= 400) {
                throw new java.io.IOException("HTTP " + http.getResponseCode() + " for " + url);
            }
            // This is -1 when the server sends no length, which selects the byte-count messages
            // below.
            long total = conn.getContentLengthLong();
            try (InputStream in = conn.getInputStream(); OutputStream out = Files.newOutputStream(tmp)) {
                byte[] buf = new byte[64 * 1024];
                long done = 0;
                int lastPct = -1;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    // With an unknown size the bytes so far are shown instead of a percentage.
                    int pct = total > 0 ? (int) (done * 100 / total) : (int) (done >> 20);
                    if (pct != lastPct) {
                        lastPct = pct;
                        String s = total > 0
                                ? "Downloading " + label + "... " + pct + "%"
                                : "Downloading " + label + "... " + (done >> 10) + " KB";
                        onStatus.accept(s);
                        DownloadToast.setStatus(s);
                    }
                }
            }
            Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
            return false;
        } catch (Exception e) {
            LOGGER.error("Failed to download {} from {}", label, url, e);
            // A failed cleanup is ignored so the caller still gets true.
            try { Files.deleteIfExists(tmp); } catch (Exception ignored) {}
            return true;
        } finally {
            // Runs after both return paths, so the toast is cleared whether the download worked or
            // not.
            DownloadToast.clear();
        }
    }
}
