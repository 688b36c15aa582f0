package org.almelin.dicom.explorer.index;

import java.util.function.Supplier;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.UIManager;
import org.almelin.core.api.gui.util.GuiExecutor;

/**
 * Stand-in for the viewer host's studies home: the status line of the DICOM receiver shown at the
 * top of the explorer, wrapped to the explorer's width and read again every second.
 */
public final class StudiesHome {
  private static JTextArea card;
  /** The receiver's status line, or {@code null} while no card is shown. */
  private static Supplier<String> statusLine;

  private StudiesHome() {}

  /** Shows the receiver's card with its status line; a {@code null} title drops it. */
  public static void registerReceive(String titleOrNull, Supplier<String> status) {
    synchronized (StudiesHome.class) {
      statusLine = titleOrNull == null ? null : status;
    }
    GuiExecutor.execute(StudiesHome::refresh);
  }

  /** The card, for the explorer (event thread only). */
  public static JComponent getCardPanel() {
    if (card == null) {
      card = new JTextArea();
      card.setEditable(false);
      card.setFocusable(false);
      card.setLineWrap(true);
      card.setWrapStyleWord(true);
      card.setOpaque(false);
      card.setFont(UIManager.getFont("Label.font")); // NON-NLS
      card.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
      new Timer(1000, e -> refresh()).start();
      refresh();
    }
    return card;
  }

  private static void refresh() {
    if (card == null) {
      return;
    }
    Supplier<String> status;
    synchronized (StudiesHome.class) {
      status = statusLine;
    }
    String text = status == null ? "" : status.get();
    card.setVisible(status != null);
    if (!text.equals(card.getText())) {
      card.setText(text);
      card.revalidate();
    }
  }
}
