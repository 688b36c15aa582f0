package org.almelin.core.api.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Stand-in for the viewer host's icon lookup: icons are class-path resources; a raster image is
 * scaled to the toolbar size, and a missing or vector (SVG) resource gives a blank placeholder of
 * that size (this stand-in renders no SVG).
 */
public final class ResourceUtil {
  private static final int TOOLBAR_ICON_SIZE = 24;
  private static final int ICON_SIZE = 16;

  /** A class-path icon resource. */
  public interface ResourceIconPath {
    String getPath();
  }

  /** The host's own action icons (the host's art is not part of this stand-in). */
  public enum ActionIcon implements ResourceIconPath {
    ROTATION,
    PAN,
    ZOOM,
    WINDOW_LEVEL,
    RESET,
    PREVIOUS,
    NEXT,
    LOOP,
    SELECTION_DELETE,
    EXPORT_DICOM,
    EXPORT_CLIPBOARD,
    EXPORT_IMAGE;

    @Override
    public String getPath() {
      return "svg/action/" + name().toLowerCase().replace('_', '.') + ".svg"; // NON-NLS
    }
  }

  private ResourceUtil() {}

  public static Icon getIcon(ActionIcon path) {
    return icon(path, ICON_SIZE);
  }

  public static Icon getToolBarIcon(ResourceIconPath path) {
    return icon(path, TOOLBAR_ICON_SIZE);
  }

  private static Icon icon(ResourceIconPath path, int size) {
    URL url = Thread.currentThread().getContextClassLoader().getResource(path.getPath());
    if (url == null || path.getPath().endsWith(".svg")) { // NON-NLS
      return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
    }
    return new ImageIcon(new ImageIcon(url).getImage()
        .getScaledInstance(size, size, Image.SCALE_SMOOTH));
  }
}
