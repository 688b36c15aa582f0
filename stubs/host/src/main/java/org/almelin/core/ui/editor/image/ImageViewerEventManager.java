package org.almelin.core.ui.editor.image;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.almelin.core.api.gui.util.ActionState;
import org.almelin.core.api.gui.util.Feature;
import org.almelin.core.api.gui.util.MouseActions;
import org.almelin.core.ui.editor.SeriesViewerEvent;

/**
 * Stand-in for the viewer host's image event manager: the registry of action states, the mouse
 * action of each button, and the selected viewer container and pane.
 *
 * @param <E> the image type
 */
public abstract class ImageViewerEventManager<E> {
  private final Map<Feature<?>, ActionState> actions = new ConcurrentHashMap<>();
  private final MouseActions mouseActions = new MouseActions();
  private ImageViewerPlugin<E> selectedView2dContainer;

  /** The action state registered for a feature. */
  @SuppressWarnings("unchecked")
  public <T> Optional<T> getAction(Feature<T> feature) {
    return Optional.ofNullable((T) actions.get(feature));
  }

  /** The action state registered under a command id, if any. */
  public Optional<ActionState> getAction(String command) {
    return actions.values().stream().filter(a -> a.getActionW().cmd().equals(command)).findFirst();
  }

  /** Registers an action state under its feature. */
  protected void setAction(ActionState state) {
    actions.put(state.getActionW(), state);
  }

  public MouseActions getMouseActions() {
    return mouseActions;
  }

  public void changeLeftMouseAction(String command) {
    mouseActions.setAction(MouseActions.LEFT, command);
  }

  public ImageViewerPlugin<E> getSelectedView2dContainer() {
    return selectedView2dContainer;
  }

  public void setSelectedView2dContainer(ImageViewerPlugin<E> container) {
    this.selectedView2dContainer = container;
  }

  /** The selected pane of the selected container, or null. */
  public ViewCanvas<E> getSelectedViewPane() {
    ImageViewerPlugin<E> container = selectedView2dContainer;
    return container == null ? null : container.getSelectedViewCanvas();
  }

  /** Sends the event to the listeners of the selected container. */
  public void fireSeriesViewerListeners(SeriesViewerEvent event) {
    ImageViewerPlugin<E> container = selectedView2dContainer;
    if (container != null) {
      container.fireSeriesViewerListeners(event);
    }
  }
}
