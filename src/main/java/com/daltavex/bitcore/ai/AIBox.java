package com.daltavex.bitcore.ai;

/**
 * One object found by the native detector (YOLOv4.detect/detectMat): the box corners in image
 * pixels, the index of its label and the detection score (0..1). The native code fills the fields.
 */
public class AIBox {
    public float x0;
    public float y0;
    public float x1;
    public float y1;
    public int label;
    public float score;
}
