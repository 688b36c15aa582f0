package org.almelin.dicom.viewer3d;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiConsumer;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.almelin.core.api.gui.util.ActionState;
import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.api.gui.util.ComboItemListener;
import org.almelin.core.api.gui.util.Feature;
import org.almelin.core.api.gui.util.MouseActionAdapter;
import org.almelin.core.api.gui.util.MouseActions;
import org.almelin.core.api.gui.util.SliderChangeListener;
import org.almelin.core.api.gui.util.ToggleButtonListener;
import org.almelin.core.ui.editor.image.ImageViewerEventManager;
import org.almelin.core.ui.editor.image.ImageViewerPlugin;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.viewer2d.ResetTools;
import org.almelin.dicom.viewer3d.geometry.LassoMouseListener;
import org.almelin.dicom.viewer3d.geometry.MouseToolListener;
import org.almelin.dicom.viewer3d.geometry.PickMouseListener;
import org.almelin.dicom.viewer3d.geometry.RollMouseListener;
import org.almelin.dicom.viewer3d.vr.Preset;
import org.almelin.dicom.viewer3d.vr.RenderingLayer;
import org.almelin.dicom.viewer3d.vr.View3d;

/**
 * The 3D viewer's event manager, one for all 3D views: the action states of the 3D tools, the
 * mouse tool of each button installed on the open views, the listeners told when a tool or what
 * the toolbars show changes, and the rotation sync between views.
 */
public final class EventManager extends ImageViewerEventManager<DicomImageElement> {
  /** Rotation per dragged pixel, in degrees. */
  private static final double DEGREES_PER_PIXEL = 0.5;
  /** Zoom change per dragged pixel (upward zooms in). */
  private static final double ZOOM_PER_PIXEL = 0.01;

  private static final EventManager INSTANCE = new EventManager();

  private final List<Runnable> mouseToolListeners = new CopyOnWriteArrayList<>();
  private final Set<View3d> views = new CopyOnWriteArraySet<>();
  /** Every mouse tool that can be installed on a view. */
  private final List<MouseActionAdapter> mouseTools = new ArrayList<>();
  /** The zoom tool, found by command: the state registered for {@link ActionW#ZOOM} is the slider. */
  private final DragTool zoomDrag;

  private EventManager() {
    register(new RollMouseListener());
    register(new LassoMouseListener());
    register(new PickMouseListener(ActionVol.KEEP_THIS, PickMouseListener.Mode.KEEP));
    register(new PickMouseListener(ActionVol.REMOVE_THIS, PickMouseListener.Mode.REMOVE));
    register(new PickMouseListener(ActionVol.LENGTH, PickMouseListener.Mode.LENGTH));
    register(new PickMouseListener(ActionVol.ARROW, PickMouseListener.Mode.ARROW));
    register(new DragTool(ActionW.ROTATION, (v, d) -> {
      double degrees = Math.hypot(d.x, d.y) * DEGREES_PER_PIXEL;
      if (degrees > 0) {
        // Dragging right turns like the Right arrow, dragging down like the Down arrow.
        v.getCamera().rotateAboutView(new Vector3d(d.y, d.x, 0).normalize(),
            Math.toRadians(degrees));
      }
    }));
    register(new DragTool(ActionW.PAN, (v, d) -> {
      double halfHeight = Math.max(1, v.getHeight() / 2.0);
      v.getCamera().pan(d.x / halfHeight, -d.y / halfHeight);
    }));
    register(new DragTool(ActionW.WINLEVEL, (v, d) -> {
      // Right widens the window, down raises the level; a wide window moves in bigger steps.
      RenderingLayer<?> layer = v.getRenderingLayer();
      int step = Math.max(1, layer.getWindowWidth() / 256);
      layer.setWindowWidth(layer.getWindowWidth() + d.x * step);
      layer.setWindowCenter(layer.getWindowCenter() + d.y * step);
    }));
    zoomDrag = new DragTool(ActionW.ZOOM, (v, d) -> {
      v.getCamera().setZoomFactor(v.getCamera().getZoomFactor() * Math.exp(-d.y * ZOOM_PER_PIXEL));
      getAction(ActionW.ZOOM).ifPresent(a -> a.setRealValue(v.getCamera().getZoomFactor(), false));
    });
    mouseTools.add(zoomDrag);
    setAction(new SliderChangeListener(ActionW.ZOOM, 1.0,
        zoom -> selectedView().ifPresent(v -> v.getCamera().setZoomFactor(zoom))));
    setAction(new ToggleButtonListener(ActionVol.VOL_SHADING, true,
        on -> selectedView().ifPresent(v -> v.getRenderingLayer().setShading(on))));
    setAction(new ComboItemListener<>(ActionVol.VOL_PRESET, List.of(Preset.values()),
        preset -> selectedView().ifPresent(v -> v.setVolumePreset(preset))));

    MouseActions actions = getMouseActions();
    actions.setAction(MouseActions.LEFT, ActionW.ROTATION.cmd());
    actions.setAction(MouseActions.MIDDLE, ActionW.PAN.cmd());
    actions.setAction(MouseActions.RIGHT, ActionW.ZOOM.cmd());
  }

