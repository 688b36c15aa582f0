package org.almelin.core.api.util;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Stand-in for the viewer host's icon lookup: every icon named is an SVG resource, and as this
 * stand-in renders no SVG, each gives a blank placeholder of the icon size.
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
    return blank(ICON_SIZE);
  }

  public static Icon getToolBarIcon(ResourceIconPath path) {
    return blank(TOOLBAR_ICON_SIZE);
  }

  private static Icon blank(int size) {
    return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
  }
}
