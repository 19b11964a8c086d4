// Stand-in for kohii (its served build needs ExoPlayer 2.11, whose API the app's 2.19.1 lacks):
// one media item played in a PlayerView.
package kohii.v1.core;

public class Playback {

    /** Told whether the playback is active, with the position and the player's state. */
    public interface ArtworkHintListener {
        void onArtworkHint(Playback playback, boolean shouldShow, long position, int state);
    }
}
