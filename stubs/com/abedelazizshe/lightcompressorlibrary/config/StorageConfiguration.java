// Stand-in for LightCompressor (not served): where a compressed video goes: its file name, in the
// app's external or internal files folder.
package com.abedelazizshe.lightcompressorlibrary.config;

public class StorageConfiguration {
    public boolean external;
    public String fileName;

    public void setExternal(boolean external) {
        this.external = external;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
