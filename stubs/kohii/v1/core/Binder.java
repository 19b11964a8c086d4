// Stand-in for kohii (its served build needs ExoPlayer 2.11, whose API the app's 2.19.1 lacks):
// binds one media Uri to a PlayerView through a plain ExoPlayer.
package kohii.v1.core;

import android.net.Uri;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

public class Binder {

    public static class Options {
        int repeatMode = Player.REPEAT_MODE_OFF;
        Playback.ArtworkHintListener artworkHintListener;

        public void setRepeatMode(int repeatMode) {
            this.repeatMode = repeatMode;
        }

        public void setArtworkHintListener(Playback.ArtworkHintListener listener) {
            artworkHintListener = listener;
        }
    }

    private final Uri uri;
    private final Options options = new Options();

    public Binder(Uri uri) {
        this.uri = uri;
    }

    public Options getOptions() {
        return options;
    }

    /** Plays the media in view (muted until the hint listener sets the volume), replacing its player. */
    public Playback bind(PlayerView view) {
        if (view.getPlayer() != null) view.getPlayer().release();
        ExoPlayer player = new ExoPlayer.Builder(view.getContext()).build();
        player.setMediaItem(MediaItem.fromUri(uri));
        player.setRepeatMode(options.repeatMode);
        player.setVolume(0);
        view.setPlayer(player);
        player.prepare();
        player.play();
        Playback playback = new Playback();
        // The listener is told only once, at binding, with shouldShow false and position 0, while
        // kohii tells it again as the playback's state changes.
        if (options.artworkHintListener != null)
            options.artworkHintListener.onArtworkHint(playback, false, 0, player.getPlaybackState());
        return playback;
    }
}
