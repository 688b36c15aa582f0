/*
 * Wraps a dcm4che Attributes set as a Module and adds no behaviour of its own.
 */
package org.almelin.dicom.viewer3d.pr;

import org.dcm4che3.data.Attributes;
import org.almelin.dicom.macro.Module;

public class MprGeometryModule extends Module {

  public MprGeometryModule(Attributes dcmItems) {
    super(dcmItems);

  }

}
