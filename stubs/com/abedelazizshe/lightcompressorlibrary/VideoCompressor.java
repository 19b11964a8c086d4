// Stand-in for LightCompressor (not served): this host has no video codecs to re-encode with, so
// "compressing" writes each video unchanged to the file the storage configuration names, off the
// main thread, and reports on the main thread as the library does.
package com.abedelazizshe.lightcompressorlibrary;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.abedelazizshe.lightcompressorlibrary.config.Configuration;
import com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class VideoCompressor {

    /**
     * isStreamable and configuration are ignored here, while LightCompressor uses them when
     * re-encoding. Progress is reported once at 100, and onCancelled is never called.
     */
    public static void start(final Context context, final List<Uri> uris, boolean isStreamable,
                             final StorageConfiguration storage, Configuration configuration, final CompressionListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            for (int i = 0; i < uris.size(); i++) {
                final int index = i;
                main.post(() -> listener.onStart(index));
                File out = new File(storage.external ? context.getExternalFilesDir(null) : context.getFilesDir(), storage.fileName);
                try (InputStream in = context.getContentResolver().openInputStream(uris.get(i));
                     OutputStream o = new FileOutputStream(out)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; )
                        o.write(buffer, 0, n);
                    main.post(() -> {
                        listener.onProgress(index, 100f);
                        listener.onSuccess(index, out.length(), out.getPath());
                    });
                } catch (Exception e) {
                    main.post(() -> listener.onFailure(index, String.valueOf(e.getMessage())));
                }
            }
        }).start();
    }
}
