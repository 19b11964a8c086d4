// Stand-in for TedImagePicker (not served): a dialog listing the device's pictures (or videos),
// the files in its public Pictures and DCIM (or Movies and DCIM) folders, newest first; the one
// picked goes to the callback as a file Uri.
package gun0912.tedimagepicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import gun0912.tedimagepicker.builder.type.MediaType;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class TedImagePicker {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private MediaType mediaType = MediaType.IMAGE;
        private String title = "";

        Builder(Context context) {
            this.context = context;
        }

        /**
         * The flag is ignored in this stub, unlike TedImagePicker, which shows or hides its zoom
         * indicator by it.
         */
        public Builder zoomIndicator(boolean show) {
            return this;
        }

        public Builder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public void start(final Function1<? super Uri, Unit> onSelected) {
            boolean video = mediaType == MediaType.VIDEO;
            final List<File> files = new ArrayList<>();
            for (String folder : new String[]{video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM}) {
                // Subfolders are not searched here, unlike TedImagePicker, which lists the media
                // store's items.
                File[] found = Environment.getExternalStoragePublicDirectory(folder).listFiles();
                for (File f : found == null ? new File[0] : found)
                    if (f.getName().toLowerCase().matches(video ? ".*\\.(mp4|3gp|webm|mkv)" : ".*\\.(jpe?g|png|gif|webp)"))
                        files.add(f);
            }
            files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            String[] names = new String[files.size()];
            for (int i = 0; i < names.length; i++)
                names[i] = files.get(i).getName();
            new AlertDialog.Builder(context).setTitle(title)
                    .setItems(names, (dialog, which) -> onSelected.invoke(Uri.fromFile(files.get(which)))).show();
        }
    }
}
