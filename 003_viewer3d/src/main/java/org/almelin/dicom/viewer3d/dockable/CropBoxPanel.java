package org.almelin.dicom.viewer3d.dockable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.ui.editor.SeriesViewerEvent;
import org.almelin.core.ui.editor.SeriesViewerListener;
import org.almelin.core.ui.editor.image.ImageViewerPlugin;
import org.almelin.dicom.viewer3d.ActionVol;
import org.almelin.dicom.viewer3d.EventManager;
import org.almelin.dicom.viewer3d.Messages;
import org.almelin.dicom.viewer3d.vr.CropBox;
import org.almelin.dicom.viewer3d.vr.CropBox.Side;
import org.almelin.dicom.viewer3d.vr.LassoCut;
import org.almelin.dicom.viewer3d.vr.View3d;

/**
 * Dockable controls for volume editing (crop box, bone fit, isolate, free-hand cut,
 * undo/redo/restore), bound to the selected 3D view.
 */
@SuppressWarnings("serial")
public class CropBoxPanel extends JPanel implements SeriesViewerListener {

  /** Slider resolution per axis (1000 steps across [0..1]). */
  private static final int SLIDER_MAX = 1000;

  private final JCheckBox enable = new JCheckBox(Messages.getString("enable"));

  private final JButton reset = new JButton(Messages.getString("crop.reset"));

  private final JButton fitBone = new JButton(Messages.getString("crop.fitBone"));

  private final JButton isolate = new JButton(Messages.getString("crop.isolate"));

  /** Free-hand (lasso) cut drawn on the rendered view; drives the {@code SCALPEL} mouse action. */
  private final JToggleButton freeHand = new JToggleButton(Messages.getString("crop.freehand"));

  private final JButton keepInside = new JButton(Messages.getString("crop.keepInside"));

  private final JButton removeInside = new JButton(Messages.getString("crop.removeInside"));

  /** Undo/redo/restore the volume edits. */
  private final JButton undo = new JButton(Messages.getString("crop.undo"));

  private final JButton redo = new JButton(Messages.getString("crop.redo"));

  private final JButton whole = new JButton(Messages.getString("crop.whole"));

  private final JLabel hint = new JLabel(Messages.getString("crop.hint"));

  private final Map<Side, JSlider> sliders = new EnumMap<>(Side.class);

  private final Map<Side, JLabel> values = new EnumMap<>(Side.class);

  /** Guards slider writes during {@link #refresh}, so syncing the UI never feeds back into it. */
  private boolean updating;

  /** The mouse tool in effect before free-hand cut engaged ({@code null} = not using it). */
  private String toolBeforeFreeHand;

