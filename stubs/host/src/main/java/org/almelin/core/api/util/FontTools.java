package org.almelin.core.api.util;

import java.awt.Color;
import java.awt.Graphics2D;

/** Stand-in for the viewer host's text drawing helpers. */
public final class FontTools {

  private FontTools() {}

  /** Draws the text in the colour over a one-pixel black outline, readable on any background. */
  public static void paintColorFontOutline(
      Graphics2D g, String text, float x, float y, Color color) {
    g.setColor(Color.BLACK);
    g.drawString(text, x - 1f, y);
    g.drawString(text, x + 1f, y);
    g.drawString(text, x, y - 1f);
    g.drawString(text, x, y + 1f);
    g.setColor(color);
    g.drawString(text, x, y);
  }
}
