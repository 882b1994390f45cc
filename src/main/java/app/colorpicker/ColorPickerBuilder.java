package app.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.flask.colorpicker.ColorPickerView;

import java.util.ArrayList;

/**
 * Builds a colour picker dialog: a wheel of colour dots (hue around, saturation outwards, in
 * "density" rings) with an optional brightness slider. Tapping a dot selects its colour.
 */
public class ColorPickerBuilder {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public interface ColorPickerClickListener {
        void onClick(DialogInterface dialog, int which, Integer[] allColors);
    }

    private final Context context;
    private final AlertDialog.Builder builder;
    private int initialColor = Color.WHITE;
    private int density = 10;
    private ColorPickerView.WHEEL_TYPE wheelType = ColorPickerView.WHEEL_TYPE.FLOWER;
    private boolean withSlider = true;
    private OnColorChangedListener changedListener;
    private OnColorSelectedListener selectedListener;
    private WheelView wheel;
    private LinearLayout content;

    private ColorPickerBuilder(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
    }

    public static ColorPickerBuilder with(Context context) {
        return new ColorPickerBuilder(context);
    }

    public ColorPickerBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public ColorPickerBuilder setTitle(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    public ColorPickerBuilder initialColor(int color) {
        initialColor = color;
        return this;
    }

    public ColorPickerBuilder wheelType(ColorPickerView.WHEEL_TYPE type) {
        wheelType = type;
        return this;
    }

    /** Number of rings of colour dots (2 or more). */
    public ColorPickerBuilder density(int density) {
        this.density = Math.max(2, density);
        return this;
    }

    public ColorPickerBuilder setOnColorChangedListener(OnColorChangedListener listener) {
        changedListener = listener;
        return this;
    }

    public ColorPickerBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
        selectedListener = listener;
        return this;
    }

    /** The button gets the selected colour as the only entry of allColors. */
    public ColorPickerBuilder setPositiveButton(int textId, final ColorPickerClickListener listener) {
        builder.setPositiveButton(textId, (dialog, which) ->
                listener.onClick(dialog, which, new Integer[]{wheel == null ? initialColor : wheel.getColor()}));
        return this;
    }

    /** Leaves out the brightness slider. */
    public ColorPickerBuilder noSliders() {
        withSlider = false;
        return this;
    }

    /** Creates the picker views; build() does this itself when it was not called before. */
    public ColorPickerBuilder prepare() {
        if (content != null) return this;
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        wheel = new WheelView(context);
        content.addView(wheel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (260 * context.getResources().getDisplayMetrics().density)));
        if (withSlider) {
            SeekBar slider = new SeekBar(context);
            slider.setMax(100);
            slider.setProgress(Math.round(wheel.value * 100));
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) wheel.setValue(progress / 100f, true);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (selectedListener != null) selectedListener.onColorSelected(wheel.getColor());
                }
            });
            content.addView(slider);
        }
        builder.setView(content);
        return this;
    }

    public Dialog build() {
        prepare();
        return builder.create();
    }

    /** The wheel of colour dots. */
    private class WheelView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ArrayList<float[]> dots = new ArrayList<>(); // x, y, radius, hue, saturation
        private float hue, saturation, value;
        private int selected = -1;

        WheelView(Context context) {
            super(context);
            float[] hsv = new float[3];
            Color.colorToHSV(initialColor, hsv);
            hue = hsv[0];
            saturation = hsv[1];
            value = hsv[2];
        }

        int getColor() {
            return Color.HSVToColor(new float[]{hue, saturation, value});
        }

        void setValue(float v, boolean notify) {
            value = v;
            invalidate();
            if (notify && changedListener != null) changedListener.onColorChanged(getColor());
        }

        private void layoutDots() {
            dots.clear();
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float radius = Math.min(cx, cy);
            float step = radius / density;
            dots.add(new float[]{cx, cy, step * 0.45f, 0, 0});
            for (int ring = 1; ring < density; ring++) {
                float r = step * ring;
                int count = ring * 6;
                float size = wheelType == ColorPickerView.WHEEL_TYPE.FLOWER
                        ? step * (0.25f + 0.3f * ring / density) : step * 0.4f;
                for (int i = 0; i < count; i++) {
                    double a = 2 * Math.PI * i / count;
                    dots.add(new float[]{(float) (cx + r * Math.cos(a)), (float) (cy - r * Math.sin(a)), size,
                            (float) Math.toDegrees(a), (float) ring / (density - 1)});
                }
            }
            selected = -1;
            float best = Float.MAX_VALUE;
            for (int i = 0; i < dots.size(); i++) {
                float[] d = dots.get(i);
                float dh = Math.abs(d[3] - hue);
                dh = Math.min(dh, 360 - dh) / 180f;
                float dist = dh * dh * d[4] * saturation + (d[4] - saturation) * (d[4] - saturation);
                if (dist < best) {
                    best = dist;
                    selected = i;
                }
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            layoutDots();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (int i = 0; i < dots.size(); i++) {
                float[] d = dots.get(i);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.HSVToColor(new float[]{d[3], d[4], value}));
                canvas.drawCircle(d[0], d[1], d[2], paint);
                if (i == selected) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(d[2] * 0.3f);
                    paint.setColor(value > 0.5f ? Color.BLACK : Color.WHITE);
                    canvas.drawCircle(d[0], d[1], d[2] * 1.2f, paint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                int nearest = -1;
                float best = Float.MAX_VALUE;
                for (int i = 0; i < dots.size(); i++) {
                    float[] d = dots.get(i);
                    float dx = d[0] - event.getX(), dy = d[1] - event.getY();
                    if (dx * dx + dy * dy < best) {
                        best = dx * dx + dy * dy;
                        nearest = i;
                    }
                }
                if (nearest >= 0 && nearest != selected) {
                    selected = nearest;
                    hue = dots.get(nearest)[3];
                    saturation = dots.get(nearest)[4];
                    invalidate();
                    if (changedListener != null) changedListener.onColorChanged(getColor());
                }
                if (action == MotionEvent.ACTION_UP && selectedListener != null) {
                    selectedListener.onColorSelected(getColor());
                }
                return true;
            }
            return super.onTouchEvent(event);
        }
    }
}
