package org.almelin.core.ui.editor;

import javax.swing.JComponent;
import org.almelin.core.api.media.data.MediaSeries;

/**
 * Stand-in for the viewer host's viewer of series, shown in a tab of the main window.
 *
 * @param <E> the media element type
 */
public interface SeriesViewer<E> {

  /** The tab's title. */
  String getName();

  JComponent getComponent();

  void addSeries(MediaSeries<E> series);

  /** Releases the viewer when its tab closes. */
  void close();
}
