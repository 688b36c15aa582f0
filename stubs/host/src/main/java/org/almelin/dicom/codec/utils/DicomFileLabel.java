package org.almelin.dicom.codec.utils;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/** Stand-in for the viewer host's file-name labels made from a DICOM data set. */
public final class DicomFileLabel {

  private DicomFileLabel() {}

  /**
   * A label usable in a file name: the patient's name and, with {@code withSeries}, the series
   * description; empty when none is set.
   */
  public static String imageLabel(Attributes attributes, boolean withSeries) {
    List<String> parts = new ArrayList<>();
    if (attributes != null) {
      parts.add(attributes.getString(Tag.PatientName, ""));
      if (withSeries) {
        parts.add(attributes.getString(Tag.SeriesDescription, ""));
      }
    }
    return String.join(" ", parts.stream().filter(s -> !s.isBlank()).toList())
        .replaceAll("[\\\\/:*?\"<>|^]+", "_").trim();
  }
}
