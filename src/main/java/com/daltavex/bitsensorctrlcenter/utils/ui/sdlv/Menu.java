package com.daltavex.bitsensorctrlcenter.utils.ui.sdlv;

/**
 * How a row's slide menu looks: whether the row behind stays see-through, whether the menu slides
 * over the row, and the menu view type.
 */
public class Menu {
    private final boolean transparent;
    private final boolean over;
    private final int viewType;

    public Menu(boolean transparent, boolean over, int viewType) {
        this.transparent = transparent;
        this.over = over;
        this.viewType = viewType;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public boolean isOver() {
        return over;
    }

    public int getViewType() {
        return viewType;
    }
}
