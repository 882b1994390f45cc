package com.daltavex.reslib;

public final class R$xml {
  private R$xml() {}

  /**
   * All IDs here use type byte 0x15, which keeps them distinct from the 0x12 string IDs.
   */
  public static final int standalone_badge = 0x7f150003;

  public static final int standalone_badge_gravity_bottom_end = 0x7f150004;

  public static final int standalone_badge_gravity_bottom_start = 0x7f150005;

  public static final int standalone_badge_gravity_top_start = 0x7f150006;

  public static final int standalone_badge_offset = 0x7f150007;
}
