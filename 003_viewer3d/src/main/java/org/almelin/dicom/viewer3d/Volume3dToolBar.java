/*
 * Builds the toolbar for the 3D volume view and keeps its buttons in step with the event manager.
 * Mouse-tool toggles share one ButtonGroup and switch the left mouse action by command string. The
 * other buttons and menu items act on the selected View3d, found through selectedView, and do
 * nothing when the selected pane is not a View3d. The constructor creates every button before it
 * registers refresh as a mouse-tool listener and calls it once. refresh then reselects the active
 * tool and recomputes enablement and tooltips from the selected view's state.
 */
package org.almelin.dicom.viewer3d;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.api.gui.util.Feature;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.api.util.ResourceUtil;
import org.almelin.core.ui.util.WtoolBar;
import org.almelin.dicom.viewer2d.ResetTools;
import org.almelin.dicom.viewer3d.geometry.CameraView;
import org.almelin.dicom.viewer3d.vr.LassoCut;
import org.almelin.dicom.viewer3d.vr.View3d;
import org.almelin.dicom.viewer3d.vr.View3dSnapshot;
import org.almelin.dicom.viewer3d.vr.View3dVideoExport;
import org.almelin.dicom.viewer3d.vr.View3dViewsExport;

/**
 * The 3D Volume Rendering toolbar: tool buttons (bound to {@code left mouse action} as actions),
 * cut/edit buttons, view presets, shading/snapshot/movie toggles and the export menu. Tooltips show
 * shortcuts; a "?" button opens the {@link Shortcuts3d} help.
 */
public class Volume3dToolBar extends WtoolBar {

  /**
   * Adapts a plain path string to ResourceIconPath, so icon can load SVG files that have no
   * ResourceUtil.ActionIcon constant; the record component name supplies the getPath accessor.
   */
  private record IconPath(String getPath) implements ResourceUtil.ResourceIconPath {}

  private final EventManager eventManager;
  /**
   * Keyed by action command and filled only by addTool. refresh looks up the current left mouse
   * action here. LinkedHashMap keeps toolbar order. A repeated command would replace the earlier
   * entry.
   */
  private final Map<String, JToggleButton> toolButtons = new LinkedHashMap<>();
  /**
   * Holds each tool's original tooltip, so refresh can put it back after disableWithReason has
   * replaced it with a reason text.
   */
  private final Map<String, String> toolTips = new LinkedHashMap<>();
  /**
   * Makes the tool toggles mutually exclusive; refresh clears it when the left mouse action has no
   * button here.
   */
  private final ButtonGroup toolGroup = new ButtonGroup();

  /**
   * ID_TOOL and ID_VIEW are prefixes rather than full ids: a tool gets ID_TOOL plus its action
   * command, a preset gets ID_VIEW plus its letter.
   */
  public static final String ID_TOOL = "3d.tool.";
  public static final String ID_CUT_INSIDE = "3d.cut.inside";
  public static final String ID_CUT_OUTSIDE = "3d.cut.outside";
  public static final String ID_UNDO = "3d.cut.undo";
  public static final String ID_REDO = "3d.cut.redo";
  public static final String ID_WHOLE = "3d.cut.whole";
  public static final String ID_FIT = "3d.view.fit";
  public static final String ID_RESET = "3d.view.reset";
  public static final String ID_VIEW = "3d.view.";
  public static final String ID_HELP = "3d.help";
  public static final String ID_SHADE = "3d.shade";
  public static final String ID_SNAP = "3d.snapshot";
  public static final String ID_PREVIOUS = "3d.snapshot.previous";
  public static final String ID_NEXT = "3d.snapshot.next";
  public static final String ID_MOVIE = "3d.movie";
  public static final String ID_CLEAR = "3d.annotations.clear";
  public static final String ID_EXPORT = "3d.export";

