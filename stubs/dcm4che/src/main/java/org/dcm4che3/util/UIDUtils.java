/*
 * Replacement for dcm4che's UIDUtils, written from the DICOM standard (Part 5/6/10) for the
 * members this project calls.
 */
package org.dcm4che3.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

/** Creates UIDs from random UUIDs under the "2.25" root (Part 5, Annex B.2). */
public final class UIDUtils {
  private UIDUtils() {}

  /** A new "2.25." UID: the decimal value of a random UUID's 128 bits. */
  public static String createUID() {
    UUID uuid = UUID.randomUUID();
    byte[] b =
        ByteBuffer.allocate(16)
            .putLong(uuid.getMostSignificantBits())
            .putLong(uuid.getLeastSignificantBits())
            .array();
    return "2.25." + new BigInteger(1, b); // NON-NLS
  }
}
