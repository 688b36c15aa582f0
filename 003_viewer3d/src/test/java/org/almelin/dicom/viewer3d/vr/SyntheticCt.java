package org.almelin.dicom.viewer3d.vr;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.util.UIDUtils;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.codec.DicomMediaIO;
import org.almelin.dicom.codec.DicomSeries;

/**
 * A small synthetic CT written as DICOM files: soft tissue (40 HU) in air, with two separate bone
 * blocks (1000 HU) and, under the body, a thin table slab (600 HU) along all slices, stored unsigned
 * with intercept -1024; pixels 0.8 mm, slices 2.5 mm apart.
 */
public final class SyntheticCt {
  public static final int SIZE = 64;
  public static final int SLICES = 48;

  private SyntheticCt() {}

  /** The HU of voxel (x, y) of source slice z (z = 0 lowest along the normal). */
  public static int hu(int x, int y, int z) {
    if (x >= 14 && x < 30 && y >= 14 && y < 30 && z >= 6 && z < 20
        || x >= 36 && x < 48 && y >= 34 && y < 46 && z >= 26 && z < 40) {
      return 1000;
    }
    if (x >= 6 && x < 58 && y >= 60 && y < 62) {
      return 600;
    }
    double dx = x - SIZE / 2.0;
    double dy = y - SIZE / 2.0;
    return dx * dx + dy * dy < 26 * 26 ? 40 : -1000;
  }

  /** Writes the slices, from the lowest up; returns the files in that order. */
  public static List<Path> write(Path dir, int slices) throws IOException {
    Files.createDirectories(dir);
    String study = UIDUtils.createUID();
    String series = UIDUtils.createUID();
    List<Path> files = new ArrayList<>();
    for (int z = 0; z < slices; z++) {
      Attributes a = new Attributes();
      a.setString(Tag.SOPClassUID, VR.UI, UID.CTImageStorage);
      a.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
      a.setString(Tag.StudyInstanceUID, VR.UI, study);
      a.setString(Tag.SeriesInstanceUID, VR.UI, series);
      a.setString(Tag.PatientID, VR.LO, "SYN3D");
      a.setString(Tag.PatientName, VR.PN, "Synthetic^CT");
      a.setString(Tag.Modality, VR.CS, "CT");
      a.setInt(Tag.InstanceNumber, VR.IS, z + 1);
      a.setString(Tag.ImageOrientationPatient, VR.DS, "1", "0", "0", "0", "1", "0");
      a.setString(Tag.ImagePositionPatient, VR.DS, "-25.6", "-25.6", Double.toString(z * 2.5));
      a.setString(Tag.PixelSpacing, VR.DS, "0.8", "0.8");
      a.setInt(Tag.Rows, VR.US, SIZE);
      a.setInt(Tag.Columns, VR.US, SIZE);
      a.setInt(Tag.SamplesPerPixel, VR.US, 1);
      a.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
      a.setInt(Tag.BitsAllocated, VR.US, 16);
      a.setInt(Tag.BitsStored, VR.US, 16);
      a.setInt(Tag.HighBit, VR.US, 15);
      a.setInt(Tag.PixelRepresentation, VR.US, 0);
      a.setString(Tag.RescaleIntercept, VR.DS, "-1024");
      a.setString(Tag.RescaleSlope, VR.DS, "1");
      byte[] pixels = new byte[SIZE * SIZE * 2];
      for (int y = 0; y < SIZE; y++) {
        for (int x = 0; x < SIZE; x++) {
          int v = hu(x, y, z) + 1024;
          pixels[2 * (y * SIZE + x)] = (byte) v;
          pixels[2 * (y * SIZE + x) + 1] = (byte) (v >> 8);
        }
      }
      a.setBytes(Tag.PixelData, VR.OW, pixels);
      Path file = dir.resolve("ct" + z + ".dcm");
      try (OutputStream out = Files.newOutputStream(file);
          DicomOutputStream dos = new DicomOutputStream(out, UID.ExplicitVRLittleEndian)) {
        dos.writeDataset(a.createFileMetaInformation(UID.ExplicitVRLittleEndian), a);
      }
      files.add(file);
    }
    return files;
  }

  /** The files read back through the host's reader into one series, in the given order. */
  public static DicomSeries read(List<Path> files) {
    DicomSeries series = null;
    for (Path file : files) {
      DicomMediaIO io = new DicomMediaIO(file);
      if (series == null) {
        series = new DicomSeries(io.getDicomObject().getString(Tag.SeriesInstanceUID), null, null);
        io.writeMetaData(series);
      }
      for (DicomImageElement element : io.getMediaElement()) {
        series.addMedia(element);
      }
    }
    return series;
  }
}
