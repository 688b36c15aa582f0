package org.almelin.dicom.viewer3d.vr;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.util.UIDUtils;

/**
 * Builds a DICOM <em>Secondary Capture</em> instance from an RGB rendering of the 3&nbsp;D view.
 * Identifying patient and study attributes are copied from a source dataset; required ones that
 * the source lacks are written as empty elements, optional ones are only carried when present.
 */
public final class SecondaryCaptureBuilder {

  /** Series Description of single-shot picture series minted by this exporter. */
  public static final String SERIES_DESCRIPTION = "3D picture (draft)";
  /** Derivation Description written into every picture. */
  public static final String DERIVATION_DESCRIPTION =
      "Contoso DICOM Viewer 3D rendering; not for diagnosis";
  /** Series Number of single-shot picture series minted by this exporter. */
  public static final int SERIES_NUMBER = 9000;

  /** SOP Class and SOP Instance UIDs of a source image referenced by the picture. */
  public record SourceInstance(String sopClassUID, String sopInstanceUID) {}

  /**
   * Where a picture lands in its series: Series Instance UID, Series Number, Series Description,
   * Instance Number and an optional Image Comment.
   */
  public record SeriesPlace(
      String seriesUID, int seriesNumber, String description, int instanceNumber, String comment) {
    /** A fresh one-picture series — {@link #build}'s default. */
    public static SeriesPlace single() {
      // Every call mints a new Series Instance UID, so two default builds never share a series;
      // several pictures in one series need one shared SeriesPlace with rising instance numbers.
      return new SeriesPlace(
          UIDUtils.createUID(), SERIES_NUMBER, SERIES_DESCRIPTION, 1, null);
    }
  }

  /** Identifying attributes copied from the source, written empty when the source lacks them. */
  private static final int[] REQUIRED_TAGS = {
    Tag.PatientName, Tag.PatientID, Tag.PatientBirthDate, Tag.PatientSex,
    Tag.StudyDate, Tag.StudyTime, Tag.AccessionNumber, Tag.ReferringPhysicianName, Tag.StudyID,
  };

  /** Attributes carried only when the source records them. */
  private static final int[] OPTIONAL_TAGS = {Tag.IssuerOfPatientID, Tag.StudyDescription};

  private SecondaryCaptureBuilder() {}

  /**
   * Build the dataset (no file-meta) for one picture in its own fresh series (see {@link
   * SeriesPlace#single()}).
   *
   * @param source dataset the patient and study attributes are copied from (read, never mutated)
   * @param sourceInstances instances referenced under the source's Series Instance UID
   * @param rgb packed 8-bit R,G,B rows, length = width * height * 3
   * @param now the creation, series and content timestamp
   */
  public static Attributes build(
      Attributes source,
      List<SourceInstance> sourceInstances,
      int width,
      int height,
      byte[] rgb,
      Date now) {
    return build(source, sourceInstances, width, height, rgb, now, SeriesPlace.single());
  }

