/*
 * Utility whose only member is a static, stateless reset method.
 */
package com.daltavex.bitsensorctrlcenter.bitbasic.ui;

public class PanelUtil {

    // 空实现
    public static void reset() {

    }
}
