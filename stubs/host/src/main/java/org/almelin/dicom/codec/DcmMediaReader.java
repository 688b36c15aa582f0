package org.almelin.dicom.codec;

import org.dcm4che3.data.Attributes;

/** Stand-in for the viewer host's reader of a DICOM file. */
public interface DcmMediaReader {

  /** The file's parsed data set. */
  Attributes getDicomObject();
}
