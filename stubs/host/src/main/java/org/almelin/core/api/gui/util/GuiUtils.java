package org.almelin.core.api.gui.util;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.IOException;
import java.nio.file.Path;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for the viewer host's UI helpers: the UI core and Swing layout helpers. */
public final class GuiUtils {
  private static final Logger LOGGER = LoggerFactory.getLogger(GuiUtils.class);
  private static final UiCore UI_CORE = new UiCore();

  private GuiUtils() {}

  public static UiCore getUICore() {
    return UI_CORE;
  }

  public static Border getTitledBorder(String title) {
    return BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(5, 5, 0, 5), BorderFactory.createTitledBorder(title));
  }

  public static Component boxVerticalStrut(int height) {
    return Box.createVerticalStrut(height);
  }

  /** A filler that ends a vertical box and takes the height left. */
  public static Component boxYLastElement(int minHeight) {
    return new Box.Filler(
        new Dimension(0, minHeight),
        new Dimension(0, minHeight),
        new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
  }

  /** A square size that fits the button's preferred size. */
  public static Dimension getBigIconButtonSize(JComponent button) {
    Dimension pref = button.getPreferredSize();
    int side = Math.max(pref.width, pref.height);
    return new Dimension(side, side);
  }

  public static Dimension getDimension(int width, int height) {
    return new Dimension(width, height);
  }

  /** A left-aligned row of the components. */
  public static JPanel getFlowLayoutPanel(JComponent... items) {
    return getFlowLayoutPanel(5, 5, items);
  }

  public static JPanel getFlowLayoutPanel(int hgap, int vgap, JComponent... items) {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING, hgap, vgap));
    for (JComponent item : items) {
      panel.add(item);
    }
    return panel;
  }

  public static JPanel getVerticalBoxLayoutPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    return panel;
  }

  /** Opens the folder in the desktop's file manager; a failure is logged. */
  public static void openSystemExplorer(Component parent, Path folder) {
    try {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
        Desktop.getDesktop().open(folder.toFile());
      } else {
        new ProcessBuilder("xdg-open", folder.toString()).start(); // NON-NLS
      }
    } catch (IOException | RuntimeException e) {
      LOGGER.error("Cannot open {}", folder, e); // NON-NLS
    }
  }
}
