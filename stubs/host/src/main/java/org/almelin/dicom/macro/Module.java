package org.almelin.dicom.macro;

import org.dcm4che3.data.Attributes;

/** Stand-in for the viewer host's DICOM module: a view over a set of attributes. */
public class Module {
  protected final Attributes dcmItems;

  public Module(Attributes dcmItems) {
    this.dcmItems = dcmItems;
  }
}
