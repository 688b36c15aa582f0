package org.almelin.core.ui.editor.image;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.InputEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.almelin.core.ui.editor.SeriesViewer;
import org.almelin.core.ui.editor.SeriesViewerEvent;
import org.almelin.core.ui.editor.SeriesViewerListener;

/**
 * Stand-in for the viewer host's image viewer container: a panel whose centre grid holds the view
 * panes, with one selected pane, and listeners told when the selection changes. Subclasses add
 * their toolbars and side panels around the grid.
 *
 * @param <E> the image type
 */
@SuppressWarnings("serial")
public abstract class ImageViewerPlugin<E> extends JPanel implements SeriesViewer<E> {
  protected final ImageViewerEventManager<E> eventManager;
  private final List<ViewCanvas<E>> view2ds = new CopyOnWriteArrayList<>();
  private final JPanel grid = new JPanel(new GridLayout(1, 0));
  private final List<SeriesViewerListener> listeners = new CopyOnWriteArrayList<>();
  private final String name;
  private ViewCanvas<E> selectedImagePane;
  private boolean maximized;

  protected ImageViewerPlugin(ImageViewerEventManager<E> eventManager, String name) {
    super(new BorderLayout());
    this.eventManager = eventManager;
    this.name = name;
    add(grid, BorderLayout.CENTER);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public JComponent getComponent() {
    return this;
  }

  /** Adds a pane to the grid; the first one becomes the selected pane. */
  protected void addView(ViewCanvas<E> view) {
    view2ds.add(view);
    if (view instanceof Component c) {
      grid.add(c);
    }
    if (selectedImagePane == null) {
      setSelectedImagePane(view);
    }
  }

  public ViewCanvas<E> getSelectedViewCanvas() {
    return selectedImagePane;
  }

  /** Selects a pane, makes this the selected container and sends {@code SELECT_VIEW}. */
  public void setSelectedImagePane(ViewCanvas<E> pane) {
    selectedImagePane = pane;
    eventManager.setSelectedView2dContainer(this);
    fireSeriesViewerListeners(
        new SeriesViewerEvent(this, null, null, SeriesViewerEvent.EVENT.SELECT_VIEW));
  }

  /**
   * Toggles the pane between filling the whole container (the other panes, toolbars and side
   * panels hidden) and the normal layout.
   */
  public void maximizedSelectedImagePane(ViewCanvas<E> pane, InputEvent event) {
    maximized = !maximized;
    for (Component c : getComponents()) {
      if (c != grid) {
        c.setVisible(!maximized);
      }
    }
    for (ViewCanvas<E> v : view2ds) {
      if (v != pane && v instanceof Component c) {
        c.setVisible(!maximized);
      }
    }
    revalidate();
    repaint();
  }

  public void addSeriesViewerListener(SeriesViewerListener listener) {
    listeners.add(listener);
  }

  public void fireSeriesViewerListeners(SeriesViewerEvent event) {
    for (SeriesViewerListener listener : listeners) {
      listener.changingViewContentEvent(event);
    }
  }
}
