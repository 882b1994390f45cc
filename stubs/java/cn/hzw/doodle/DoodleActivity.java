// Stand-in for the Doodle library's DoodleActivity: finger drawing in one colour on the image (or
// a blank canvas) named by DoodleParams, saved as JPEG to the save path. The result is RESULT_OK
// with the saved file in the "key_image_path" extra; leaving with unsaved strokes asks first.
package cn.hzw.doodle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import doodle.dialog.DoodleDialogs;

public class DoodleActivity extends Activity {
    public static final String KEY_PARAMS = "key_doodle_params";
    public static final String KEY_IMAGE_PATH = "key_image_path";

    private DoodleParams params;
    private DoodleView doodleView;

    public static void startActivityForResult(Activity activity, DoodleParams params, int requestCode) {
        Intent intent = new Intent(activity, DoodleActivity.class);
        intent.putExtra(KEY_PARAMS, params);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = (DoodleParams) getIntent().getSerializableExtra(KEY_PARAMS);
        if (params == null) {
            finish();
            return;
        }
        Bitmap source = params.mImagePath != null ? BitmapFactory.decodeFile(params.mImagePath) : null;
        if (source == null) {
            source = Bitmap.createBitmap(Math.max(1, params.imageWidth), Math.max(1, params.imageHeight), Bitmap.Config.ARGB_8888);
            source.eraseColor(Color.WHITE);
        }
        doodleView = new DoodleView(this, source.copy(Bitmap.Config.ARGB_8888, true));

        Button save = new Button(this);
        save.setText(getString(R.string.doodle_enter));
        save.setOnClickListener(v -> save());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(save, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(doodleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    private void save() {
        File file = new File(params.mSavePath);
        if (params.mSavePathIsDir) {
            file.mkdirs();
            file = new File(file, System.currentTimeMillis() + ".jpg");
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            doodleView.bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(KEY_IMAGE_PATH, file.getAbsolutePath()));
        finish();
    }

    @Override
    public void onBackPressed() {
        if (doodleView == null || !doodleView.dirty) {
            super.onBackPressed();
            return;
        }
        DoodleDialogs.showMessageDialog(this, null, getString(com.daltavex.bitmaker.R.string.doodle_save_query),
                getString(com.daltavex.bitmaker.R.string.doodle_discard), getString(R.string.doodle_enter),
                v -> save(), v -> finish());
    }

    /** Shows the bitmap fitted to the view and draws the finger's strokes into it. */
    private static class DoodleView extends View {
        final Bitmap bitmap;
        boolean dirty;
        private final Canvas canvas;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix toView = new Matrix();
        private final Matrix toBitmap = new Matrix();
        private Path path;

        DoodleView(Context context, Bitmap bitmap) {
            super(context);
            this.bitmap = bitmap;
            canvas = new Canvas(bitmap);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(Math.max(3f, bitmap.getWidth() / 100f));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            float scale = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
            toView.setScale(scale, scale);
            toView.postTranslate((w - bitmap.getWidth() * scale) / 2, (h - bitmap.getHeight() * scale) / 2);
            toView.invert(toBitmap);
        }

        @Override
        protected void onDraw(Canvas c) {
            c.drawBitmap(bitmap, toView, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            float[] p = {e.getX(), e.getY()};
            toBitmap.mapPoints(p);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    path = new Path();
                    path.moveTo(p[0], p[1]);
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    if (path == null) return false;
                    path.lineTo(p[0], p[1]);
                    canvas.drawPath(path, paint);
                    path.reset();
                    path.moveTo(p[0], p[1]);
                    dirty = true;
                    if (e.getActionMasked() == MotionEvent.ACTION_UP) path = null;
                    invalidate();
                    break;
                default:
                    return false;
            }
            return true;
        }
    }
}
