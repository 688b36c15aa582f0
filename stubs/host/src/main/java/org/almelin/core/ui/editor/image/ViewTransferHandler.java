package org.almelin.core.ui.editor.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.almelin.core.api.gui.util.AppProperties;
import org.almelin.core.api.gui.util.GuiUtils;

/**
 * Stand-in for the viewer host's image export footer: a strip with a text under an exported
 * image, when the user's setting {@code export.footer} is on.
 */
public final class ViewTransferHandler {
  private static final int FOOTER_HEIGHT = 20;

  private ViewTransferHandler() {}

  public static boolean isFooterEnabled() {
    return GuiUtils.getUICore().getLocalPersistence()
        .getBooleanProperty("export.footer", false); // NON-NLS
  }

  /** The image with a black strip and the text below it. */
  public static BufferedImage addFooter(BufferedImage image, String text) {
    BufferedImage out = new BufferedImage(
        image.getWidth(), image.getHeight() + FOOTER_HEIGHT, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = out.createGraphics();
    g.drawImage(image, 0, 0, null);
    g.setColor(Color.BLACK);
    g.fillRect(0, image.getHeight(), image.getWidth(), FOOTER_HEIGHT);
    g.setColor(Color.WHITE);
    g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
    g.drawString(text, 4, image.getHeight() + FOOTER_HEIGHT - 6);
    g.dispose();
    return out;
  }

  /** The image with the footer when it is enabled, else the image itself. */
  public static BufferedImage withFooter(BufferedImage image) {
    return isFooterEnabled() ? addFooter(image, AppProperties.ALMELIN_NAME) : image;
  }
}
