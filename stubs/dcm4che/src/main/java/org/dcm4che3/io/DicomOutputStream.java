/*
 * Replacement for dcm4che's DicomOutputStream, written from the DICOM standard (Part 5/6/10) for
 * the members this project calls.
 */
package org.dcm4che3.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

/**
 * Writes DICOM Part 10 files: preamble, "DICM", file meta information in explicit VR little endian,
 * then the dataset in implicit VR little endian or else explicit VR little endian. Sequences and
 * items are written with undefined length.
 */
public class DicomOutputStream implements Closeable {
  private static final long UNDEFINED_LENGTH = 0xFFFFFFFFL;

  private final OutputStream out;
  private final boolean explicitVR;

  public DicomOutputStream(OutputStream out, String tsuid) throws IOException {
    this.out = out;
    this.explicitVR = !UID.ImplicitVRLittleEndian.equals(tsuid);
  }

  /** Writes the preamble, "DICM" and group 2 with its group length; nothing is buffered after. */
  public void writeFileMetaInformation(Attributes fmi) throws IOException {
    ByteArrayOutputStream group = new ByteArrayOutputStream();
    for (int tag : fmi.tags()) {
      if (tag != Tag.FileMetaInformationGroupLength) {
        writeElement(group, fmi, tag, true, StandardCharsets.ISO_8859_1);
      }
    }
    ByteArrayOutputStream head = new ByteArrayOutputStream(140 + group.size());
    head.write(new byte[128]);
    head.write("DICM".getBytes(StandardCharsets.US_ASCII)); // NON-NLS
    writeHeader(head, Tag.FileMetaInformationGroupLength, VR.UL, 4, true);
    writeInt(head, group.size());
    group.writeTo(head);
    head.writeTo(out);
  }

  /** Writes the file meta information (when not null), then the dataset. */
  public void writeDataset(Attributes fmi, Attributes dataset) throws IOException {
    if (fmi != null) writeFileMetaInformation(fmi);
    BufferedOutputStream buf = new BufferedOutputStream(out, 65536);
    writeAttributes(buf, dataset, explicitVR, StandardCharsets.ISO_8859_1);
    buf.flush();
  }

  @Override
  public void close() throws IOException {
    out.close();
  }

  private static void writeAttributes(
      OutputStream o, Attributes attrs, boolean explicit, Charset inherited) throws IOException {
    Charset cs =
        "ISO_IR 192".equals(attrs.getString(Tag.SpecificCharacterSet)) // NON-NLS
            ? StandardCharsets.UTF_8
            : inherited;
    for (int tag : attrs.tags()) {
      writeElement(o, attrs, tag, explicit, cs);
    }
  }

  private static void writeElement(
      OutputStream o, Attributes attrs, int tag, boolean explicit, Charset cs) throws IOException {
    VR vr = attrs.getVR(tag);
    Sequence seq = attrs.getSequence(tag);
    if (seq != null) {
      writeHeader(o, tag, VR.SQ, UNDEFINED_LENGTH, explicit);
      for (Attributes item : seq) {
        writeHeader(o, Tag.Item, null, UNDEFINED_LENGTH, false);
        writeAttributes(o, item, explicit, cs);
        writeHeader(o, Tag.ItemDelimitationItem, null, 0, false);
      }
      writeHeader(o, Tag.SequenceDelimitationItem, null, 0, false);
      return;
    }
    byte[] value =
        vr.isText()
            ? String.join("\\", attrs.getStrings(tag)).getBytes(cs)
            : attrs.getBytes(tag);
    boolean odd = (value.length & 1) != 0;
    writeHeader(o, tag, vr, value.length + (odd ? 1 : 0), explicit);
    o.write(value);
    if (odd) o.write(vr.isText() && vr != VR.UI ? ' ' : 0);
  }

  /** Tag, then (explicit VR only, not for items) the VR, then the value length. */
  private static void writeHeader(OutputStream o, int tag, VR vr, long length, boolean explicit)
      throws IOException {
    writeShort(o, tag >>> 16);
    writeShort(o, tag);
    if (explicit && vr != null) {
      o.write(vr.name().charAt(0));
      o.write(vr.name().charAt(1));
      if (!vr.hasLongLength()) {
        writeShort(o, (int) length);
        return;
      }
      writeShort(o, 0);
    }
    writeInt(o, (int) length);
  }

  private static void writeShort(OutputStream o, int v) throws IOException {
    o.write(v);
    o.write(v >>> 8);
  }

  private static void writeInt(OutputStream o, int v) throws IOException {
    writeShort(o, v);
    writeShort(o, v >>> 16);
  }
}
