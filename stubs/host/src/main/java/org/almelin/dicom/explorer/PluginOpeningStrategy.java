package org.almelin.dicom.explorer;

import java.util.List;
import org.almelin.core.api.gui.util.GuiExecutor;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.ui.editor.SeriesViewerFactory;
import org.almelin.core.ui.editor.ViewerOpenOptions;
import org.almelin.core.ui.editor.ViewerPluginBuilder;
import org.almelin.dicom.codec.DicomSeries;

/** Stand-in for the viewer host's rule of what a load opens in a viewer. */
public class PluginOpeningStrategy {
  private final HangingProtocols.OpeningViewer openingMode;
  private boolean opened;

  /**
   * @param openingMode what the load opens
   * @param fullImportSession kept for the host's API, like {@link #setFullImportSession}
   */
  public PluginOpeningStrategy(HangingProtocols.OpeningViewer openingMode, boolean fullImportSession) {
    this.openingMode = openingMode;
  }

  /** Kept for the host's API: this stand-in opens at most one series per strategy anyway. */
  public void setFullImportSession(boolean fullImportSession) {
    // nothing to change
  }

  /** Called with each series a load adds: opens it when this strategy asks for it. */
  void openSeries(DicomSeries series, DicomModel model) {
    if (openingMode == HangingProtocols.OpeningViewer.NONE
        || opened
        || DicomModel.isHiddenModality(series)) {
      return;
    }
    SeriesViewerFactory factory = GuiUtils.getUICore().getViewerFactory(series.getMimeType());
    if (factory != null) {
      opened = true;
      GuiExecutor.execute(
          () ->
              new ViewerPluginBuilder(
                      factory, List.of(series), model, ViewerOpenOptions.builder().build())
                  .open());
    }
  }
}