  /**
   * Kept as fields only because refresh changes their enabled state; they are null until initGui
   * has run.
   */
  private JButton undoButton;
  private JButton redoButton;
  private JButton restoreButton;
  private JButton cutInsideButton;
  private JButton cutOutsideButton;

  /**
   * initGui must come before the listener registration and the first refresh, because refresh
   * dereferences the cut, undo, redo and restore button fields.
   */
  public Volume3dToolBar(int position) {
    super(Messages.getString("3d.tools.bar"), position);
    this.eventManager = EventManager.getInstance();
    initGui();
    eventManager.addMouseToolListener(this::refresh);
    refresh();
  }

  private void initGui() {
    // Mouse tools (bound to left mouse action; the toggle state is restored by the tool listener)
    addTool(
        "Rotate",
        ActionW.ROTATION,
        ResourceUtil.ActionIcon.ROTATION,
        ActionW.ROTATION.getTitle() + " (R)");
    // Tools without an ActionIcon constant take an SVG icon through icon(), which picks the Icon
    // overload of addTool.
    addTool("Roll", ActionVol.ROLL, icon("vol.roll"), ActionVol.ROLL.getTitle() + " (T)");
    addTool("Pan", ActionW.PAN, ResourceUtil.ActionIcon.PAN, ActionW.PAN.getTitle() + " (M)");
    addTool("Zoom", ActionW.ZOOM, ResourceUtil.ActionIcon.ZOOM, ActionW.ZOOM.getTitle() + " (Z)");
    addTool(
        "W/L",
        ActionW.WINLEVEL,
        ResourceUtil.ActionIcon.WINDOW_LEVEL,
        ActionW.WINLEVEL.getTitle() + " (W)");
    addTool(
        "Scalpel",
        ActionVol.SCALPEL,
        icon("vol.scalpel"),
        Messages.getString("tool.scalpel.tip") + " (S)");
    addTool("Length", ActionVol.LENGTH, icon("vol.length"), Messages.getString("tool.length.tip") + " (L)");
    addTool("Arrow", ActionVol.ARROW, icon("vol.arrow"), Messages.getString("tool.arrow.tip") + " (Y)");

    addSeparator();

    // Cutting / editing actions
    cutInsideButton =
        addButton(
            "Cut in",
            icon("vol.cutInside"),
            Messages.getString("cut.inside"),
            () -> selectedView().ifPresent(v -> v.cutLasso(LassoCut.Side.INSIDE)));
    cutOutsideButton =
        addButton(
            "Cut out",
            icon("vol.cutOutside"),
            Messages.getString("cut.outside"),
            () -> selectedView().ifPresent(v -> v.cutLasso(LassoCut.Side.OUTSIDE)));
    undoButton =
        addButton(
            "Undo",
            icon("vol.undo"),
            Messages.getString("cut.undo"),
            () -> selectedView().ifPresent(View3d::undoEdit));
    redoButton =
        addButton(
            "Redo",
            icon("vol.redo"),
            Messages.getString("cut.redo"),
            () -> selectedView().ifPresent(View3d::redoEdit));
    restoreButton =
        addButton(
            "Whole",
            icon("vol.restore"),
            Messages.getString("cut.restore"),
            () -> selectedView().ifPresent(View3d::restoreVolume));

    // addButton sets no "ao.toolId" itself, so the kept buttons receive theirs here; the other
    // plain buttons set it on the returned button.
    cutInsideButton.putClientProperty("ao.toolId", ID_CUT_INSIDE);
    cutOutsideButton.putClientProperty("ao.toolId", ID_CUT_OUTSIDE);
    undoButton.putClientProperty("ao.toolId", ID_UNDO);
    redoButton.putClientProperty("ao.toolId", ID_REDO);
    restoreButton.putClientProperty("ao.toolId", ID_WHOLE);

    addSeparator();

    // View orientation presets (text buttons)
    for (StandardView view : StandardView.values()) {
      // One text button per StandardView constant, labelled with its letter and given its message
      // as tooltip.
      addPreset(view.letter(), Messages.getString(view.messageKey()), view.cameraView());
    }
    addButton(
            "Fit",
            icon("vol.fit"),
            Messages.getString("view.fit"),
            () -> selectedView().ifPresent(View3d::fitToVisible))
        .putClientProperty("ao.toolId", ID_FIT);
    // Reset goes through the event manager with ResetTools.ALL instead of the selected view, so it
    // does not depend on a View3d being selected.
    addButton(
            "Reset",
            ResourceUtil.ActionIcon.RESET,
            Messages.getString("view.reset.scene"),
            () -> eventManager.reset(ResetTools.ALL))
        .putClientProperty("ao.toolId", ID_RESET);

    // Shading: use the registered boolean-action button so it shows/updates its on-off state
    eventManager
        .getAction(ActionVol.VOL_SHADING)
        .ifPresent(
            b -> {
              // The shading toggle is created only when the event manager has a VOL_SHADING
              // action. Otherwise no shading button is added. registerActionState ties this
              // toggle's on/off state to that action.
              JToggleButton shading = new JToggleButton();
              shading.setToolTipText(ActionVol.VOL_SHADING.getTitle() + " (Ctrl+S)");
              shading.setIcon(icon("vol.shading"));
              shading.putClientProperty("ao.label", "Shade");
              shading.putClientProperty("ao.toolId", ID_SHADE);
              b.registerActionState(shading);
              add(shading);
            });

    addSeparator();

    // Snapshots + movie + annotations clear
    addButton(
            "Snap",
            icon("vol.snapshot"),
            Messages.getString("view.snapshot"),
            () -> selectedView().ifPresent(View3d::takeSnapshot))
        .putClientProperty("ao.toolId", ID_SNAP);
    // Prev and Next pass -1 and +1 to showSnapshot to step backward and forward through the view's
    // snapshots.
    addButton(
            "Prev",
            ResourceUtil.ActionIcon.PREVIOUS,
            Messages.getString("view.snapshot.previous"),
            () -> selectedView().ifPresent(v -> v.showSnapshot(-1)))
        .putClientProperty("ao.toolId", ID_PREVIOUS);
    addButton(
            "Next",
            ResourceUtil.ActionIcon.NEXT,
            Messages.getString("view.snapshot.next"),
            () -> selectedView().ifPresent(v -> v.showSnapshot(1)))
        .putClientProperty("ao.toolId", ID_NEXT);
    addButton(
            "Movie",
            ResourceUtil.ActionIcon.LOOP,
            Messages.getString("view.movie"),
            () -> selectedView().ifPresent(View3d::toggleMovie))
        .putClientProperty("ao.toolId", ID_MOVIE);
    addButton(
            "Clear",
            ResourceUtil.ActionIcon.SELECTION_DELETE,
            Messages.getString("view.annotations.clear"),
            () -> selectedView().ifPresent(View3d::clearAnnotations))
        .putClientProperty("ao.toolId", ID_CLEAR);

    addSeparator();

    // Export menu button
    JButton export = new JButton(ResourceUtil.getToolBarIcon(ResourceUtil.ActionIcon.EXPORT_DICOM));
    export.setToolTipText(Messages.getString("export.menu.tip"));
    export.putClientProperty("ao.label", "Export");
    export.putClientProperty("ao.toolId", ID_EXPORT);
    export.addActionListener(
        e -> {
          // The menu is shown at x 0 and y equal to the anchor's height, placing it just below the
          // button. The source is used when it is a Component, otherwise the export button itself.
          Component anchor = e.getSource() instanceof Component c ? c : export;
          // exportMenu builds a fresh popup on every click, so items are not reused between
          // clicks.
          exportMenu().show(anchor, 0, anchor.getHeight());
        });
    add(export);

    // Help button
    JButton help = new JButton("?");
    help.setToolTipText(Messages.getString("help.button"));
    help.putClientProperty("ao.toolId", ID_HELP);
    help.putClientProperty("ao.menuLabel", Messages.getString("help.button"));
    // Gives the text-only "?" button the same size as the icon buttons.
    help.setPreferredSize(GuiUtils.getBigIconButtonSize(help));
    help.addActionListener(
        event ->
            JOptionPane.showMessageDialog(
                this,
                Shortcuts3d.helpHtml(),
                Messages.getString("help.title"),
                JOptionPane.INFORMATION_MESSAGE));
    add(help);
  }

