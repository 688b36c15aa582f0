package org.almelin.core.ui.editor;

import java.util.Map;

/** Stand-in for the viewer host's factory of viewers for the series of some mime types. */
public interface SeriesViewerFactory {

  String getUIName();

  boolean canReadMimeType(String mimeType);

  SeriesViewer<?> createSeriesViewer(Map<String, Object> properties);
}
