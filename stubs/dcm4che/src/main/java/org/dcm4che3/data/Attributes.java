/*
 * Replacement for dcm4che's Attributes, written from the DICOM standard (Part 5/6/10) for the
 * members this project calls.
 */
package org.dcm4che3.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TreeMap;

/**
 * A DICOM dataset: elements with their VR, sorted by tag. Text values are kept as read (several
 * values separated by backslashes), binary values as little endian bytes, sequences as items.
 */
public class Attributes {
  private static final String IMPLEMENTATION_CLASS_UID =
      "2.25.305827385491846357107413093417516873525"; // NON-NLS
  private static final String IMPLEMENTATION_VERSION_NAME = "ALMELIN_STUB_1"; // NON-NLS

  /** One element: its VR and a null, String, byte[] or Sequence value. */
  private record Element(VR vr, Object value) {}

  private final TreeMap<Integer, Element> elements = new TreeMap<>(Integer::compareUnsigned);

  public Attributes() {}

  /** The capacity is only a hint and is not needed by the sorted map. */
  public Attributes(int initialCapacity) {}

  public boolean contains(int tag) {
    return elements.containsKey(tag);
  }

  /** The tags present, in ascending (unsigned) order. */
  public int[] tags() {
    return elements.keySet().stream().mapToInt(Integer::intValue).toArray();
  }

  public VR getVR(int tag) {
    Element e = elements.get(tag);
    return e == null ? null : e.vr();
  }

  public String getString(int tag) {
    return getString(tag, null);
  }

  /** The first value, trimmed; {@code def} when absent or empty. */
  public String getString(int tag, String def) {
    String[] v = getStrings(tag);
    return v == null || v.length == 0 || v[0].isEmpty() ? def : v[0];
  }

  /**
   * All values, trimmed (numeric binary values as text); an empty array for an empty element,
   * null when absent or not text.
   */
  public String[] getStrings(int tag) {
    Element e = elements.get(tag);
    if (e == null) return null;
    if (e.value() == null) return new String[0];
    if (e.value() instanceof String s) {
      if (!e.vr().isMultiValued()) {
        s = s.stripTrailing();
        return s.isEmpty() ? new String[0] : new String[] {s};
      }
      if (s.isBlank()) return new String[0];
      String[] v = s.split("\\\\", -1);
      for (int i = 0; i < v.length; i++) v[i] = v[i].strip();
      return v;
    }
    double[] n = numbers(e);
    if (n == null) return null;
    boolean decimal = e.vr() == VR.FL || e.vr() == VR.FD;
    return Arrays.stream(n)
        .mapToObj(d -> decimal ? Double.toString(d) : Long.toString((long) d))
        .toArray(String[]::new);
  }

  public int getInt(int tag, int def) {
    double[] n = numbers(elements.get(tag));
    return n == null || n.length == 0 ? def : (int) n[0];
  }

  public double getDouble(int tag, double def) {
    double[] n = numbers(elements.get(tag));
    return n == null || n.length == 0 ? def : n[0];
  }

  /** The values of a DS, IS, FD, FL, US, SS, UL or SL element; null when absent or other. */
  public double[] getDoubles(int tag) {
    return numbers(elements.get(tag));
  }

  /**
   * The raw value: binary bytes as stored (for encapsulated pixel data, its fragments), text in
   * this dataset's character set; null when absent or a sequence.
   */
  public byte[] getBytes(int tag) {
    Element e = elements.get(tag);
    if (e == null || e.value() instanceof Sequence) return null;
    if (e.value() == null) return new byte[0];
    if (e.value() instanceof String s) return s.getBytes(charset(StandardCharsets.ISO_8859_1));
    return (byte[]) e.value();
  }

  public Sequence getSequence(int tag) {
    Element e = elements.get(tag);
    return e != null && e.value() instanceof Sequence s ? s : null;
  }

  /** Sets a text value; backslashes separate several values. */
  public Object setString(int tag, VR vr, String value) {
    return put(tag, vr, value);
  }

  public Object setString(int tag, VR vr, String... values) {
    return put(tag, vr, String.join("\\", values));
  }