  /**
   * Groups export actions under disabled headings separated by separators. Each item acts on the
   * selected View3d only when one is present. The STL item is created disabled and has no
   * listener, so it cannot trigger anything.
   */
  private JPopupMenu exportMenu() {
    JPopupMenu menu = new JPopupMenu();
    menu.add(heading("export.menu.dicom"));
    menu.add(item("3d.picture.save", () -> selectedView().ifPresent(View3dSnapshot::saveToStudy)));
    menu.add(item("export.menu.views", () -> selectedView().ifPresent(View3dViewsExport::export)));
    menu.addSeparator();
    menu.add(heading("export.menu.image"));
    menu.add(item("export.menu.jpeg", () -> selectedView().ifPresent(View3dSnapshot::saveJpeg)));
    menu.add(
        item("export.menu.copy", () -> selectedView().ifPresent(View3dSnapshot::copyToClipboard)));
    menu.addSeparator();
    menu.add(heading("export.menu.video"));
    menu.add(
        item(
            "export.menu.video.item",
            () -> selectedView().ifPresent(View3dVideoExport::export)));
    menu.addSeparator();
    menu.add(heading("export.menu.geometry"));
    JMenuItem stl = new JMenuItem(Messages.getString("export.menu.stl"));
    stl.setEnabled(false);
    menu.add(stl);
    return menu;
  }

