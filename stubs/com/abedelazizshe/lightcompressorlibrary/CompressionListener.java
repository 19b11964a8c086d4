// Stand-in for LightCompressor (not served): how a compression reports, on the main thread.
package com.abedelazizshe.lightcompressorlibrary;

public interface CompressionListener {
    void onStart(int index);

    void onProgress(int index, float percent);

    void onSuccess(int index, long size, String path);

    void onFailure(int index, String failureMessage);

    void onCancelled(int index);
}
