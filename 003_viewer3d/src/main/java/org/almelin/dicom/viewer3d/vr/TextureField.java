package org.almelin.dicom.viewer3d.vr;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Vector3i;

/**
 * Builds texture slices from source slices: an in-plane resample to the texture resolution, then, when a smoother is
 * set, an in-plane filter and a blend of the neighbouring filtered slices along z. Every stage is kept in an LRU cache.
 */
public final class TextureField implements VoxelSampler {
  /** LRU capacity, in slices, of the source and scaled caches. */
  private static final int SOURCE_CACHE = 24;
  /** LRU capacity, in slices, of the filtered cache. */
  private static final int FILTERED_CACHE = 24;
  /** LRU capacity, in slices, of the texture cache. */
  private static final int TEXTURE_CACHE = 48;

  /** Source-slice geometry and raw values. */
  public interface SliceSource {
    int width();

    int height();

    int depth();

    /** Voxel values of one whole slice, {@code width*height} floats. */
    float[] slice(int z);

    /** The amount values are offset by to be made unsigned. */
    int unsignedOffset();
  }

  /**
   * All public accessors are synchronized because access-ordered LinkedHashMaps change even on
   * get.
   */
  private final SliceSource source;
  private final Vector3i texture;
  private final VolumeSmoother smoother;
  private final int radiusZ;
  private final Map<Integer, float[]> sourceSlices = lru(SOURCE_CACHE);
  /**
   * When source and texture sizes match, entries here are the same arrays as in sourceSlices.
   */
  private final Map<Integer, float[]> scaledSlices = lru(SOURCE_CACHE);
  private final Map<Integer, float[]> filteredSlices = lru(FILTERED_CACHE);
  private final Map<Integer, float[]> textureSlices = lru(TEXTURE_CACHE);
  /** Texture slices made so far. */
  private long slicesMade;

  public TextureField(SliceSource source, Vector3i texture, VolumeSmoother smoother) {
    this.source = source;
    this.texture = new Vector3i(texture);
    this.smoother = smoother;
    // Without a smoother no neighbours are read, so each texture slice comes from its own z only.
    this.radiusZ = smoother == null ? 0 : smoother.getRadiusZ();
  }

  /**
   * A smoother for the given options, or none when smoothing is off.
   * 
   * @param texelX millimetres along x per texel
   * @param texelZ millimetres between texture slices
   */
  public static VolumeSmoother smootherOf(boolean smoothing, int width, int height, double texelX, double texelZ) {
    if (!smoothing) {
      return null;
    }
    double sigmaXY = VolumeSmoother.SIGMA_XY;
    return new VolumeSmoother(width, height, sigmaXY, VolumeSmoother.sigmaZ(sigmaXY, texelX, texelZ), true);
  }

  public Vector3i texture() {
    return new Vector3i(texture);
  }

  /** Texture slices made so far by this field. */
  public synchronized long slicesMade() {
    return slicesMade;
  }

  /** Peak bytes of the working set: every cache full, plus one reconstruction. */
  @Override
  public long workingBytes() {
    long slice = 4L * texture.x * texture.y;
    long sourceSlice = 4L * source.width() * source.height();
    // Capacity-based. For a 512x512 texture with one float per filtered voxel, the texture,
    // filtered and scaled caches take (48+24+24) × 1 MiB = 96 MiB, before the source cache.
    return slice * (TEXTURE_CACHE + (long) FILTERED_CACHE * filteredFloats() + SOURCE_CACHE) + sourceSlice * SOURCE_CACHE
        + reconstructionBytes();
  }

  private int filteredFloats() {
    return smoother == null ? 1 : smoother.floatsPerVoxel();
  }

  /**
   * Bytes one reconstruction allocates beyond its caches: one texture slice when smoothing, none otherwise.
   */
  public long reconstructionBytes() {
    return smoother == null ? 0L : 4L * texture.x * texture.y;
  }

  /** Bytes actually held right now (used slots of every cache, not its capacity). */
  @Override
  public synchronized long residentBytes() {
    long slice = 4L * texture.x * texture.y;
    long sourceSlice = 4L * source.width() * source.height();
    // A shared scaled slice is the source array itself, so it is counted once, under sourceSlices.
    boolean scaledShared = source.width() == texture.x && source.height() == texture.y;
    return slice * (textureSlices.size() + (long) filteredSlices.size() * filteredFloats())
        + (scaledShared ? 0 : slice * scaledSlices.size()) + sourceSlice * sourceSlices.size();
  }

  @Override
  public synchronized double valueAt(int x, int y, int z) {
    // Out-of-range indices return NaN rather than throwing.
    if (x < 0 || y < 0 || z < 0 || x >= texture.x || y >= texture.y || z >= texture.z) {
      return Double.NaN;
    }
    return textureSlice(z)[y * texture.x + x];
  }

  @Override
  public synchronized double interpolate(double x, double y, double z) {
    return VoxelSampler.super.interpolate(x, y, z);
  }

