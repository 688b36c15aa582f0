package org.almelin.dicom.viewer3d.vr;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;

/**
 * Streaming separable Gaussian smoother for a volume fed one source slice at a time, so the
 * working set stays at a ring of filtered slices plus one output instead of a whole
 * {@code float[]} volume.
 *
 * <p>{@code floatsPerVoxel()} is part of the contract: 1 for the plain Gaussian, 2 when thin
 * features are kept — the smoothed slice is followed by a per-voxel thin-feature value
 * derived from the strongest of the four neighbour pairs.
 *
 * <p>In-plane pass: an X pass into a scratch buffer, a Y pass out, then the optional
 * thin-feature pass. Rows are independent, so large slices filter them in parallel; small
 * slices stay sequential. The through-plane pass keeps a ring of the filtered slices and
 * emits a combined slice as soon as its full 2R+1 support arrived, clamping at both ends.
 * Slices are emitted in input order.
 */
public final class VolumeSmoother {

    /** In-plane sigma (voxels). */
    public static final double SIGMA_XY = 0.6;

    /** Slices with at least this many pixels filter their rows in parallel. */
    private static final int PARALLEL_MIN_PIXELS = 1 << 12;

    private final int width;
    private final int height;
    private final float[] kernelXY;
    private final float[] kernelZ;
    private final float[][] ring;
    private final float[] rowPass;
    private final boolean keepThin;

    private int received;
    private int emitted;

    public VolumeSmoother(int width, int height, double sigmaXY, double sigmaZ) {
        this(width, height, sigmaXY, sigmaZ, false);
    }

