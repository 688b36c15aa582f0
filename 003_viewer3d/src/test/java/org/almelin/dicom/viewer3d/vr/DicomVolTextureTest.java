/*
 * Builds one-row data sets with a chosen orientation, position, bit depth, sign and rescale, wraps
 * them in a DicomSeries and checks the DicomVolTexture built from it. The checks cover the order
 * of slices along the normal, the spacing, which images are left out, and the conversion of stored
 * values to rescaled ones. Each slice's pixel value encodes something the test can trace, such as
 * its position in mm.
 */
package org.almelin.dicom.viewer3d.vr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.codec.DicomSeries;

/** The volume built from a series' data sets: slice order, spacing and values. */
class DicomVolTextureTest {

  private static Attributes image(String[] orientation, double[] position, int bits, boolean signed,
      double slope, double intercept, int... raw) {
    Attributes a = new Attributes();
    a.setString(Tag.Modality, VR.CS, "CT");
    a.setInt(Tag.Rows, VR.US, 1);
    // One row with one column per raw value, so the image holds exactly the values passed in.
    a.setInt(Tag.Columns, VR.US, raw.length);
    a.setString(Tag.PixelSpacing, VR.DS, "0.5", "0.7");
    a.setString(Tag.ImageOrientationPatient, VR.DS, orientation);
    a.setString(Tag.ImagePositionPatient, VR.DS, String.valueOf(position[0]), String.valueOf(position[1]),
        String.valueOf(position[2]));
    a.setInt(Tag.BitsAllocated, VR.US, bits);
    a.setInt(Tag.PixelRepresentation, VR.US, signed ? 1 : 0);
    a.setString(Tag.RescaleSlope, VR.DS, String.valueOf(slope));
    a.setString(Tag.RescaleIntercept, VR.DS, String.valueOf(intercept));
    // Byte count is values times bits over 8, for example 2 bytes for one 16-bit value.
    byte[] pixels = new byte[raw.length * bits / 8];
    for (int i = 0; i < raw.length; i++) {
      if (bits == 8) {
        pixels[i] = (byte) raw[i];
      } else {
        // Low byte first. For 40000 (0x9C40) this writes 0x40 and then 0x9C. For negative values
        // the arithmetic shift keeps the sign byte, as with -1000.
        pixels[2 * i] = (byte) raw[i];
        pixels[2 * i + 1] = (byte) (raw[i] >> 8);
      }
    }
    // Pixel data uses VR OB for 8 bits and OW for 16.
    a.setBytes(Tag.PixelData, bits == 8 ? VR.OB : VR.OW, pixels);
    return a;
  }

  private static DicomVolTexture volume(Attributes... images) {
    DicomSeries series = new DicomSeries("1.2.3", null, null);
    for (Attributes a : images) {
      // Each element reads its data set through a supplier returning the prepared Attributes.
      series.addMedia(new DicomImageElement(() -> a));
    }
    return new DicomVolTexture(series);
  }

  @Test
  void ordersSlicesAlongTheNormalAndSpacesThemByPosition() {
    String[] axial = {"1", "0", "0", "0", "1", "0"};
    // Series order 5, 0, 10 mm; each slice's value tells its position.
    DicomVolTexture v = volume(image(axial, new double[] {0, 0, 5}, 16, false, 1, 0, 5),
        image(axial, new double[] {0, 0, 0}, 16, false, 1, 0, 0),
        image(axial, new double[] {0, 0, 10}, 16, false, 1, 0, 10));
    // Source slices from the last along the normal (superior) to the first.
    assertEquals(10, v.slice(0)[0]);
    assertEquals(0, v.slice(2)[0]);
    // The texture runs the other way: z grows along the normal.
    assertEquals(0, v.getSampler().valueAt(0, 0, 0));
    assertEquals(10, v.getSampler().valueAt(0, 0, 2));
    // z is 5, the gap between neighbouring positions. x and y come from the pixel spacing, here
    // 0.7 and 0.5.
    assertEquals(new Vector3d(0.7, 0.5, 5), v.getSpacing());

    // Sagittal images: the normal is -x, so the slice at x = -4 is the last along it.
    String[] sagittal = {"0", "1", "0", "0", "0", "-1"};
    // Along the normal -x, x = -4 projects to 4 and x = 2 to -2, so value 1 comes first, and the
    // spacing is 6.
    DicomVolTexture s = volume(image(sagittal, new double[] {-4, 0, 0}, 16, false, 1, 0, 1),
        image(sagittal, new double[] {2, 0, 0}, 16, false, 1, 0, 2));
    assertEquals(1, s.slice(0)[0]);
    assertEquals(6, s.getSpacing().z, 1e-9);
  }

  @Test
  void compressedOrColourImagesStayOutOfTheVolume() {
    String[] axial = {"1", "0", "0", "0", "1", "0"};
    Attributes compressed = image(axial, new double[] {0, 0, 0}, 16, false, 1, 0, 7);
    // With its pixel data swapped for another byte run, this image counts as compressed and is
    // expected to be left out.
    compressed.setBytes(Tag.PixelData, VR.OB, new byte[] {-1, -40, -1, -61, 0, 11});
    Attributes colour = image(axial, new double[] {0, 0, 5}, 8, false, 1, 0, 1, 2, 3);
    // Three 8-bit values in one column with 3 samples per pixel make a single colour pixel.
    colour.setInt(Tag.Columns, VR.US, 1);
    colour.setInt(Tag.SamplesPerPixel, VR.US, 3);
    Attributes grey = image(axial, new double[] {0, 0, 10}, 16, false, 1, 0, 9);
    // Only the grey image goes into the volume, so its depth is 1.
    assertEquals(1, volume(compressed, colour, grey).depth());
    // With no usable image left, building the volume throws.
    assertThrows(IllegalArgumentException.class, () -> volume(compressed, colour));
  }

  @Test
  void rescalesEightAndSixteenBitSignedOrUnsignedValues() {
    String[] axial = {"1", "0", "0", "0", "1", "0"};
    double[] origin = {0, 0, 0};
    // 8-bit unsigned: 200 times 2 minus 10 is 390.
    assertEquals(390, volume(image(axial, origin, 8, false, 2, -10, 200)).slice(0)[0]);
    assertEquals(-10, volume(image(axial, origin, 8, true, 1, 0, -10)).slice(0)[0]);
    assertEquals(-1000, volume(image(axial, origin, 16, true, 1, 0, -1000)).slice(0)[0]);
    // 16-bit unsigned 40000 with intercept -1024 gives 38976. The second pixel, 0, gives the
    // minimum of -1024, and the offset here is 1024, its negative.
    DicomVolTexture unsigned = volume(image(axial, origin, 16, false, 1, -1024, 40000, 0));
    assertEquals(38976, unsigned.slice(0)[0]);
    assertEquals(-1024, unsigned.getMinValue());
    assertEquals(1024, unsigned.unsignedOffset());
  }
}
