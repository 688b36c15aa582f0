/* Replacement for dcm4che's Status constants, written from DICOM PS3.4 and PS3.7. */
package org.dcm4che3.net;

/**
 * Replacement for dcm4che's DIMSE status codes: the values of the Status (0000,0900) element that
 * the receiver answers, as DICOM PS3.7 (Annex C) and PS3.4 (storage service class) define them.
 */
public final class Status {
  public static final int Success = 0x0000;
  public static final int ProcessingFailure = 0x0110;
  public static final int DuplicateSOPinstance = 0x0111;
  public static final int OutOfResources = 0xA700;
  public static final int DataSetDoesNotMatchSOPClassError = 0xA900;
  public static final int CannotUnderstand = 0xC000;

  private Status() {}
}
