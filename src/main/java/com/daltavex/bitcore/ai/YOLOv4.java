/*
 * Static JNI bindings to the native library "bitlablib": an init call loads model files from
 * assets or paths, detect runs on a Bitmap or a native Mat address, and release frees the model.
 */
package com.daltavex.bitcore.ai;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

public class YOLOv4
{
    public native static void initAsset(AssetManager mgr, String paramPath, String binPath, boolean useGPU, int nCpuCount, String labelsText);
    public native static void initFile(String paramPath, String binPath, boolean useGPU, int nCpuCount, String labelsPath);

    public native static void release();

    public native static AIBox[] detect(Bitmap bitmap, double threshold);

    public native static AIBox[] detectMat(long matAddr, double threshold);

    static {
        // Runs once when the class loads, before any native method can be called.
        System.loadLibrary("bitlablib");
    }
}
