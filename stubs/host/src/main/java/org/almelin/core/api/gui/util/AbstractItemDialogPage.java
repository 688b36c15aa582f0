package org.almelin.core.api.gui.util;

import java.util.Properties;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import org.almelin.core.api.gui.Insertable;

/**
 * Stand-in for the viewer host's page of the Preferences dialog: a panel laid out top to bottom;
 * its properties {@code show.apply} and {@code show.restore} ask for the Apply and Restore
 * buttons.
 */
public abstract class AbstractItemDialogPage extends JPanel implements Insertable {
  private final String title;
  private final int position;
  private final Properties properties = new Properties();

  protected AbstractItemDialogPage(String title, int position) {
    this.title = title;
    this.position = position;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
  }

  public String getTitle() {
    return title;
  }

  /** Orders the pages of the dialog. */
  public int getComponentPosition() {
    return position;
  }

  public Properties getProperties() {
    return properties;
  }

  /** Applies the page: OK and Apply call it. */
  public void closeAdditionalWindow() {}

  /** Puts the page back to its defaults: Restore calls it. */
  public void resetToDefaultValues() {}
}