  /**
   * Wraps a Runnable as a menu item whose text comes from the message key; the ActionEvent itself
   * is ignored.
   */
  private static JMenuItem item(String key, Runnable action) {
    JMenuItem item = new JMenuItem(Messages.getString(key));
    item.addActionListener(event -> action.run());
    return item;
  }

  /**
   * Disabled so the heading cannot be clicked, and given FlatLaf's "small" style class so it reads
   * as a label rather than an action.
   */
  private static JMenuItem heading(String key) {
    JMenuItem heading = new JMenuItem(Messages.getString(key));
    heading.setEnabled(false);
    heading.putClientProperty("FlatLaf.styleClass", "small");
    return heading;
  }

  /**
   * Maps a short name to a bundled SVG path, for example "vol.roll" becomes
   * "svg/action/vol.roll.svg".
   */
  private static Icon icon(String name) {
    return ResourceUtil.getToolBarIcon(new IconPath("svg/action/" + name + ".svg"));
  }

  /**
   * Converts an ActionIcon to a toolbar icon and delegates to the Icon overload.
   */
  private void addTool(String label, Feature<?> action, ResourceUtil.ActionIcon iconPath, String tip) {
    addTool(label, action, ResourceUtil.getToolBarIcon(iconPath), tip);
  }

  /**
   * A click only tells the event manager to change the left mouse action to this command. The
   * group's selection is then re-synced by refresh through the mouse-tool listener. The tooltip is
   * also stored so it can be restored later.
   */
  private void addTool(String label, Feature<?> action, Icon icon, String tip) {
    JToggleButton button = new JToggleButton(icon);
    button.setToolTipText(tip);
    button.putClientProperty("ao.label", label);
    button.putClientProperty("ao.toolId", ID_TOOL + action.cmd());
    button.addActionListener(event -> eventManager.changeLeftMouseAction(action.cmd()));
    toolGroup.add(button);
    toolButtons.put(action.cmd(), button);
    toolTips.put(action.cmd(), tip);
    add(button);
  }

  private JButton addButton(String label, ResourceUtil.ActionIcon iconPath, String tip, Runnable action) {
    return addButton(label, ResourceUtil.getToolBarIcon(iconPath), tip, action);
  }

