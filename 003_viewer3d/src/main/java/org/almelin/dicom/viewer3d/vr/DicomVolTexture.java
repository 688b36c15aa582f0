package org.almelin.dicom.viewer3d.vr;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GL2GL3;
import com.jogamp.opengl.util.GLPixelStorageModes;

import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.joml.Vector3d;
import org.joml.Vector3i;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.dicom.codec.DcmMediaReader;
import org.almelin.dicom.codec.DicomImageElement;

/**
 * The volume of a DICOM series, read from its images' own data sets: one source slice per image,
 * ordered from the last to the first along the slice normal (superior to inferior for axial
 * images), values rescaled to the modality's units (HU for CT). It gives the geometry, a
 * {@link TextureField} over the slices as the {@link VoxelSampler}, and uploads the GL 3D texture
 * in the texture order of {@link VolumeSpace} (z reversed relative to the source slices).
 */
public final class DicomVolTexture implements TextureField.SliceSource {

  /** Largest texture extent per axis; larger volumes are resampled. */
  private static final int MAX_TEXTURE_AXIS = 512;

  private final MediaSeries<DicomImageElement> series;
  private final List<Slice> slices;
  private final int width;
  private final int height;
  private final Vector3d spacing;
  private final Vector3i texture;
  private final String modality;
  private final float minValue;
  private final float maxValue;
  private final TextureField field;

  /** One source image: its data set, its place along the normal and its rescale. */
  private record Slice(Attributes attributes, double position, double slope, double intercept) {}

  /**
   * @throws IllegalArgumentException when the series holds no readable uncompressed image
   */
  public DicomVolTexture(MediaSeries<DicomImageElement> series) {
    this.series = series;
    List<Slice> list = new ArrayList<>();
    Attributes first = null;
    double[] normal = null;
    for (DicomImageElement image : series.getMedias(null, null)) {
      if (!(image.getMediaReader() instanceof DcmMediaReader reader)) {
        continue;
      }
      Attributes a = reader.getDicomObject();
      if (a == null || !isUncompressedGrey(a)) {
        continue;
      }
      if (first == null) {
        first = a;
        normal = normalOf(a.getDoubles(Tag.ImageOrientationPatient));
      } else if (a.getInt(Tag.Rows, 0) != first.getInt(Tag.Rows, 0)
          || a.getInt(Tag.Columns, 0) != first.getInt(Tag.Columns, 0)) {
        continue; // a different image size cannot join the volume
      }
      double[] ipp = a.getDoubles(Tag.ImagePositionPatient);
      double position = ipp == null || ipp.length < 3
          ? 0 : ipp[0] * normal[0] + ipp[1] * normal[1] + ipp[2] * normal[2];
      list.add(new Slice(a, position, a.getDouble(Tag.RescaleSlope, 1.0),
          a.getDouble(Tag.RescaleIntercept, 0.0)));
    }
    if (first == null) {
      throw new IllegalArgumentException("No readable uncompressed image in the series");
    }
    // Last along the normal first; a stable sort keeps the series order for equal positions.
    list.sort(Comparator.comparingDouble(Slice::position).reversed());
    this.slices = List.copyOf(list);
    this.width = first.getInt(Tag.Columns, 0);
    this.height = first.getInt(Tag.Rows, 0);
    this.modality = first.getString(Tag.Modality, "");
    double[] pixel = first.getDoubles(Tag.PixelSpacing);
    double dz = slices.size() > 1
        ? Math.abs(slices.getFirst().position() - slices.getLast().position()) / (slices.size() - 1) : 0;
    if (dz <= 0) {
      dz = first.getDouble(Tag.SpacingBetweenSlices, first.getDouble(Tag.SliceThickness, 1.0));
    }
    // Pixel Spacing is the row spacing (along y) then the column spacing (along x).
    this.spacing = pixel != null && pixel.length >= 2
        ? new Vector3d(pixel[1], pixel[0], dz) : new Vector3d(1, 1, dz);
    this.texture = new Vector3i(Math.min(width, MAX_TEXTURE_AXIS), Math.min(height, MAX_TEXTURE_AXIS),
        Math.min(slices.size(), MAX_TEXTURE_AXIS));
    float min = Float.MAX_VALUE;
    float max = -Float.MAX_VALUE;
    for (int z = 0; z < slices.size(); z++) {
      for (float v : slice(z)) {
        min = Math.min(min, v);
        max = Math.max(max, v);
      }
    }
    this.minValue = min;
    this.maxValue = max;
    this.field = new TextureField(this, texture, null);
  }

  /**
   * Whether the data set holds grey pixel data of the length its frames take uncompressed (plus a
   * pad byte): compressed data, kept as its fragments, does not.
   */
  private static boolean isUncompressedGrey(Attributes a) {
    byte[] pixels = a.getBytes(Tag.PixelData);
    long length = (long) a.getInt(Tag.Rows, 0) * a.getInt(Tag.Columns, 0)
        * a.getInt(Tag.BitsAllocated, 16) / 8 * a.getInt(Tag.NumberOfFrames, 1);
    return pixels != null && a.getInt(Tag.SamplesPerPixel, 1) == 1
        && (pixels.length == length || pixels.length == length + 1);
  }

