package org.almelin.core.ui.editor.image;

/**
 * Stand-in for the viewer host's view pane: a component showing images, driven by an event
 * manager.
 *
 * @param <E> the image type
 */
public interface ViewCanvas<E> {

  ImageViewerEventManager<E> getEventManager();
}
