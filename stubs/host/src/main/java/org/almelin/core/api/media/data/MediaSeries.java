package org.almelin.core.api.media.data;

import java.util.Comparator;
import java.util.function.Predicate;

/**
 * Stand-in for the viewer host's series: a model node holding media elements.
 *
 * @param <E> the media element type
 */
public interface MediaSeries<E> extends MediaSeriesGroup {

  /** Which element of the (filtered, sorted) series {@link #getMedia} answers. */
  enum MEDIA_POSITION {
    FIRST,
    MIDDLE,
    LAST
  }

  /** The element at the position, or {@code null} when none passes the filter. */
  E getMedia(MEDIA_POSITION position, Predicate<? super E> filter, Comparator<? super E> sort);

  /** The elements that pass the filter ({@code null}: all), sorted ({@code null}: series order). */
  Iterable<E> getMedias(Predicate<? super E> filter, Comparator<? super E> sort);

  int size();

  void addMedia(E media);

  String getMimeType();
}
