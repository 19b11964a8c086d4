// Stand-in for LightCompressor (not served): the quality asked of a compression.
package com.abedelazizshe.lightcompressorlibrary;

public enum VideoQuality {
    /**
     * Only LOW here; LightCompressor's enum also offers other quality levels.
     */
    LOW
}
