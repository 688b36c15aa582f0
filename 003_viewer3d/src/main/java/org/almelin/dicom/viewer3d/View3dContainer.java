/*
 * Builds the 3D viewer panel around one View3d, with the review row, the tools bar and a row
 * holding the viewer and LUT bars stacked above it, and the crop box panel on the east side. The
 * view is registered with the container and with the shared EventManager singleton. close() undoes
 * that registration, gives up the selection if it was held here, and destroys the view. Selection
 * requests from showing, mouse presses and new series all go through select().
 */
package org.almelin.dicom.viewer3d;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.api.gui.util.Feature;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.ui.editor.image.ImageViewerPlugin;
import org.almelin.core.ui.editor.image.ReviewToolRow;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.viewer3d.dockable.CropBoxPanel;
import org.almelin.dicom.viewer3d.vr.View3d;

/**
 * The 3D viewer: one {@link View3d} with the review row and the 3D toolbars above it and the crop
 * box panel beside it. Showing it or clicking its view makes it the selected container.
 */
@SuppressWarnings("serial")
public class View3dContainer extends ImageViewerPlugin<DicomImageElement> {
  /** The tool letters the host's event manager switches (the others are in {@link Shortcuts3d}). */
  private static final Map<Integer, Feature<?>> TOOL_KEYS = Map.of(KeyEvent.VK_R, ActionW.ROTATION,
      KeyEvent.VK_Z, ActionW.ZOOM, KeyEvent.VK_W, ActionW.WINLEVEL);

  private final View3d view;

  public View3dContainer(String name) {
    super(EventManager.getInstance(), name);
    EventManager manager = EventManager.getInstance();
    View3dViewerToolBar viewerBar = new View3dViewerToolBar(manager, InputEvent.BUTTON1_DOWN_MASK,
        GuiUtils.getUICore().getLocalPersistence(), 0);
    viewerBar.setName(Review3dRow.VIEWER_BAR);
    Volume3dToolBar toolsBar = new Volume3dToolBar(1);
    toolsBar.setName(Review3dRow.TOOLS_BAR);
    VolLutToolBar lutBar = new VolLutToolBar(2);
    ReviewToolRow row =
        new ReviewToolRow(Review3dRow.SPEC, manager, List.of(viewerBar, toolsBar, lutBar));

    JPanel lowerBars = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
    lowerBars.add(viewerBar);
    lowerBars.add(lutBar);
    Box bars = Box.createVerticalBox();
    // BoxLayout lines children up by their alignmentX, so all three rows get the same left
    // alignment to keep them flush with each other.
    for (JComponent bar : List.of(row, toolsBar, lowerBars)) {
      bar.setAlignmentX(Component.LEFT_ALIGNMENT);
      bars.add(bar);
    }
    add(bars, BorderLayout.NORTH);

    CropBoxPanel cropPanel = new CropBoxPanel(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    JPanel side = new JPanel(new BorderLayout());
    side.add(cropPanel, BorderLayout.NORTH);
    add(side, BorderLayout.EAST);
    // Registered as a series-viewer listener so the crop panel follows this container's series
    // events.
    addSeriesViewerListener(cropPanel);

    view = new View3d(manager);
    view.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        select();
        // Focus on the view lets the container's WHEN_ANCESTOR_OF_FOCUSED_COMPONENT key bindings
        // fire, since the view is inside the container.
        view.requestFocusInWindow();
      }
    });
    addView(view);
    // This registration with the shared manager must be matched by the removeView call in close().
    manager.addView(view);
    addHierarchyListener(e -> {
      // Hierarchy events fire for many changes, and SHOWING_CHANGED fires on hiding too, so
      // selection happens only when the flag is set and the panel is now showing.
      if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
        select();
      }
    });
    TOOL_KEYS.forEach((key, tool) -> {
      // Each letter is bound without modifiers. Its tool command string is the key in both the
      // input map and the action map, so pressing R, for example, makes the manager switch the
      // left mouse button to rotation.
      getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(key, 0), tool.cmd());
      getActionMap().put(tool.cmd(), new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          manager.changeLeftMouseAction(tool.cmd());
        }
      });
    });
  }

  private void select() {
    // Acts only when the manager's selected container or this container's selected canvas differs,
    // so repeated clicks and show events do not select again.
    if (eventManager.getSelectedView2dContainer() != this || getSelectedViewCanvas() != view) {
      setSelectedImagePane(view);
    }
  }

  @Override
  public void addSeries(MediaSeries<DicomImageElement> series) {
    view.setSeries(series);
    select();
  }

  @Override
  public void close() {
    EventManager manager = EventManager.getInstance();
    manager.removeView(view);
    // Compared first so that closing this viewer never clears another container's selection.
    if (manager.getSelectedView2dContainer() == this) {
      manager.setSelectedView2dContainer(null);
    }
    // The view is destroyed only after it has been unregistered.
    view.destroy();
  }
}
