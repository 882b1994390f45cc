package com.daltavex.bitremote.xmpp.msgtask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.stringencoder.Base64;

import java.util.TreeMap;

import app.device2.DeviceConnector;
import app.messaging.callback.MsgTaskHost;
import app.messaging.model.ImageDataElement;

/**
 * Photos from the remote gateway's camera, sent in answer to "photo". Each message holds one
 * Base64 part of the image in a data element: imgid names the image and index is "k/n", part k of
 * n. When all n parts of an image are in, the image is decoded and given to the bitmap listener.
 * A part of a newer image drops the parts of an older one. The task manager keeps a single
 * PhotoTask for all photo messages.
 */
public class PhotoTask extends MsgTask {
    private static final String TAG = "PhotoTask";
    private static volatile DeviceConnector.BitmapListener bitmapListener = null;

    private final TreeMap<Integer, String> parts = new TreeMap<>();
    private int imageId = -1;

    public PhotoTask(String threadId, MsgTaskHost host) {
        super(threadId, host);
    }

    public static void setBitmapListener(DeviceConnector.BitmapListener listener) {
        bitmapListener = listener;
    }

    @Override
    public synchronized void process(Message message) {
        ImageDataElement data = message.getExtension("data", "http://daltavex.com/image");
        if (data == null || data.getPart() == null) {
            Log.w(TAG, "photo message without image data: " + message.getBody());
            return;
        }
        if (data.getImageId() != imageId) {
            parts.clear();
            imageId = data.getImageId();
        }

        int index = 1, count = 1;
        String[] kn = data.getIndex().trim().split("/");
        try {
            if (kn.length == 2) {
                index = Integer.parseInt(kn[0].trim());
                count = Integer.parseInt(kn[1].trim());
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "bad part index " + data.getIndex());
            return;
        }
        parts.put(index, data.getPart());
        if (parts.size() < count) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (String part : parts.values()) {
            sb.append(part);
        }
        parts.clear();
        try {
            byte[] bytes = Base64.decode(sb.toString());
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            DeviceConnector.BitmapListener listener = bitmapListener;
            if (bitmap != null && listener != null) {
                listener.onBitmap(bitmap, true);
            }
        } catch (Exception e) {
            Log.e(TAG, "bad image " + imageId, e);
        }
    }
}
