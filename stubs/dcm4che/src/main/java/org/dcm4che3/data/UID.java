/*
 * Replacement for dcm4che's UID, written from the DICOM standard (Part 5/6/10) for the members
 * this project calls.
 */
package org.dcm4che3.data;

/** Transfer syntax and SOP class UIDs of the DICOM standard (Part 6, Annex A). */
public final class UID {
  public static final String Verification = "1.2.840.10008.1.1";
  public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
  public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
  public static final String DeflatedExplicitVRLittleEndian = "1.2.840.10008.1.2.1.99";
  public static final String ExplicitVRBigEndian = "1.2.840.10008.1.2.2";
  public static final String CTImageStorage = "1.2.840.10008.5.1.4.1.1.2";
  public static final String SecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7";

  private UID() {}
}
