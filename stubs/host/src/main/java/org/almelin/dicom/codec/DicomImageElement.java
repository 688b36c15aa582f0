package org.almelin.dicom.codec;

import org.almelin.core.api.media.data.TagW;
import org.dcm4che3.data.Attributes;

/** Stand-in for the viewer host's image of a DICOM file: its tags come from the file's reader. */
public class DicomImageElement {
  private final DcmMediaReader reader;

  public DicomImageElement(DcmMediaReader reader) {
    this.reader = reader;
  }

  public DcmMediaReader getMediaReader() {
    return reader;
  }

  /** The value of a {@link TagD} tag in the file, or {@code null}. */
  public Object getTagValue(TagW tag) {
    return tag instanceof TagD dicom ? valueOf(reader.getDicomObject(), dicom.getId()) : null;
  }

  /** A tag's string, its strings when it has several, or {@code null}. */
  static Object valueOf(Attributes attributes, int tag) {
    String[] values = attributes.getStrings(tag);
    if (values == null || values.length == 0) {
      return null;
    }
    return values.length == 1 ? values[0] : values;
  }
}
