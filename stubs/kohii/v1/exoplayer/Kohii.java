// Stand-in for kohii (its served build needs ExoPlayer 2.11, whose API the app's 2.19.1 lacks):
// hands each media Uri to a Binder that plays it with ExoPlayer.
package kohii.v1.exoplayer;

import android.content.Context;
import android.net.Uri;

import kohii.v1.core.Binder;

public class Kohii {

    public static Kohii get(Context context) {
        // A new instance on each call, unlike kohii, which hands back one shared instance.
        return new Kohii();
    }

    public Binder setUp(Uri uri) {
        return new Binder(uri);
    }
}
