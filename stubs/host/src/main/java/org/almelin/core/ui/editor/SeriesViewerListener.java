package org.almelin.core.ui.editor;

/** Stand-in for the viewer host's listener of a viewer's content and selection changes. */
public interface SeriesViewerListener {

  void changingViewContentEvent(SeriesViewerEvent event);
}