  public CropBoxPanel(Border outerBorder) {
    super(new GridBagLayout());
    setBorder(BorderFactory.createCompoundBorder(outerBorder,
        GuiUtils.getTitledBorder(Messages.getString("crop.box"))));

    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(2, 3, 2, 3);
    c.anchor = GridBagConstraints.LINE_START;
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 2;
    add(enable, c);
    c.gridx = 2;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.LINE_END;
    add(reset, c);

    for (Side side : Side.values()) {
      JSlider slider = new JSlider(0, SLIDER_MAX, 0);
      JLabel value = new JLabel(formatCut(0));
      sliders.put(side, slider);
      values.put(side, value);

      // Row 0 holds the enable box and reset button, so each side's slider row sits at its ordinal
      // plus one.
      c.gridy = side.ordinal() + 1;
      c.gridx = 0;
      c.weightx = 0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.LINE_START;
      add(new JLabel(sideName(side)), c);
      c.gridx = 1;
      c.weightx = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      add(slider, c);
      c.gridx = 2;
      c.weightx = 0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.LINE_END;
      add(value, c);

      // Programmatic setValue in refresh also fires this listener; sliderChanged returns early
      // while updating is set, so syncing never writes back to the view.
      slider.addChangeListener(event -> sliderChanged(side));
    }

    // The button rows start right after the last side row.
    c.gridy = Side.values().length + 1;
    c.gridx = 0;
    c.gridwidth = 3;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.LINE_START;
    add(GuiUtils.getFlowLayoutPanel(fitBone, isolate), c);
    c.gridy++;
    add(GuiUtils.getFlowLayoutPanel(freeHand, keepInside, removeInside), c);
    c.gridy++;
    add(GuiUtils.getFlowLayoutPanel(undo, redo, whole), c);
    c.gridy++;
    add(hint, c);

    fitBone.setToolTipText(Messages.getString("crop.fitBone.tip"));
    isolate.setToolTipText(Messages.getString("crop.isolate.tip"));
    freeHand.setToolTipText(Messages.getString("crop.freehand.tip"));
    keepInside.setToolTipText(Messages.getString("crop.keepInside.tip"));
    removeInside.setToolTipText(Messages.getString("crop.removeInside.tip"));
    undo.setToolTipText(Messages.getString("cut.undo"));
    redo.setToolTipText(Messages.getString("cut.redo"));
    whole.setToolTipText(Messages.getString("cut.restore"));
    fitBone.addActionListener(event -> withView(View3d::autoCropToBone));
    isolate.addActionListener(event -> withView(View3d::isolateBone));
    freeHand.addActionListener(event -> toggleFreeHand());
    keepInside.addActionListener(event -> withView(v -> v.cutLasso(LassoCut.Side.OUTSIDE)));
    removeInside.addActionListener(event -> withView(v -> v.cutLasso(LassoCut.Side.INSIDE)));
    undo.addActionListener(event -> withView(View3d::undoEdit));
    redo.addActionListener(event -> withView(View3d::redoEdit));
    whole.addActionListener(event -> withView(View3d::restoreVolume));
    // A tool change made elsewhere re-runs refresh, so the free-hand toggle stays in step with the
    // current left action.
    EventManager.getInstance().addMouseToolListener(() -> refresh(selectedView3d()));

    enable.addActionListener(event -> {
      View3d view = selectedView3d();
      if (view != null) {
        // Toggling keeps the stored limits.
        view.setCropBox(enable.isSelected(), view.getCropBox(), false);
      }
      // Reset and the sliders follow the checkbox, so they are re-enabled or disabled right after
      // the toggle.
      updateEnabled(view != null);
    });
    reset.addActionListener(event -> {
      View3d view = selectedView3d();
      if (view != null) {
        // Reset returns the box to full volume.
        view.setCropBox(enable.isSelected(), CropBox.FULL, false);
        refresh(view);
      }
    });

    // With no view, the initial state shows the full box and disables every control.
    refresh(null);
  }

  /** Re-targets the panel when the selected view of a viewer changes. */
  @Override
  public void changingViewContentEvent(SeriesViewerEvent event) {
    if (SeriesViewerEvent.EVENT.SELECT_VIEW.equals(event.getEventType())
        && event.getSeriesViewer() instanceof ImageViewerPlugin<?> viewer) {
      // A selected view that is not 3D unbinds the panel, which disables its controls.
      refresh(viewer.getSelectedViewCanvas() instanceof View3d view3d ? view3d : null);
    }
  }

  /**
   * Toggles free-hand cut by switching the left mouse action to {@link ActionVol#SCALPEL}. Turning
   * it off restores the tool that was active before, or rotation when there is none.
   */
  private void toggleFreeHand() {
    EventManager manager = EventManager.getInstance();
    String left = manager.getMouseActions().getAction("left");
    if (freeHand.isSelected()) {
      // If SCALPEL is already the left action, the saved tool is left alone so it is not
      // overwritten by SCALPEL itself.
      if (!ActionVol.SCALPEL.cmd().equals(left)) {
        toolBeforeFreeHand = left;
      }
      manager.changeLeftMouseAction(ActionVol.SCALPEL.cmd());
    } else {
      String back = toolBeforeFreeHand;
      toolBeforeFreeHand = null;
      // With nothing saved, or SCALPEL saved, this falls back to rotation, so turning the toggle
      // off never leaves the scalpel active.
      manager.changeLeftMouseAction(back != null && !ActionVol.SCALPEL.cmd().equals(back)
          ? back : ActionW.ROTATION.cmd());
    }
  }

  /** The panel is fixed-height: allow it to fill the tool window's width. */
  @Override
  public Dimension getMaximumSize() {
    return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
  }

