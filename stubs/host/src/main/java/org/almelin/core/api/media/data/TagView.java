package org.almelin.core.api.media.data;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Stand-in for the viewer host's display rule of a model level: the tags whose values make a
 * node's text.
 */
public record TagView(List<TagW> tags) {

  public TagView(TagW... tags) {
    this(List.of(tags));
  }

  /** The non-empty values of the tags joined by a space, or {@code null} when none has one. */
  public String format(MediaSeriesGroup node) {
    String text =
        tags.stream()
            .map(node::getTagValue)
            .filter(Objects::nonNull)
            .map(v -> v instanceof String[] a ? String.join("\\", a) : v.toString())
            .filter(s -> !s.isBlank())
            .collect(Collectors.joining(" "));
    return text.isEmpty() ? null : text;
  }
}
