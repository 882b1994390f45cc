package app.pager;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Shrinks the pages beside the centred one: a page one full page away from the centre is drawn at
 * minScale, the centred page at full size, and pages in between in proportion. The pager's side
 * padding (which lets the neighbours peek in) is taken into account, so "centred" means centred in
 * the padded area.
 */
public class ScalePageTransformer implements ViewPager.PageTransformer {
    private final ViewPager pager;
    private final float minScale;

    public ScalePageTransformer(ViewPager pager, float minScale) {
        this.pager = pager;
        this.minScale = minScale;
    }

    @Override
    public void transformPage(View page, float position) {
        int clientWidth = pager.getMeasuredWidth() - pager.getPaddingLeft() - pager.getPaddingRight();
        if (clientWidth > 0)
            position -= (float) pager.getPaddingLeft() / clientWidth;
        float scale = Math.max(minScale, 1 - Math.abs(position) * (1 - minScale));
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