  /** The unit normal of the image plane: row direction × column direction (axial if absent). */
  private static double[] normalOf(double[] iop) {
    if (iop == null || iop.length < 6) {
      return new double[] {0, 0, 1};
    }
    Vector3d n = new Vector3d(iop[0], iop[1], iop[2]).cross(iop[3], iop[4], iop[5]).normalize();
    return new double[] {n.x, n.y, n.z};
  }

  public MediaSeries<DicomImageElement> getSeries() {
    return series;
  }

  /** Source voxel counts: columns, rows, slices. */
  public Vector3i getVolumeSize() {
    return new Vector3i(width, height, slices.size());
  }

  /** Millimetres per source voxel along columns, rows and slices. */
  public Vector3d getSpacing() {
    return new Vector3d(spacing);
  }

  /** The texture/volume geometry, on the kept-mask grid. */
  public VolumeSpace getVolumeSpace() {
    return VolumeSpace.ofVolume(texture, getVolumeSize(), spacing).withGrid(KeptMask.gridFor(texture));
  }

  /** The voxel values by texture voxel, in the modality's units. */
  public VoxelSampler getSampler() {
    return field;
  }

  /** Whether the values are Hounsfield units (CT). */
  public boolean isHounsfield() {
    return "CT".equals(modality); // NON-NLS
  }

  public float getMinValue() {
    return minValue;
  }

  public float getMaxValue() {
    return maxValue;
  }

  @Override
  public int width() {
    return width;
  }

  @Override
  public int height() {
    return height;
  }

  @Override
  public int depth() {
    return slices.size();
  }

  @Override
  public int unsignedOffset() {
    return Math.max(0, (int) Math.ceil(-minValue));
  }

  /** One source slice, rescaled: 8 or 16 bits, signed or unsigned, little endian. */
  @Override
  public float[] slice(int z) {
    Slice s = slices.get(z);
    Attributes a = s.attributes();
    byte[] raw = a.getBytes(Tag.PixelData);
    boolean signed = a.getInt(Tag.PixelRepresentation, 0) == 1;
    boolean eight = a.getInt(Tag.BitsAllocated, 16) == 8;
    float[] out = new float[width * height];
    for (int i = 0; i < out.length; i++) {
      int v;
      if (eight) {
        v = i < raw.length ? (signed ? raw[i] : raw[i] & 0xFF) : 0;
      } else {
        int j = 2 * i;
        int u = j + 1 < raw.length ? (raw[j] & 0xFF) | (raw[j + 1] & 0xFF) << 8 : 0;
        v = signed ? (short) u : u;
      }
      out[i] = (float) (v * s.slope() + s.intercept());
    }
    return out;
  }

  /**
   * Creates the 3D texture on the current context: one unsigned normalised 16-bit channel holding
   * {@code value + unsignedOffset()}, linear filtering. Texture slice {@code z} holds source slice
   * {@link VolumeSpace#sourceSliceOfTextureSlice}.
   *
   * @return the texture name
   */
  public int createTexture(GL2ES2 gl) {
    int[] id = new int[1];
    gl.glGenTextures(1, id, 0);
    gl.glBindTexture(GL2ES2.GL_TEXTURE_3D, id[0]);
    gl.glTexParameteri(GL2ES2.GL_TEXTURE_3D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
    gl.glTexParameteri(GL2ES2.GL_TEXTURE_3D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
    gl.glTexParameteri(GL2ES2.GL_TEXTURE_3D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
    gl.glTexParameteri(GL2ES2.GL_TEXTURE_3D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
    gl.glTexParameteri(GL2ES2.GL_TEXTURE_3D, GL2ES2.GL_TEXTURE_WRAP_R, GL.GL_CLAMP_TO_EDGE);
    gl.glTexImage3D(GL2ES2.GL_TEXTURE_3D, 0, GL2GL3.GL_R16, texture.x, texture.y, texture.z, 0,
        GL2ES2.GL_RED, GL.GL_UNSIGNED_SHORT, null);
    GLPixelStorageModes storageModes = new GLPixelStorageModes();
    storageModes.setUnpackAlignment(gl, 2);
    ShortBuffer buffer = Buffers.newDirectShortBuffer(texture.x * texture.y);
    int offset = unsignedOffset();
    for (int z = 0; z < texture.z; z++) {
      buffer.clear();
      for (float v : field.textureSlice(z)) {
        buffer.put((short) Math.clamp(Math.round(v) + offset, 0, 65535));
      }
      buffer.flip();
      gl.glTexSubImage3D(GL2ES2.GL_TEXTURE_3D, 0, 0, 0, z, texture.x, texture.y, 1, GL2ES2.GL_RED,
          GL.GL_UNSIGNED_SHORT, buffer);
    }
    storageModes.restore(gl);
    return id[0];
  }
}