    /**
     * @param keepThin stores a per-voxel thin-feature value next to every smoothed slice; the
     *                 through-plane pass then never drops a voxel below that value. The system
     *                 property {@code addisortho.smooth.plain} switches this off.
     */
    public VolumeSmoother(int width, int height, double sigmaXY, double sigmaZ, boolean keepThin) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Empty slice");
        }
        this.width = width;
        this.height = height;
        // The system property overrides the argument, so keepThin=true can still end up false.
        this.keepThin = keepThin && !Boolean.getBoolean("addisortho.smooth.plain");
        this.kernelXY = gaussianKernel(sigmaXY);
        this.kernelZ = gaussianKernel(sigmaZ);
        // One slot per z tap (2R+1). This is the minimum that holds every tap of the oldest
        // unemitted slice.
        this.ring = new float[kernelZ.length][];
        this.rowPass = new float[width * height];
    }

    /**
     * Through-plane sigma (in slices) keeping the in-plane sigma's metric radius; falls back to
     * the in-plane sigma when a spacing is unknown.
     */
    public static double sigmaZ(double sigmaXY, double spacingXY, double spacingZ) {
        if (sigmaXY <= 0.0) {
            return 0.0;
        }
        if (spacingXY > 0.0 && spacingZ > 0.0) {
            // For example, sigmaXY 0.6 with 0.5 mm pixels and 2 mm slices gives 0.15 slices, the
            // same 0.3 mm either way.
            return sigmaXY * spacingXY / spacingZ;
        }
        return sigmaXY;
    }

    /** Normalised 1-D Gaussian, radius {@code ceil(3 sigma)} (identity at {@code sigma <= 0}). */
    public static float[] gaussianKernel(double sigma) {
        if (sigma <= 0.0) {
            return new float[] {1f};
        }
        // For example, sigma 0.6 gives radius ceil(1.8)=2 and a 5-tap kernel. The length is always
        // odd, so the centre tap is length/2.
        int radius = (int) Math.ceil(3.0 * sigma);
        double[] weights = new double[2 * radius + 1];
        double sum = 0.0;
        for (int i = -radius; i <= radius; i++) {
            weights[i + radius] = Math.exp(-(i * i) / (2.0 * sigma * sigma));
            sum += weights[i + radius];
        }
        float[] kernel = new float[weights.length];
        for (int i = 0; i < weights.length; i++) {
            kernel[i] = (float) (weights[i] / sum);
        }
        return kernel;
    }

    /** Floats per smoothed voxel: 1 Gaussian value, or Gaussian + thin-feature value. */
    public int floatsPerVoxel() {
        return keepThin ? 2 : 1;
    }

    /** Through-plane kernel radius: slices needed after a slice before it can be emitted. */
    public int getRadiusZ() {
        return kernelZ.length / 2;
    }

    /** Feeds one source slice; returns the smoothed slices it completed (in source order). */
    public List<short[]> push(short[] slice) {
        if (slice.length != width * height) {
            throw new IllegalArgumentException("Slice size mismatch");
        }
        // Reuses the slot of slice received-(2R+1), which no unemitted slice still needs as a tap.
        // The old array is passed in so its buffer is overwritten instead of reallocated.
        ring[received % ring.length] = filterInPlane(slice, ring[received % ring.length]);
        received++;
        List<short[]> out = new ArrayList<>(1);
        int radius = getRadiusZ();
        // Slice z is emitted once slice z+R has arrived. With R=2, slice 0 comes out on the third
        // push. The upper clamp never applies here because every upper tap is already present.
        while (emitted + radius < received) {
            out.add(combine(emitted, received - 1));
            emitted++;
        }
        return out;
    }

    /** End of input: emits the remaining slices against the clamped upper boundary. */
    public List<short[]> finish() {
        List<short[]> out = new ArrayList<>(getRadiusZ());
        // Upper taps past the last slice repeat it. Without any input, or on a second call, this
        // returns an empty list.
        while (emitted < received) {
            out.add(combine(emitted, received - 1));
            emitted++;
        }
        return out;
    }

    /**
     * Separable in-plane Gaussian (clamp-to-edge), returning {@code floatsPerVoxel()}
     * floats per voxel: the smoothed density first, then the thin-feature value when
     * {@code keepThin}.
     */
    public float[] filterInPlane(short[] src) {
        if (src.length != width * height) {
            throw new IllegalArgumentException("Slice size mismatch");
        }
        return filterInPlane(src, null);
    }

    private float[] filterInPlane(short[] src, float[] reuse) {
        int n = width * height;
        // A reused buffer must already hold n*floatsPerVoxel() floats. The ring's buffers come
        // from here, so they always do.
        float[] dst = reuse != null ? reuse : new float[n * floatsPerVoxel()];
        int r = kernelXY.length / 2;
        // rowPass is a single shared scratch buffer, so two filterInPlane or push calls must not
        // run at the same time.
        rows(y -> { // X pass: src -> rowPass
            int off = y * width;
            for (int x = 0; x < width; x++) {
                float s = 0f;
                for (int k = -r; k <= r; k++) {
                    int xx = Math.clamp(x + k, 0, width - 1);
                    // The mask reads the 16-bit samples as unsigned 0..65535.
                    s += kernelXY[k + r] * (src[off + xx] & 0xFFFF);
                }
                rowPass[off + x] = s;
            }
        });
        // The Y pass reads neighbouring rows of rowPass. It is correct only because rows() returns
        // after the whole X pass has finished.
        rows(y -> { // Y pass: rowPass -> dst prefix
            int off = y * width;
            for (int x = 0; x < width; x++) {
                float s = 0f;
                for (int k = -r; k <= r; k++) {
                    int yy = Math.clamp(y + k, 0, height - 1);
                    s += kernelXY[k + r] * rowPass[yy * width + x];
                }
                dst[off + x] = s;
            }
        });
        if (keepThin) {
            rows(y -> { // strongest of the four neighbour pairs, clamped by own value
                int off = y * width;
                int up = Math.max(y - 1, 0) * width;
                int down = Math.min(y + 1, height - 1) * width;
                for (int x = 0; x < width; x++) {
                    int left = Math.max(x - 1, 0);
                    int right = Math.min(x + 1, width - 1);
                    int v = src[off + x] & 0xFFFF;
                    int along = (src[off + left] & 0xFFFF) + (src[off + right] & 0xFFFF);
                    int across = (src[up + x] & 0xFFFF) + (src[down + x] & 0xFFFF);
                    int fall = (src[up + left] & 0xFFFF) + (src[down + right] & 0xFFFF);
                    int rise = (src[up + right] & 0xFFFF) + (src[down + left] & 0xFFFF);
                    int best = Math.max(Math.max(along, across), Math.max(fall, rise));
                    // mean of the voxel and its best pair, never above the voxel itself
                    dst[n + off + x] = Math.min(v, (best + v) / 3f);
                }
            });
        }
        return dst;
    }

    private short[] combine(int z, int last) {
        int r = getRadiusZ();
        float[][] taps = new float[kernelZ.length][];
        for (int k = -r; k <= r; k++) {
            // Taps before slice 0 or after `last` repeat the end slice.
            int zz = Math.clamp(z + k, 0, last);
            taps[k + r] = ring[zz % ring.length];
        }
        return combineTaps(taps);
    }

    /**
     * Combines the kernel's taps for one output slice ({@code taps[kernelZ.length / 2]}
     * is the slice being smoothed). With {@code keepThin} the own thin-feature value is a
     * lower bound for each voxel.
     */
    public short[] combineTaps(float[][] taps) {
        if (taps.length != kernelZ.length) {
            throw new IllegalArgumentException("Expected " + kernelZ.length + " slices");
        }
        int n = width * height;
        short[] out = new short[n];
        float[] own = taps[taps.length / 2];
        rows(y -> { // taps are read-only, so rows can combine in parallel
            int off = y * width;
            for (int i = off; i < off + width; i++) {
                float s = 0f;
                for (int k = 0; k < taps.length; k++) {
                    s += kernelZ[k] * taps[k][i];
                }
                if (keepThin) {
                    // The thin value sits after the n smoothed values in the centre tap's buffer.
                    s = Math.max(s, own[n + i]);
                }
                // Rounds and then clamps to the unsigned 16-bit range. The short cast stores
                // 32768..65535 as negative values that read back correctly with & 0xFFFF.
                out[i] = (short) Math.clamp(Math.round(s), 0, 65535);
            }
        });
        return out;
    }

    private void rows(IntConsumer row) {
        IntStream range = IntStream.range(0, height);
        // The threshold is 4096 pixels, for example 64x64. Below it, parallel overhead would
        // outweigh the per-row work.
        if (width * height >= PARALLEL_MIN_PIXELS) {
            range = range.parallel();
        }
        range.forEach(row);
    }
}