  private static void withView(Consumer<View3d> action) {
    View3d view = selectedView3d();
    if (view != null) {
      action.accept(view);
    }
  }

  /** The selected view pane when it is a 3D view, otherwise {@code null}. */
  private static View3d selectedView3d() {
    return EventManager.getInstance().getSelectedViewPane() instanceof View3d view3d ? view3d
        : null;
  }

  private void sliderChanged(Side side) {
    if (updating) {
      return;
    }
    View3d view = selectedView3d();
    if (view == null) {
      return;
    }
    // The slider value is a fraction of the axis: 250 of 1000 gives a cut of 0.25, shown as 25%.
    JSlider slider = sliders.get(side);
    // Edit a copy of the view's box and write it back; the panel keeps no box of its own. The
    // update is marked as adjusting while the handle is held.
    CropBox box = view.getCropBox().withCut(side, slider.getValue() / (double) SLIDER_MAX);
    view.setCropBox(enable.isSelected(), box, slider.getValueIsAdjusting());
    values.get(side).setText(formatCut(box.cut(side)));
    // Once the handle is released, the view's stored box is read back into every slider and label.
    if (!slider.getValueIsAdjusting()) {
      refresh(view);
    }
  }

  /** Syncs the sliders — from the view's crop box — and the button states from the bound view. */
  private void refresh(View3d view) {
    // The finally block clears the flag even if reading the view's box throws, so the sliders are
    // not left muted.
    updating = true;
    try {
      // The panel keeps no box: it mirrors the view's box (or the full volume when there is no
      // active 3D view).
      CropBox box = view == null ? CropBox.FULL : view.getCropBox();
      enable.setSelected(view != null && view.isCropEnabled());
      for (Side side : Side.values()) {
        double cut = box.cut(side);
        // A cut is mapped back to slider steps with rounding: 0.2504 gives 250.
        sliders.get(side).setValue((int) Math.round(cut * SLIDER_MAX));
        values.get(side).setText(formatCut(cut));
      }
      updateEnabled(view != null);
    } finally {
      updating = false;
    }
  }

  /**
   * The enable box follows only whether a 3D view exists; reset and the sliders also need cropping
   * to be on.
   */
  private void updateEnabled(boolean hasView) {
    enable.setEnabled(hasView);
    boolean active = hasView && enable.isSelected();
    reset.setEnabled(active);
    sliders.values().forEach(slider -> slider.setEnabled(active));

    // The edit buttons need a 3D view and disable while a cut is running; the bone ones also
    // depend on the view being able to find bone.
    View3d view = hasView ? selectedView3d() : null;
    // When view is null, idle is false, and every later view call after "idle &&" is
    // short-circuited, so none of them runs on null.
    boolean idle = view != null && !view.isCutRunning();
    fitBone.setEnabled(idle && view.canAutoCropToBone());
    isolate.setEnabled(idle && view.canIsolateBone());
    // The free-hand toggle mirrors whether SCALPEL is the current left mouse action.
    freeHand.setEnabled(view != null);
    String left = EventManager.getInstance().getMouseActions().getAction("left");
    freeHand.setSelected(view != null && ActionVol.SCALPEL.cmd().equals(left));
    // The keep/remove choice applies to an existing closed free-hand selection.
    boolean canCut = idle && view.getLasso().isClosed();
    keepInside.setEnabled(canCut);
    removeInside.setEnabled(canCut);
    undo.setEnabled(idle && view.getEditHistory().canUndo());
    redo.setEnabled(idle && view.getEditHistory().canRedo());
    // Restoring the whole volume only applies when it is not already shown.
    whole.setEnabled(idle && !view.isWholeVolumeShown());
  }

  private static String formatCut(double cut) {
    // Whole percent, rounded: 0.254 shows as "25%" and 0.255 as "26%".
    return Math.round(cut * 100) + "%";
  }

  private static String sideName(Side side) {
    return switch (side) {
      case RIGHT -> Messages.getString("crop.right");
      case LEFT -> Messages.getString("crop.left");
      case FRONT -> Messages.getString("crop.front");
      case BACK -> Messages.getString("crop.back");
      case DOWN -> Messages.getString("crop.down");
      case UP -> Messages.getString("crop.up");
    };
  }
}
