package svg.transcode;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import com.caverock.androidsvg.SVG;

import f4.b_2;

import l4.e_2;

import z3.v_2;

public class SvgDrawableTranscoder implements e_2<SVG, PictureDrawable> {

    @Override
    public v_2<PictureDrawable> a(v_2<SVG> toTranscode, x3.e_2 options) {
        SVG svg = toTranscode.get();
        // Renders the whole SVG into a Picture on every call and wraps it as a PictureDrawable.
        Picture picture = svg.renderToPicture();
        PictureDrawable drawable = new PictureDrawable(picture);
        return new b_2<>(drawable);
    }

}
