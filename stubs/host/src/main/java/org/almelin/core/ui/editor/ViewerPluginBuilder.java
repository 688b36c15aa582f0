package org.almelin.core.ui.editor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.almelin.core.api.explorer.model.DataExplorerModel;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.api.media.data.MediaSeries;

/**
 * Stand-in for the viewer host's opening of series: a viewer from the factory, given the series,
 * shown in the main window.
 */
public class ViewerPluginBuilder {
  private final SeriesViewerFactory factory;
  private final List<? extends MediaSeries<?>> series;
  private final DataExplorerModel model;
  private final ViewerOpenOptions options;

  public ViewerPluginBuilder(
      SeriesViewerFactory factory,
      List<? extends MediaSeries<?>> series,
      DataExplorerModel model,
      ViewerOpenOptions options) {
    this.factory = factory;
    this.series = series;
    this.model = model;
    this.options = options;
  }

  /** Creates the viewer, adds the series and hands it to the main window. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public SeriesViewer<?> open() {
    Map<String, Object> properties = new HashMap<>();
    properties.put(DataExplorerModel.class.getName(), model);
    SeriesViewer viewer = factory.createSeriesViewer(properties);
    if (viewer != null) {
      series.forEach(viewer::addSeries);
      GuiUtils.getUICore().openViewer(viewer, options);
    }
    return viewer;
  }
}
