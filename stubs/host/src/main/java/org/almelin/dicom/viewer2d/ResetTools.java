package org.almelin.dicom.viewer2d;

/** Stand-in for the viewer host's reset choices: everything, or window/level only. */
public enum ResetTools {
  ALL,
  WL
}
