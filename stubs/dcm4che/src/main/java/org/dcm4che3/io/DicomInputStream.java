/*
 * Replacement for dcm4che's DicomInputStream, written from the DICOM standard (Part 5/6/10) for
 * the members this project calls.
 */
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

/**
 * Reads DICOM Part 10 files (preamble, "DICM", group 2) and bare datasets in implicit or explicit VR
 * little endian. Encapsulated pixel data is kept as the bytes of its fragments, without the basic
 * offset table.
 */
public class DicomInputStream implements Closeable {
  private static final long UNDEFINED_LENGTH = 0xFFFFFFFFL;

  private final InputStream in;
  private long pos;
  private String tsuid;
  private boolean explicitVR;

  public DicomInputStream(File file) throws IOException {
    this(open(file));
  }

  /**
   * A Part 10 stream, or a bare dataset starting at byte 0 (explicit VR when its first element
   * shows a VR, else implicit VR), with or without group 2.
   */
  public DicomInputStream(InputStream in) throws IOException {
    this.in = in.markSupported() ? in : new BufferedInputStream(in);
    this.in.mark(132);
    byte[] head = this.in.readNBytes(132);
    boolean preamble =
        head.length == 132 && new String(head, 128, 4, StandardCharsets.US_ASCII).equals("DICM");
    if (preamble) {
      pos = 132;
    } else {
      this.in.reset();
    }
    explicitVR = preamble || head.length >= 6 && isVR(head[4], head[5]);
    tsuid = explicitVR ? UID.ExplicitVRLittleEndian : UID.ImplicitVRLittleEndian;
    if (preamble || head.length >= 2 && head[0] == 2 && head[1] == 0) {
      readMetaGroup();
    }
  }

  /** A bare dataset in the given transfer syntax. */
  public DicomInputStream(InputStream in, String tsuid) {
    this.in = in.markSupported() ? in : new BufferedInputStream(in);
    this.tsuid = tsuid;
    this.explicitVR = !UID.ImplicitVRLittleEndian.equals(tsuid);
  }

  /** Reads the dataset up to the end of the stream. */
  public Attributes readDataset() throws IOException {
    if (UID.DeflatedExplicitVRLittleEndian.equals(tsuid)
        || UID.ExplicitVRBigEndian.equals(tsuid)) {
      throw new IOException("unsupported transfer syntax: " + tsuid); // NON-NLS
    }
    Attributes attrs = new Attributes();
    readElements(attrs, -1, true, StandardCharsets.ISO_8859_1);
    return attrs;
  }

  @Override
  public void close() throws IOException {
    in.close();
  }

  private static InputStream open(File file) throws IOException {
    return new BufferedInputStream(new FileInputStream(file));
  }

  private static boolean isVR(byte a, byte b) {
    return a >= 'A' && a <= 'Z' && b >= 'A' && b <= 'Z';
  }

  /** Group 2 is always explicit VR little endian; its transfer syntax governs the rest. */
  private void readMetaGroup() throws IOException {
    boolean datasetExplicit = explicitVR;
    explicitVR = true;
    Attributes fmi = new Attributes();
    while (true) {
      in.mark(2);
      int group = in.read() | in.read() << 8;
      in.reset();
      if (group != 2) break;
      readElement(fmi, StandardCharsets.ISO_8859_1);
    }
    String ts = fmi.getString(Tag.TransferSyntaxUID);
    tsuid = ts != null ? ts : tsuid;
    explicitVR = ts != null ? !UID.ImplicitVRLittleEndian.equals(ts) : datasetExplicit;
  }

  /**
   * Reads elements until {@code length} bytes are read, an item delimiter (undefined length) or,
   * at the top level, the end of the stream.
   */
  private void readElements(Attributes attrs, long length, boolean top, Charset cs)
      throws IOException {
    long end = length < 0 || length == UNDEFINED_LENGTH ? Long.MAX_VALUE : pos + length;
    while (pos < end) {
      if (top) {
        in.mark(1);
        int b = in.read();
        in.reset();
        if (b < 0) return;
      }
      Charset next = readElement(attrs, cs);
      if (next == null) return;
      cs = next;
    }
  }

  /**
   * Reads one element into attrs.
   *
   * @return the character set for the following elements, null at an item delimiter
   */
  private Charset readElement(Attributes attrs, Charset cs) throws IOException {
    int tag = readTag();
    VR vr;
    long length;
    if (tag == Tag.ItemDelimitationItem) {
      readInt();
      return null;
    } else if (explicitVR && tag >>> 16 != 0xFFFE) {
      int a = readByte();
      int b = readByte();
      try {
        vr = VR.valueOf(new String(new char[] {(char) a, (char) b}));
      } catch (IllegalArgumentException e) {
        throw new IOException("bad VR at " + (pos - 2), e); // NON-NLS
      }
      if (vr.hasLongLength()) {
        readShort();
        length = readInt();
      } else {
        length = readShort();
      }
    } else {
      vr = ElementDictionary.vrOf(tag, null);
      length = readInt();
    }
    if (length == UNDEFINED_LENGTH && tag == Tag.PixelData) {
      attrs.setBytes(tag, vr, readFragments());
    } else if (length == UNDEFINED_LENGTH || vr == VR.SQ) {
      readSequence(attrs.newSequence(tag, 1), length, cs);
    } else if (vr.isText()) {
      String s = new String(readBytes(length), cs);
      int n = s.length();
      while (n > 0 && s.charAt(n - 1) == 0) n--;
      attrs.setString(tag, vr, s.substring(0, n));
      if (tag == Tag.SpecificCharacterSet) {
        return "ISO_IR 192".equals(attrs.getString(tag)) // NON-NLS
            ? StandardCharsets.UTF_8
            : StandardCharsets.ISO_8859_1;
      }
    } else {
      attrs.setBytes(tag, vr, readBytes(length));
    }
    return cs;
  }

  private void readSequence(Sequence seq, long length, Charset cs) throws IOException {
    long end = length == UNDEFINED_LENGTH ? Long.MAX_VALUE : pos + length;
    while (pos < end) {
      int tag = readTag();
      long itemLength = readInt();
      if (tag == Tag.SequenceDelimitationItem) return;
      if (tag != Tag.Item) throw new IOException("no item at " + (pos - 8)); // NON-NLS
      Attributes item = new Attributes();
      readElements(item, itemLength, false, cs);
      seq.add(item);
    }
  }

  /** The fragments of encapsulated pixel data, joined, without the basic offset table. */
  private byte[] readFragments() throws IOException {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    boolean offsetTable = true;
    while (true) {
      int tag = readTag();
      long length = readInt();
      if (tag == Tag.SequenceDelimitationItem) return data.toByteArray();
      if (tag != Tag.Item) throw new IOException("no fragment at " + (pos - 8)); // NON-NLS
      byte[] fragment = readBytes(length);
      if (!offsetTable) data.write(fragment);
      offsetTable = false;
    }
  }

  private byte[] readBytes(long length) throws IOException {
    if (length > Integer.MAX_VALUE - 8) throw new IOException("value too long: " + length);
    byte[] b = in.readNBytes((int) length);
    if (b.length < length) throw new EOFException();
    pos += length;
    return b;
  }

  private int readByte() throws IOException {
    int b = in.read();
    if (b < 0) throw new EOFException();
    pos++;
    return b;
  }

  private int readShort() throws IOException {
    return readByte() | readByte() << 8;
  }

  private long readInt() throws IOException {
    return readShort() | (long) readShort() << 16;
  }

  private int readTag() throws IOException {
    return readShort() << 16 | readShort();
  }
}
