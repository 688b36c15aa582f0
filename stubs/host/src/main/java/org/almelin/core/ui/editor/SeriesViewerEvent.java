package org.almelin.core.ui.editor;

import org.almelin.core.api.media.data.MediaSeries;

/**
 * Stand-in for the viewer host's viewer event: what changed in which viewer (the series and media
 * arguments are not kept by this stand-in).
 */
public class SeriesViewerEvent {

  /** The kinds of change. */
  public enum EVENT {
    SELECT_VIEW,
    TOGGLE_INFO
  }

  private final SeriesViewer<?> seriesViewer;
  private final EVENT eventType;

  public SeriesViewerEvent(
      SeriesViewer<?> seriesViewer, MediaSeries<?> series, Object media, EVENT eventType) {
    this.seriesViewer = seriesViewer;
    this.eventType = eventType;
  }

  public SeriesViewer<?> getSeriesViewer() {
    return seriesViewer;
  }

  public EVENT getEventType() {
    return eventType;
  }
}