  /** {@link #build} with an explicit series placement. */
  public static Attributes build(
      Attributes source,
      List<SourceInstance> sourceInstances,
      int width,
      int height,
      byte[] rgb,
      Date now,
      SeriesPlace place) {
    // rgb must hold exactly three bytes per pixel, e.g. 640x480 needs 921,600 bytes; a null or
    // mismatched array is rejected before any attribute is written.
    if (width <= 0 || height <= 0 || rgb == null || rgb.length != width * height * 3) {
      throw new IllegalArgumentException(
          "RGB pixels do not match " + width + "x" + height);
    }
    Attributes attrs = new Attributes();
    // UTF-8
    attrs.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");
    // The study UID is handled separately below because it is never written empty.
    copyStrings(source, attrs);
    // keep the source study; mint a new UID when the source has none
    String studyUID = source.getString(Tag.StudyInstanceUID);
    // Without a source study UID the picture opens a new study rather than carrying an empty UID.
    attrs.setString(
        Tag.StudyInstanceUID, VR.UI, studyUID == null ? UIDUtils.createUID() : studyUID);
    attrs.setString(Tag.SOPClassUID, VR.UI, UID.SecondaryCaptureImageStorage);
    // A fresh SOP Instance UID per call, even for identical source, pixels and timestamp.
    attrs.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
    attrs.setString(Tag.SeriesInstanceUID, VR.UI, place.seriesUID());
    attrs.setDate(Tag.InstanceCreationDateAndTime, now);
    attrs.setString(Tag.Modality, VR.CS, "OT");
    attrs.setInt(Tag.SeriesNumber, VR.IS, place.seriesNumber());
    attrs.setString(Tag.SeriesDescription, VR.LO, place.description());
    attrs.setDate(Tag.SeriesDateAndTime, now);
    // Manufacturer and Patient Orientation are written present but empty rather than omitted.
    attrs.setNull(Tag.Manufacturer, VR.LO);
    // "WSD" is the workstation conversion type.
    attrs.setString(Tag.ConversionType, VR.CS, "WSD");
    attrs.setInt(Tag.InstanceNumber, VR.IS, place.instanceNumber());
    if (place.comment() != null) {
      attrs.setString(Tag.ImageComments, VR.LT, place.comment());
    }
    attrs.setNull(Tag.PatientOrientation, VR.CS);
    attrs.setDate(Tag.ContentDateAndTime, now);
    attrs.setString(Tag.ImageType, VR.CS, "DERIVED", "SECONDARY");
    attrs.setString(Tag.DerivationDescription, VR.ST, DERIVATION_DESCRIPTION);
    attrs.setString(Tag.BurnedInAnnotation, VR.CS, "NO");
    // "00" states the pixels were never lossy compressed, matching the raw RGB written below.
    attrs.setString(Tag.LossyImageCompression, VR.CS, "00");
    // References point at the source's series, not at the new series from place.
    addSeriesReference(attrs, source.getString(Tag.SeriesInstanceUID), sourceInstances);
    // tightly packed 8-bit RGB
    attrs.setInt(Tag.SamplesPerPixel, VR.US, 3);
    attrs.setString(Tag.PhotometricInterpretation, VR.CS, "RGB");
    // 0 means R,G,B interleaved per pixel, the packed layout checked above; 1 would mean all R,
    // then all G, then all B.
    attrs.setInt(Tag.PlanarConfiguration, VR.US, 0);
    attrs.setInt(Tag.Rows, VR.US, height);
    attrs.setInt(Tag.Columns, VR.US, width);
    attrs.setInt(Tag.BitsAllocated, VR.US, 8);
    attrs.setInt(Tag.BitsStored, VR.US, 8);
    // High Bit is Bits Stored − 1; Pixel Representation 0 means unsigned samples.
    attrs.setInt(Tag.HighBit, VR.US, 7);
    attrs.setInt(Tag.PixelRepresentation, VR.US, 0);
    attrs.setBytes(Tag.PixelData, VR.OB, rgb);
    return attrs;
  }

  /** Write the picture with file meta information as an Explicit VR Little Endian file. */
  public static void write(Attributes dataset, Path file) throws IOException {
    try (BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(file));
        DicomOutputStream dos = new DicomOutputStream(out, UID.ExplicitVRLittleEndian)) {
      // The file meta transfer syntax must match the one the stream encodes with. An existing file
      // is truncated and overwritten.
      dos.writeDataset(dataset.createFileMetaInformation(UID.ExplicitVRLittleEndian), dataset);
    }
  }

  /**
   * Copy the source's identifying attributes with their dictionary VR: required ones that are
   * absent are written as empty elements, optional ones only when present.
   */
  private static void copyStrings(Attributes source, Attributes target) {
    for (int tag : REQUIRED_TAGS) {
      // The VR comes from the standard dictionary, not from whatever VR the source used.
      VR vr = ElementDictionary.vrOf(tag, null);
      String[] v = source.getStrings(tag);
      // A present but valueless element counts as absent.
      if (v == null || v.length == 0) {
        target.setNull(tag, vr);
      } else {
        target.setString(tag, vr, v);
      }
    }
    for (int tag : OPTIONAL_TAGS) {
      String[] v = source.getStrings(tag);
      if (v != null && v.length > 0) {
        target.setString(tag, ElementDictionary.vrOf(tag, null), v);
      }
    }
  }

  /**
   * Referenced Series Sequence with one item: the source series and its referenced instances.
   * Skipped when the source has no Series Instance UID.
   */
  private static void addSeriesReference(
      Attributes attrs, String seriesUID, List<SourceInstance> instances) {
    // Without a source series there is nowhere to hang instance references, so they are dropped
    // even when the list is non-empty.
    if (seriesUID == null) return;
    Sequence series = attrs.newSequence(Tag.ReferencedSeriesSequence, 1);
    Attributes item = new Attributes(2);
    item.setString(Tag.SeriesInstanceUID, VR.UI, seriesUID);
    // instances must be non-null here; an empty list leaves an empty Referenced Instance Sequence.
    Sequence images = item.newSequence(Tag.ReferencedInstanceSequence, instances.size());
    for (SourceInstance source : instances) {
      Attributes ref = new Attributes(2);
      ref.setString(Tag.ReferencedSOPClassUID, VR.UI, source.sopClassUID());
      ref.setString(Tag.ReferencedSOPInstanceUID, VR.UI, source.sopInstanceUID());
      images.add(ref);
    }
    series.add(item);
  }
}
