package org.almelin.dicom.viewer3d.vr;

/** Source of voxel values addressed by integer voxel coordinates. */
public interface VoxelSampler {

    /** Value at a voxel, or {@code NaN} when there is none. */
    double valueAt(int x, int y, int z);

    /**
     * Working memory an impl holds while a selection runs. Counted by
     * {@link VoxelFlood#reservationBytes} net of {@link #residentBytes}.
     */
    default long workingBytes() {
        return 0;
    }

    /** Part of {@link #workingBytes()} that is already resident and must not be reserved again. */
    default long residentBytes() {
        return 0;
    }

    /**
     * Trilinear interpolation at a voxel position; {@code NaN} when the base corner has no value.
     * Other corners without a value fall back to the base corner's value.
     */
    default double interpolate(double x, double y, double z) {
        // floor rather than a cast, so negative positions take the lower corner: -0.5 gives x0 =
        // -1 and fx = 0.5.
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double fx = x - x0, fy = y - y0, fz = z - z0;
        double v000 = valueAt(x0, y0, z0);
        if (Double.isNaN(v000)) return Double.NaN;
        // corners with zero weight along an axis reuse an already sampled value
        double v100 = fx > 0 ? valueOr(x0 + 1, y0, z0, v000) : v000;
        double v010 = fy > 0 ? valueOr(x0, y0 + 1, z0, v000) : v000;
        double v110 = fx > 0 && fy > 0 ? valueOr(x0 + 1, y0 + 1, z0, v000) : v100;
        double v001 = fz > 0 ? valueOr(x0, y0, z0 + 1, v000) : v000;
        double v101 = fx > 0 && fz > 0 ? valueOr(x0 + 1, y0, z0 + 1, v000) : v001;
        double v011 = fy > 0 && fz > 0 ? valueOr(x0, y0 + 1, z0 + 1, v000) : v001;
        double v111 = fx > 0 && fy > 0 && fz > 0 ? valueOr(x0 + 1, y0 + 1, z0 + 1, v000) : v101;
        double v00 = v000 + (v100 - v000) * fx, v10 = v010 + (v110 - v010) * fx;
        double v01 = v001 + (v101 - v001) * fx, v11 = v011 + (v111 - v011) * fx;
        double v0 = v00 + (v10 - v00) * fy, v1 = v01 + (v11 - v01) * fy;
        return v0 + (v1 - v0) * fz;
    }

    /**
     * A missing neighbour borrows the base corner's value.
     */
    private double valueOr(int x, int y, int z, double fallback) {
        double v = valueAt(x, y, z);
        return Double.isNaN(v) ? fallback : v;
    }
}
