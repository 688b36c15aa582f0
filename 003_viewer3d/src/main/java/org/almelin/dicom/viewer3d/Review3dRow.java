package org.almelin.dicom.viewer3d;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.ui.editor.image.ReviewRowSpec;
import org.almelin.core.ui.editor.image.ReviewToolRow;

/**
 * Review row specification of the 3D viewer: maps the action-overlay items to the commands and
 * buttons of the 3D toolbars.
 */
public final class Review3dRow {

  /** Names of the toolbars hosting the 3D tools. */
  static final String VIEWER_BAR = "View3dViewerToolBar";
  /**
   * These names serve as keys in both the toolbar set and the section map.
   */
  static final String TOOLS_BAR = "Volume3dToolBar";
  static final String VIEW_BAR = "View3DToolbar";
  static final String LUT_BAR = "VolLutToolBar";
  static final String ZOOM_BAR = "ZoomToolBar";
  static final String ROTATION_BAR = "RotationToolBar";

  /**
   * Map.of and Set.of reject duplicate keys or elements, so repeating an overlay key or toolbar
   * name here makes class initialisation fail.
   */
  public static final ReviewRowSpec SPEC = new ReviewRowSpec(
      // Overlay tools bound to their left-mouse action commands.
      List.of(
          new ReviewRowSpec.Tool("ao.rotate", ActionW.ROTATION.cmd(), null),
          new ReviewRowSpec.Tool("ao.window", ActionW.WINLEVEL.cmd(), ActionW.WINLEVEL.cmd()),
          new ReviewRowSpec.Tool("ao.zoom", ActionW.ZOOM.cmd(), "zoom"),
          new ReviewRowSpec.Tool("ao.pan", ActionW.PAN.cmd(), null),
          new ReviewRowSpec.Tool("ao.measure", ActionVol.LENGTH.cmd(), null)),
      // Groups of the row: mouse tools and cut, then presets, shading, layout and reset,
      // then snapshots and sharing.
      List.of(List.of("ao.rotate", "ao.window", "ao.zoom", "ao.pan", "ao.measure", "ao.cut"),
          List.of("ao.preset", "ao.shade", "ao.layout", "ao.reset"),
          List.of("ao.snapshot"),
          List.of("ao.share")), Set.of(VIEWER_BAR, TOOLS_BAR, VIEW_BAR, LUT_BAR, ZOOM_BAR, ROTATION_BAR),
      Map.of(
          // Cut commands borrowed from the volume and view toolbars.
          "ao.cut", new ReviewRowSpec.Borrow(Set.of(TOOLS_BAR, VIEW_BAR),
              List.of("3d.tool." + ActionVol.SCALPEL.cmd(), "3d.cut.inside", "3d.cut.outside",
                  "3d.cut.undo", "3d.cut.redo", "3d.cut.whole",
                  ActionVol.CROSSHAIR_CUT_MODE.cmd())),
          "ao.preset", ReviewRowSpec.Borrow.of(LUT_BAR, ActionVol.VOL_PRESET.cmd()),
          "ao.shade", ReviewRowSpec.Borrow.of(TOOLS_BAR, "3d.shade"),
          "ao.snapshot", ReviewRowSpec.Borrow.of(TOOLS_BAR, "3d.snapshot",
              "3d.snapshot.previous", "3d.snapshot.next", "3d.movie")),
      ReviewRowSpec.Borrow.of(TOOLS_BAR, "3d.export"),
      // Section of the row each toolbar belongs to.
      Map.of(TOOLS_BAR, ReviewToolRow.Section.VOLUME, VIEW_BAR, ReviewToolRow.Section.VOLUME,
          VIEWER_BAR, ReviewToolRow.Section.IMAGE, LUT_BAR, ReviewToolRow.Section.IMAGE,
          ZOOM_BAR, ReviewToolRow.Section.IMAGE, ROTATION_BAR, ReviewToolRow.Section.IMAGE),
      true,
      // Commands of the tool tabs and the view reset.
      Set.of("3d.tool." + ActionW.ROTATION.cmd(), "3d.tool." + ActionW.WINLEVEL.cmd(),
          "3d.tool." + ActionW.ZOOM.cmd(), "3d.tool." + ActionW.PAN.cmd(),
          "3d.tool." + ActionVol.LENGTH.cmd(),
          "3d.view.reset"));

  private Review3dRow() {}
}
