package org.almelin.dicom.codec.seg;

/**
 * Stand-in for the viewer host's segmentation volume: a label id per voxel, read slice by slice.
 */
public interface SegmentationVolume {

  boolean isDisposed();

  int getSizeX();

  int getSizeY();

  int getSizeZ();

  /** The label id of each voxel of slice {@code z} at {@code x + y * sizeX}, or null. */
  int[] exportSliceBitmask(int z);
}
