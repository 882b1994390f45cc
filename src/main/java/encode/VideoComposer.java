package encode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;

import export.ExportListener;
import frames.ServiceHelper;

/**
 * Encodes the frames of a source into an H.264 MP4 (one frame every 1/fps s) on a worker thread.
 * The size is the first frame's, rounded down to even numbers; later frames are scaled to it on a
 * black background. The listener hears on the main thread.
 */
public class VideoComposer {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final long TIMEOUT_US = 10000;

    public static void encodeVideo(ServiceHelper<Bitmap> frames, float fps, ExportListener<String> listener, String outFile) {
        mainHandler.post(listener::onStart);
        Thread t = new Thread(() -> {
            MediaCodec codec = null;
            MediaMuxer muxer = null;
            try {
                frames.prepare();
                float rate = fps <= 0 ? 1 : fps;
                int total = Math.max(1, frames.size());
                Bitmap first = null;
                int done = 0;
                while (first == null && frames.hasNext()) {
                    first = frames.next();
                    done++;
                }
                if (first == null) throw new IllegalStateException("没有可用的图片");
                int w = first.getWidth() & ~1, h = first.getHeight() & ~1;
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                format.setInteger(MediaFormat.KEY_BIT_RATE, w * h * 4);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.max(1, Math.round(rate)));
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
                muxer = new MediaMuxer(outFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                int[] track = {-1};
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                Bitmap frame = first;
                long index = 0;
                int lastPercent = -1;
                while (true) {
                    int in = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        long pts = (long) (index * 1000000L / rate);
                        if (frame == null) {
                            codec.queueInputBuffer(in, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            break;
                        }
                        fillImage(codec.getInputBuffer(in), frame, w, h);
                        codec.queueInputBuffer(in, 0, w * h * 3 / 2, pts, 0);
                        frames.onFrameDone(frame);
                        index++;
                        int percent = done * 100 / total;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            final String p = String.valueOf(percent);
                            mainHandler.post(() -> listener.onProgress(p));
                        }
                        frame = null;
                        while (frame == null && frames.hasNext()) {
                            frame = frames.next();
                            done++;
                        }
                    }
                    drain(codec, muxer, info, track, false);
                }
                drain(codec, muxer, info, track, true);
                frames.onComplete();
                final boolean ok = track[0] >= 0;
                mainHandler.post(() -> {
                    if (ok) listener.onSuccess(outFile);
                    else listener.onFailure("合成失败: 没有输出");
                });
            } catch (Exception e) {
                final String msg = "合成失败: " + e.getMessage();
                mainHandler.post(() -> listener.onFailure(msg));
            } finally {
                try {
                    if (codec != null) {
                        codec.stop();
                        codec.release();
                    }
                    if (muxer != null) {
                        muxer.stop();
                        muxer.release();
                    }
                } catch (Exception ignored) {
                    // a muxer that never started cannot stop; the failure was already reported
                }
            }
            mainHandler.post(listener::onFinish);
        }, "VideoComposer");
        t.start();
    }

    private static void drain(MediaCodec codec, MediaMuxer muxer, MediaCodec.BufferInfo info, int[] track, boolean endOfStream) {
        while (true) {
            int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (out == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) return;
            } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track[0] = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (out >= 0) {
                ByteBuffer data = codec.getOutputBuffer(out);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
                if (info.size > 0 && track[0] >= 0 && data != null) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxer.writeSampleData(track[0], data, info);
                }
                codec.releaseOutputBuffer(out, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    /** Draws the bitmap scaled to fit w x h on a black background and writes it into the codec's input buffer as planar YUV 4:2:0 (I420). */
    private static void fillImage(ByteBuffer buf, Bitmap src, int w, int h) {
        Bitmap frame = src;
        if (src.getWidth() != w || src.getHeight() != h) {
            frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            frame.eraseColor(0xFF000000);
            float s = Math.min((float) w / src.getWidth(), (float) h / src.getHeight());
            float dw = src.getWidth() * s, dh = src.getHeight() * s;
            new Canvas(frame).drawBitmap(src, null, new RectF((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        int[] argb = new int[w * h];
        frame.getPixels(argb, 0, w, 0, 0, w, h);
        if (frame != src) frame.recycle();
        for (int p = 0; p < 3; p++) {
            int shift = p == 0 ? 0 : 1;
            int pw = w >> shift, ph = h >> shift;
            int offset = p == 0 ? 0 : p == 1 ? w * h : w * h * 5 / 4;
            for (int y = 0; y < ph; y++) {
                for (int x = 0; x < pw; x++) {
                    int c = argb[(y << shift) * w + (x << shift)];
                    int a = c >>> 24, r = ((c >> 16) & 0xFF) * a / 255, g = ((c >> 8) & 0xFF) * a / 255, b = (c & 0xFF) * a / 255;
                    int v;
                    if (p == 0) v = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                    else if (p == 1) v = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    else v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    buf.put(offset + y * pw + x, (byte) Math.max(0, Math.min(255, v)));
                }
            }
        }
    }
}
