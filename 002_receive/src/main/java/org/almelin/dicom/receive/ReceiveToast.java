package org.almelin.dicom.receive;

import org.almelin.core.api.gui.util.GuiExecutor;
import org.almelin.core.api.gui.util.GuiUtils;

/**
 * Small non-focusable panel at the bottom-right of the application window reporting receiver
 * problems and arrivals. It closes itself after {@link #VISIBLE_MS}; an arrival also offers a button
 * to show the study.
 */
final class ReceiveToast {
  private static final int VISIBLE_MS = 30_000;
  private static final int RETRY_MS = 2000;
  private static final int MARGIN = 16;
  private static final int MAX_TEXT_WIDTH = 420;

  /**
   * Touched only on the EDT, through GuiExecutor and Swing timers, so at most one toast exists at
   * a time.
   */
  private static javax.swing.JWindow window;
  private static javax.swing.Timer hideTimer;

  private ReceiveToast() {}

  /** Reports trouble, on screen — thread-safe. */
  static void showMessage(String message) {
    GuiExecutor.execute(() -> show(message, null));
  }

  /** Reports an arrival and keeps the study one click away — thread-safe. */
  static void showArrival(String message, Runnable showAction) {
    GuiExecutor.execute(() -> show(message, showAction));
  }

  private static void show(String message, Runnable showAction) {
    java.awt.Window owner = GuiUtils.getUICore().getApplicationWindow();
    if (owner == null || !owner.isShowing()) {
      // No window to anchor on yet (start-up): try again in a moment.
      javax.swing.Timer retry = new javax.swing.Timer(RETRY_MS, e -> show(message, showAction));
      retry.setRepeats(false);
      retry.start();
      return;
    }
    // A new toast replaces the previous one and cancels its pending hide timer.
    close();
    window = new javax.swing.JWindow(owner);
    window.setFocusableWindowState(false); // on-screen, without stealing the keyboard
    javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.BorderLayout(16, 0));
    panel.setBorder(
        javax.swing.BorderFactory.createCompoundBorder(
            javax.swing.BorderFactory.createLineBorder(
                javax.swing.UIManager.getColor("Component.borderColor")),
            javax.swing.BorderFactory.createEmptyBorder(10, 12, 10, 12)));
    javax.swing.JLabel text = new javax.swing.JLabel(toHtml(message));
    panel.add(text, java.awt.BorderLayout.CENTER);
    javax.swing.JPanel buttons = new javax.swing.JPanel();
    if (showAction != null) {
      javax.swing.JButton show = new javax.swing.JButton(Messages.getString("receive.show"));
      show.addActionListener(
          e -> {
            // Closed before the action runs, so the toast is gone while the viewer opens.
            close();
            showAction.run();
          });
      buttons.add(show);
    }
    javax.swing.JButton dismiss = new javax.swing.JButton(Messages.getString("receive.toast.close"));
    dismiss.addActionListener(e -> close());
    buttons.add(dismiss);
    panel.add(buttons, java.awt.BorderLayout.EAST);
    window.setContentPane(panel);
    window.pack();
    java.awt.Point corner = owner.getLocationOnScreen();
    // This anchors the toast to the owner's bottom-right corner. For example, an owner at (0, 0)
    // of size 1200 × 800 with a 300 × 60 toast places it at (884, 724).
    window.setLocation(
        corner.x + owner.getWidth() - window.getWidth() - MARGIN,
        corner.y + owner.getHeight() - window.getHeight() - MARGIN);
    window.setVisible(true);
    // A fresh timer for each toast, since close stopped the previous one.
    hideTimer = new javax.swing.Timer(VISIBLE_MS, e -> close());
    hideTimer.setRepeats(false);
    hideTimer.start();
  }

  private static void close() {
    if (hideTimer != null) {
      hideTimer.stop();
      hideTimer = null;
    }
    if (window != null) {
      window.dispose();
      window = null;
    }
  }

  /** Escapes the message and wraps it so that a long notice wraps instead of stretching the panel. */
  private static String toHtml(String message) {
    // The ampersand is escaped first; otherwise the &lt; and &gt; just produced would become
    // &amp;lt; and &amp;gt;.
    String safe = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    return "<html><div style='width:" + MAX_TEXT_WIDTH + "px'>" + safe + "</div></html>";
  }
}
