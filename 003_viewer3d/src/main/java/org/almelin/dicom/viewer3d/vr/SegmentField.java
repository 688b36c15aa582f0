package org.almelin.dicom.viewer3d.vr;

import org.joml.Vector3d;

/**
 * Opacity of a segment field at a texture-space position. Production is {@link SegVolumeField};
 * {@code workingBytes} reports an implementation's working memory.
 */
@FunctionalInterface
public interface SegmentField {

  /** opacity at a texture-space position; 0 where no visible segment is */
  double opacity(Vector3d texCoord);

  /**
   * 0 means there is no working memory to report.
   */
  default long workingBytes() {
    return 0;
  }

  /** whether the position has a positive opacity */
  default boolean insideVisible(Vector3d texCoord) {
    // Any positive opacity counts, however small.
    return opacity(texCoord) > 0;
  }

  /** visible segment id at a texture-space position, 0 if none */
  default int visibleLabel(Vector3d texCoord) {
    // By default no label is reported, even where opacity is positive.
    return 0;
  }

  /** field with zero opacity everywhere */
  SegmentField NONE = texCoord -> 0;
}