  /**
   * Returns the button so callers can add an "ao.toolId" or keep it in a field for later
   * enablement changes.
   */
  private JButton addButton(String label, Icon icon, String tip, Runnable action) {
    JButton button = new JButton(icon);
    button.setToolTipText(tip);
    button.putClientProperty("ao.label", label);
    button.addActionListener(event -> action.run());
    add(button);
    return button;
  }

  /**
   * The toolId is ID_VIEW plus the letter, and the tooltip doubles as the menu label. A click
   * applies the camera view through Shortcuts3d.preset to the selected View3d, if any.
   */
  private void addPreset(String text, String tip, CameraView view) {
    JButton button = new JButton(text);
    button.setToolTipText(tip);
    button.putClientProperty("ao.toolId", ID_VIEW + text);
    button.putClientProperty("ao.menuLabel", tip);
    button.setPreferredSize(GuiUtils.getBigIconButtonSize(button));
    button.addActionListener(event -> selectedView().ifPresent(v -> Shortcuts3d.preset(v, view)));
    add(button);
  }

  /**
   * Empty whenever the selected pane is not a View3d, including when it is null, since instanceof
   * is false for null.
   */
  private Optional<View3d> selectedView() {
    return eventManager.getSelectedViewPane() instanceof View3d view3d
        ? Optional.of(view3d)
        : Optional.empty();
  }

  /** Refreshes the toolbar state (active tool selection and enablement). */
  public void refresh() {
    // The left action is a command string matching the toolButtons keys. If no button matches, for
    // example a tool not on this toolbar, the whole group is cleared so no toggle looks active.
    String left = eventManager.getMouseActions().getAction("left");
    JToggleButton active = toolButtons.get(left);
    if (active != null) {
      active.setSelected(true);
    } else {
      toolGroup.clearSelection();
    }
    Optional<View3d> view = selectedView();
    // Cutting needs a closed lasso and no cut already running; with no selected view both cut
    // buttons are disabled.
    boolean canCut = view.map(v -> v.getLasso().isClosed() && !v.isCutRunning()).orElse(false);
    cutInsideButton.setEnabled(canCut);
    cutOutsideButton.setEnabled(canCut);
    // While a cut runs, undo, redo and restore are all disabled. Restore is enabled only when part
    // of the volume is hidden, meaning isWholeVolumeShown is false.
    boolean idle = view.map(v -> !v.isCutRunning()).orElse(false);
    undoButton.setEnabled(idle && view.map(v -> v.getEditHistory().canUndo()).orElse(false));
    redoButton.setEnabled(idle && view.map(v -> v.getEditHistory().canRedo()).orElse(false));
    restoreButton.setEnabled(idle && view.map(v -> !v.isWholeVolumeShown()).orElse(false));
    // Tool buttons are only meaningful when a 3D view is selected
    for (Map.Entry<String, JToggleButton> e : toolButtons.entrySet()) {
      // Every refresh first enables tools whenever a view exists and puts back the stored
      // tooltips, undoing any earlier disableWithReason.
      e.getValue().setEnabled(view.isPresent());
      e.getValue().setToolTipText(toolTips.get(e.getKey()));
    }
    // Length/Arrow stay disabled, with the reason as tooltip, while picking is unavailable
    String pick = view.map(View3d::pickUnavailableReason).orElse(null);
    // Called after the loop, so its disable wins over the enable set just above.
    disableWithReason(ActionVol.LENGTH.cmd(), pick);
    disableWithReason(ActionVol.ARROW.cmd(), pick);
  }

  /**
   * Does nothing when the reason is null or the command has no button; otherwise it disables the
   * tool and shows the reason as its tooltip.
   */
  private void disableWithReason(String cmd, String reason) {
    JToggleButton button = toolButtons.get(cmd);
    if (button != null && reason != null) {
      button.setEnabled(false);
      button.setToolTipText(reason);
    }
  }
}