  /** Sets integer values: as text for text VRs, else as little endian binary of the VR. */
  public Object setInt(int tag, VR vr, int... values) {
    if (vr.isText()) {
      return put(tag, vr, String.join("\\", Arrays.stream(values).mapToObj(Integer::toString)
          .toArray(String[]::new)));
    }
    int size = vr == VR.US || vr == VR.SS ? 2 : vr == VR.FD ? 8 : 4;
    ByteBuffer b = ByteBuffer.allocate(values.length * size).order(ByteOrder.LITTLE_ENDIAN);
    for (int v : values) {
      if (size == 2) b.putShort((short) v);
      else if (vr == VR.FL) b.putFloat(v);
      else if (vr == VR.FD) b.putDouble(v);
      else b.putInt(v);
    }
    return put(tag, vr, b.array());
  }

  /** Sets an element without value (an empty sequence for SQ). */
  public Object setNull(int tag, VR vr) {
    return put(tag, vr, vr == VR.SQ ? new Sequence(0) : null);
  }

  public Object setBytes(int tag, VR vr, byte[] value) {
    return put(tag, vr, value);
  }

  /**
   * Sets a date and a time element from one instant, in the local time zone.
   *
   * @param dateAndTimeTag a DA tag in the high 32 bits and its TM tag in the low 32 bits
   */
  public void setDate(long dateAndTimeTag, Date date) {
    setString((int) (dateAndTimeTag >>> 32), VR.DA, new SimpleDateFormat("yyyyMMdd").format(date));
    setString((int) dateAndTimeTag, VR.TM, new SimpleDateFormat("HHmmss.SSS").format(date));
  }

  /** Adds an empty sequence element and returns it for its items. */
  public Sequence newSequence(int tag, int initialCapacity) {
    Sequence seq = new Sequence(initialCapacity);
    put(tag, VR.SQ, seq);
    return seq;
  }

  /** File meta information (group 2) for writing this dataset in the given transfer syntax. */
  public Attributes createFileMetaInformation(String tsuid) {
    Attributes fmi = new Attributes();
    fmi.setBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] {0, 1});
    fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, getString(Tag.SOPClassUID));
    fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, getString(Tag.SOPInstanceUID));
    fmi.setString(Tag.TransferSyntaxUID, VR.UI, tsuid);
    fmi.setString(Tag.ImplementationClassUID, VR.UI, IMPLEMENTATION_CLASS_UID);
    fmi.setString(Tag.ImplementationVersionName, VR.SH, IMPLEMENTATION_VERSION_NAME);
    return fmi;
  }

  /** UTF-8 when this dataset's Specific Character Set is ISO_IR 192, else {@code def}. */
  private Charset charset(Charset def) {
    String cs = getString(Tag.SpecificCharacterSet);
    return cs == null ? def : "ISO_IR 192".equals(cs) ? StandardCharsets.UTF_8 : def; // NON-NLS
  }

  private Object put(int tag, VR vr, Object value) {
    Element old = elements.put(tag, new Element(vr, value));
    return old == null ? null : old.value();
  }

  /** The numeric values of a text (DS, IS) or numeric binary element; null when none apply. */
  private static double[] numbers(Element e) {
    if (e == null) return null;
    if (e.value() == null) return new double[0];
    if (e.value() instanceof String s) {
      if (e.vr() != VR.DS && e.vr() != VR.IS) return null;
      return Arrays.stream(s.split("\\\\"))
          .map(String::strip)
          .filter(v -> !v.isEmpty())
          .mapToDouble(Double::parseDouble)
          .toArray();
    }
    if (!(e.value() instanceof byte[] bytes)) return null;
    int size =
        switch (e.vr()) {
          case US, SS -> 2;
          case UL, SL, FL -> 4;
          case FD -> 8;
          default -> 0;
        };
    if (size == 0) return null;
    ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    double[] n = new double[bytes.length / size];
    for (int i = 0; i < n.length; i++) {
      n[i] =
          switch (e.vr()) {
            case US -> b.getShort() & 0xFFFF;
            case SS -> b.getShort();
            case UL -> b.getInt() & 0xFFFFFFFFL;
            case SL -> b.getInt();
            case FL -> b.getFloat();
            default -> b.getDouble();
          };
    }
    return n;
  }
}