  /** One texture slice, blended along z from the filtered neighbours when a smoother is set. Cached. */
  public synchronized float[] textureSlice(int z) {
    float[] cached = textureSlices.get(z);
    if (cached != null) {
      return cached;
    }
    float[] slice;
    if (smoother == null) {
      slice = scaledSlice(z);
    } else {
      // 2·radiusZ+1 taps. For example, radius 2 reads slices z-2 to z+2.
      float[][] taps = new float[2 * radiusZ + 1][];
      for (int k = -radiusZ; k <= radiusZ; k++) {
        // Clamped at the stack ends.
        taps[k + radiusZ] = filteredSlice(Math.clamp(z + k, 0, texture.z - 1));
      }
      // The taps are combined as unsigned 16-bit codes, then shifted back by the offset.
      short[] combined = smoother.combineTaps(taps);
      slice = new float[combined.length];
      int offset = source.unsignedOffset();
      for (int i = 0; i < combined.length; i++) {
        // The mask reads the short as unsigned. For example, code 40000 with offset 1024 gives
        // 38976.
        slice[i] = (combined[i] & 0xFFFF) - offset;
      }
    }
    textureSlices.put(z, slice);
    // Counts only slices built here, not cache hits.
    slicesMade++;
    return slice;
  }

  /** In-plane filtered copy of {@code z}, computed from its unsigned 16-bit codes. */
  private float[] filteredSlice(int z) {
    float[] cached = filteredSlices.get(z);
    if (cached != null) {
      return cached;
    }
    float[] scaled = scaledSlice(z);
    // Round and offset each value to an unsigned 16-bit code.
    short[] unsigned = new short[scaled.length];
    int offset = source.unsignedOffset();
    for (int i = 0; i < scaled.length; i++) {
      // Values outside the 16-bit range after offsetting saturate. For example, -1030.4 with
      // offset 1024 rounds to -6 and becomes 0.
      unsigned[i] = (short) Math.clamp(Math.round(scaled[i]) + offset, 0, 65535);
    }
    float[] filtered = smoother.filterInPlane(unsigned);
    filteredSlices.put(z, filtered);
    return filtered;
  }

  /** In-plane resample of {@code z} to the texture resolution. */
  private float[] scaledSlice(int z) {
    float[] cached = scaledSlices.get(z);
    if (cached != null) {
      return cached;
    }
    int sourceZ = VolumeSpace.sourceSliceOfTextureSlice(z, texture.z, source.depth());
    float[] src = sourceSlice(sourceZ);
    float[] scaled =
        source.width() == texture.x && source.height() == texture.y ? src
            : resample(src, source.width(), source.height(), texture.x, texture.y);
    scaledSlices.put(z, scaled);
    return scaled;
  }

  private float[] sourceSlice(int z) {
    float[] cached = sourceSlices.get(z);
    if (cached != null) {
      return cached;
    }
    float[] slice = source.slice(z);
    // Guards against a source whose slice size disagrees with its declared geometry.
    if (slice.length != source.width() * source.height()) {
      throw new IllegalStateException("Slice " + z + " has " + slice.length + " values");
    }
    sourceSlices.put(z, slice);
    return slice;
  }

  /** Bilinear in-plane resample between two resolutions of the same field of view. */
  static float[] resample(float[] src, int sw, int sh, int dw, int dh) {
    float[] dst = new float[dw * dh];
    double sx = (double) sw / dw;
    double sy = (double) sh / dh;
    for (int y = 0; y < dh; y++) {
      // Pixel-centre alignment. Halving 512 to 256 gives fx = 0.5 at x = 0, the average of source
      // pixels 0 and 1. The floor at 0 stops extrapolation before the first pixel.
      double fy = Math.max((y + 0.5) * sy - 0.5, 0d);
      // The upper neighbour is clamped, so the last row and column repeat the edge pixel.
      int y0 = Math.min((int) fy, sh - 1);
      int y1 = Math.min(y0 + 1, sh - 1);
      double wy = fy - y0;

      for (int x = 0; x < dw; x++) {
        double fx = Math.max((x + 0.5) * sx - 0.5, 0d);
        int x0 = Math.min((int) fx, sw - 1);
        int x1 = Math.min(x0 + 1, sw - 1);
        double wx = fx - x0;
        double top = src[y0 * sw + x0] * (1 - wx) + src[y0 * sw + x1] * wx;
        double bottom = src[y1 * sw + x0] * (1 - wx) + src[y1 * sw + x1] * wx;
        dst[y * dw + x] = (float) (top * (1 - wy) + bottom * wy);
      }
    }
    return dst;
  }

  private static <V> Map<Integer, V> lru(int capacity) {
    // Access order makes this an LRU. Twice the capacity at load factor 0.75 leaves room for one
    // entry over capacity without a rehash.
    return new LinkedHashMap<>(capacity * 2, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<Integer, V> eldest) {
        // Evicts the least recently used entry as soon as one more than the capacity is held.
        return size() > capacity;
      }
    };
  }
}
