package org.almelin.dicom.explorer.index;

import java.awt.BorderLayout;
import java.util.function.Supplier;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import org.almelin.core.api.gui.util.GuiExecutor;

/**
 * Stand-in for the viewer host's studies home: the status card of the DICOM receiver shown at
 * the top of the explorer, its line read again every second.
 */
public final class StudiesHome {
  private static JPanel cards;
  private static Timer timer;
  private static String title;
  private static Supplier<String> statusLine = () -> "";

  private StudiesHome() {}

  /** Shows the receiver's card with that title and status line; a {@code null} title drops it. */
  public static void registerReceive(String titleOrNull, Supplier<String> status) {
    synchronized (StudiesHome.class) {
      title = titleOrNull;
      statusLine = status;
    }
    GuiExecutor.execute(StudiesHome::refresh);
  }

  /** The panel of the cards, for the explorer (event thread only). */
  public static JPanel getCardPanel() {
    if (cards == null) {
      cards = new JPanel(new BorderLayout());
      timer = new Timer(1000, e -> refresh());
      timer.start();
      refresh();
    }
    return cards;
  }

  private static void refresh() {
    if (cards == null) {
      return;
    }
    String cardTitle;
    Supplier<String> status;
    synchronized (StudiesHome.class) {
      cardTitle = title;
      status = statusLine;
    }
    cards.removeAll();
    if (cardTitle != null) {
      JPanel card = new JPanel(new BorderLayout());
      card.setBorder(
          BorderFactory.createCompoundBorder(
              BorderFactory.createEmptyBorder(4, 4, 4, 4),
              BorderFactory.createTitledBorder(cardTitle)));
      card.add(new JLabel(status.get()), BorderLayout.CENTER);
      cards.add(card, BorderLayout.CENTER);
    }
    cards.revalidate();
    cards.repaint();
  }
}
