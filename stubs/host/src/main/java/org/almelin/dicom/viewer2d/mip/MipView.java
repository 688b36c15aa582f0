package org.almelin.dicom.viewer2d.mip;

import java.util.List;

import org.almelin.core.api.explorer.model.DataExplorerModel;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.ui.editor.SeriesViewerFactory;
import org.almelin.core.ui.editor.TabFocusPolicy;
import org.almelin.core.ui.editor.ViewerOpenOptions;
import org.almelin.core.ui.editor.ViewerPlacement;
import org.almelin.core.ui.editor.ViewerPluginBuilder;
import org.almelin.dicom.codec.DicomSeries;
import org.almelin.dicom.explorer.DicomModel;

/** Stand-in for the viewer host's entry point that opens a newly built series in a viewer. */
public final class MipView {

  private MipView() {}

  /**
   * Opens the series in a new tab of the first viewer that reads it.
   *
   * @param study the study the series belongs to, or null
   * @param compose not read by this stand-in
   */
  public static void openSeries(DicomSeries series, DataExplorerModel model, DicomModel dicomModel,
      MediaSeriesGroup study, boolean compose) {
    SeriesViewerFactory factory = GuiUtils.getUICore().getViewerFactory(series.getMimeType());
    if (factory != null) {
      ViewerOpenOptions options = ViewerOpenOptions.builder().placement(ViewerPlacement.newTab())
          .tabFocusPolicy(TabFocusPolicy.foreground()).build();
      new ViewerPluginBuilder(factory, List.of(series), dicomModel, options).open();
    }
  }
}
