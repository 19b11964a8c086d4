// Stand-in for LightCompressor (not served): what a compression is asked for.
package com.abedelazizshe.lightcompressorlibrary.config;

import com.abedelazizshe.lightcompressorlibrary.VideoQuality;

public class Configuration {
    VideoQuality quality;
    boolean minBitrateCheckEnabled;

    public void setQuality(VideoQuality quality) {
        this.quality = quality;
    }

    public void setMinBitrateCheckEnabled(boolean enabled) {
        minBitrateCheckEnabled = enabled;
    }
}