  public static EventManager getInstance() {
    return INSTANCE;
  }

  private void register(MouseToolListener tool) {
    setAction(tool);
    mouseTools.add(tool);
  }

  /** Runs {@code listener} whenever the mouse tool or the state the toolbars show changes. */
  public void addMouseToolListener(Runnable listener) {
    mouseToolListeners.add(listener);
  }

  public void fireMouseToolChanged() {
    for (Runnable listener : mouseToolListeners) {
      listener.run();
    }
  }

  /** Turns every other open 3D view to {@code rotation}; {@code source} is left alone. */
  public void fireRotationSync(View3d source, Quaterniond rotation, boolean adjusting) {
    for (View3d view : views) {
      if (view != source) {
        view.getCamera().setAdjusting(adjusting);
        view.getCamera().set(view.getCamera().getPosition(), rotation,
            view.getCamera().getZoomFactor());
      }
    }
  }

  @Override
  public void changeLeftMouseAction(String command) {
    super.changeLeftMouseAction(command);
    views.forEach(this::installMouseTools);
    fireMouseToolChanged();
  }

  @Override
  public void setSelectedView2dContainer(ImageViewerPlugin<DicomImageElement> container) {
    super.setSelectedView2dContainer(container);
    selectedView().ifPresent(v -> {
      getAction(ActionVol.VOL_SHADING)
          .ifPresent(a -> a.setSelectedWithoutTriggerAction(v.getRenderingLayer().isShading()));
      getAction(ActionVol.VOL_PRESET)
          .ifPresent(a -> a.setSelectedItemWithoutTriggerAction(v.getVolumePreset()));
      getAction(ActionW.ZOOM).ifPresent(a -> a.setRealValue(v.getCamera().getZoomFactor(), false));
    });
    fireMouseToolChanged();
  }

  /** Resets the selected view: its window/level to its starting one, and with ALL its camera too. */
  public void reset(ResetTools action) {
    selectedView().ifPresent(v -> {
      v.resetWindow();
      if (action == ResetTools.ALL) {
        v.getCamera().reset();
        getAction(ActionW.ZOOM).ifPresent(a -> a.setRealValue(v.getCamera().getZoomFactor(), false));
      }
    });
  }

  /** A view joins the rotation sync and gets the mouse tools. */
  void addView(View3d view) {
    views.add(view);
    installMouseTools(view);
  }

  void removeView(View3d view) {
    views.remove(view);
  }

  private Optional<View3d> selectedView() {
    return getSelectedViewPane() instanceof View3d view ? Optional.of(view) : Optional.empty();
  }

  /** Installs on the view the tool of each button, listening for that button only. */
  private void installMouseTools(View3d view) {
    for (MouseActionAdapter tool : mouseTools) {
      view.removeMouseListener(tool);
      view.removeMouseMotionListener(tool);
    }
    MouseActions actions = getMouseActions();
    Map<MouseActionAdapter, Integer> masks = new LinkedHashMap<>();
    toolOf(actions.getAction(MouseActions.LEFT))
        .ifPresent(t -> masks.merge(t, InputEvent.BUTTON1_DOWN_MASK, (a, b) -> a | b));
    toolOf(actions.getAction(MouseActions.MIDDLE))
        .ifPresent(t -> masks.merge(t, InputEvent.BUTTON2_DOWN_MASK, (a, b) -> a | b));
    toolOf(actions.getAction(MouseActions.RIGHT))
        .ifPresent(t -> masks.merge(t, InputEvent.BUTTON3_DOWN_MASK, (a, b) -> a | b));
    masks.forEach((tool, mask) -> {
      tool.setButtonMaskEx(mask);
      view.addMouseListener(tool);
      view.addMouseMotionListener(tool);
    });
  }

  private Optional<MouseActionAdapter> toolOf(String command) {
    if (ActionW.ZOOM.cmd().equals(command)) {
      return Optional.of(zoomDrag);
    }
    return getAction(command).filter(MouseActionAdapter.class::isInstance)
        .map(MouseActionAdapter.class::cast);
  }

  /** A core tool driven by the pointer's movement while a button is held. */
  private static final class DragTool extends MouseToolListener {
    private final BiConsumer<View3d, Point> onDrag;
    private Point last;

    DragTool(Feature<? extends ActionState> action, BiConsumer<View3d, Point> onDrag) {
      super(action);
      this.onDrag = onDrag;
    }

    @Override
    public void mousePressed(MouseEvent e) {
      View3d view = targetOf(e);
      if (view != null) {
        last = e.getPoint();
        view.getCamera().setAdjusting(true);
      }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
      View3d view = targetOf(e);
      if (view != null && last != null) {
        Point delta = new Point(e.getX() - last.x, e.getY() - last.y);
        last = e.getPoint();
        onDrag.accept(view, delta);
      }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      View3d view = releaseTargetOf(e);
      if (view != null && last != null) {
        last = null;
        view.getCamera().setAdjusting(false);
        view.repaint();
      }
    }
  }
}
