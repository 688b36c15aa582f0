package org.almelin.core.api.media.data;

/**
 * Stand-in for the viewer host's model node (patient, study or series): a set of tagged values;
 * {@link #toString()} is the node's display text.
 */
public interface MediaSeriesGroup {

  /** The tag whose value identifies this node among its siblings. */
  TagW getTagID();

  Object getTagValue(TagW tag);

  void setTag(TagW tag, Object value);
}
