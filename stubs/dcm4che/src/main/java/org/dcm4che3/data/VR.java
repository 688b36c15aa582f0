/*
 * Replacement for dcm4che's VR, written from the DICOM standard (Part 5/6/10) for the members
 * this project calls.
 */
package org.dcm4che3.data;

/** Value representations of DICOM Part 5, section 6.2. */
public enum VR {
  AE, AS, AT, CS, DA, DS, DT, FD, FL, IS, LO, LT, OB, OD, OF, OL, OV, OW, PN, SH, SL, SQ, SS, ST,
  SV, TM, UC, UI, UL, UN, UR, US, UT, UV;

  /** Whether the value is character text (else binary or a sequence). */
  public boolean isText() {
    return switch (this) {
      case AE, AS, CS, DA, DS, DT, IS, LO, LT, PN, SH, ST, TM, UC, UI, UR, UT -> true;
      default -> false;
    };
  }

  /** Whether explicit VR encoding gives this VR a 2-byte reserved field and a 4-byte length. */
  public boolean hasLongLength() {
    return switch (this) {
      case OB, OD, OF, OL, OV, OW, SQ, UC, UN, UR, UT, SV, UV -> true;
      default -> false;
    };
  }

  /** Whether the text may hold several values separated by backslashes. */
  boolean isMultiValued() {
    return isText() && this != LT && this != ST && this != UT && this != UR;
  }
}
