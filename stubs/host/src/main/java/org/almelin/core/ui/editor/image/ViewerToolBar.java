package org.almelin.core.ui.editor.image;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.api.gui.util.Feature;
import org.almelin.core.api.gui.util.MouseActions;
import org.almelin.core.api.service.WProperties;
import org.almelin.core.ui.util.WtoolBar;

/**
 * Stand-in for the viewer host's viewer toolbar: the choice of the left mouse button's tool among
 * {@link #actionsButtons}, a menu marking the current one.
 *
 * @param <E> the image type
 */
@SuppressWarnings("serial")
public class ViewerToolBar<E> extends WtoolBar implements ActionListener {
  /** The mouse tools offered by every viewer toolbar; viewers insert their own. */
  protected static final List<Feature<?>> actionsButtons = new ArrayList<>(
      List.of(ActionW.ROTATION, ActionW.PAN, ActionW.ZOOM, ActionW.WINLEVEL));

  protected final ImageViewerEventManager<E> eventManager;
  private final JButton mouseLeft = new JButton();

  /**
   * @param activeMouse the extended masks of the buttons the toolbar sets (only the left one here)
   * @param props the viewer's settings (not read by this stand-in)
   * @param useDefaultTools not read by this stand-in
   */
  public ViewerToolBar(ImageViewerEventManager<E> eventManager, int activeMouse, WProperties props,
      int index, boolean useDefaultTools) {
    super("Viewer tools", index); // NON-NLS
    this.eventManager = eventManager;
    mouseLeft.setText("Mouse \u25be"); // NON-NLS
    mouseLeft.setToolTipText("Tool of the left mouse button"); // NON-NLS
    mouseLeft.addActionListener(e -> toolMenu().show(mouseLeft, 0, mouseLeft.getHeight()));
    add(mouseLeft);
  }

  private JPopupMenu toolMenu() {
    JPopupMenu menu = new JPopupMenu();
    ButtonGroup group = new ButtonGroup();
    String left = eventManager.getMouseActions().getAction(MouseActions.LEFT);
    synchronized (actionsButtons) {
      for (Feature<?> tool : actionsButtons) {
        JRadioButtonMenuItem item =
            new JRadioButtonMenuItem(tool.getTitle(), tool.cmd().equals(left));
        item.setActionCommand(tool.cmd());
        item.addActionListener(this);
        group.add(item);
        menu.add(item);
      }
    }
    return menu;
  }

  /** Sets the left mouse action to the pressed tool's command. */
  @Override
  public void actionPerformed(ActionEvent e) {
    eventManager.changeLeftMouseAction(e.getActionCommand());
  }
}
