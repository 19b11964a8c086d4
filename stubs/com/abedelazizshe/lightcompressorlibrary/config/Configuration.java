// Stand-in for LightCompressor (not served): what a compression is asked for. VideoCompressor
// writes the video unchanged, so it heeds neither the quality nor the bitrate check.
package com.abedelazizshe.lightcompressorlibrary.config;

import com.abedelazizshe.lightcompressorlibrary.VideoQuality;

public class Configuration {

    public void setQuality(VideoQuality quality) {
    }

    public void setMinBitrateCheckEnabled(boolean enabled) {
    }
}
