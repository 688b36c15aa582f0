/*
 * Replacement for dcm4che's Sequence, written from the DICOM standard (Part 5/6/10) for the
 * members this project calls.
 */
package org.dcm4che3.data;

import java.util.ArrayList;

/** The items of a sequence (SQ) element. */
public class Sequence extends ArrayList<Attributes> {
  Sequence(int initialCapacity) {
    super(initialCapacity);
  }
}
