package org.almelin.dicom.viewer3d.vr;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Geometry of a 3-D texture and its volume: the grid, the fitted texture, the volume
 * ({@link #volume}), and the texel-to-world scale derived from the volume's physical box.
 *
 * <p>Texel centre {@code k} of axis {@code i} maps to texture coordinate
 * {@code (k+0.5)/size_i} and back through {@code u*size_i-0.5}. Along z the texture is
 * reversed relative to the source slices and may be reduced, so {@link #sourceOfTextureZ} /
 * {@link #textureZOfSource} go through the slice/texel mapping instead of dividing by the
 * (possibly non-integer) ratio.
 *
 * <p>The texel scale defines the texcoord to world map {@code (2u-1) * texelSize}.
 */
public record VolumeSpace(Vector3i grid, Vector3i texture, Vector3i volume, Vector3d texelSize) {

    public VolumeSpace(Vector3i grid, Vector3i texture, Vector3i volume, Vector3d texelSize) {
        // Defensive copies: the mutable arguments cannot change the stored values afterwards.
        grid = new Vector3i(grid);
        texture = new Vector3i(texture);
        volume = new Vector3i(volume);
        texelSize = new Vector3d(texelSize);
        if (grid.x <= 0 || grid.y <= 0 || grid.z <= 0) {
            throw new IllegalArgumentException("Empty grid " + grid);
        }
        if (texture.x <= 0 || texture.y <= 0 || texture.z <= 0) {
            throw new IllegalArgumentException("Empty texture " + texture);
        }
        if (volume.x <= 0 || volume.y <= 0 || volume.z <= 0) {
            throw new IllegalArgumentException("Empty volume " + volume);
        }
        this.grid = grid;
        this.texture = texture;
        this.volume = volume;
        this.texelSize = texelSize;
    }

    /** The source slice at a texel-slice centre. See {@link #textureSliceOfSourceSlice}. */
    public static int sourceSliceOfTextureSlice(int texZ, int textureDepth, int volumeDepth) {
        double step = (double) volumeDepth / textureDepth;
        // Texel slices run opposite to source slices. With volume depth 100 and texture depth 50
        // (step 2), texZ 0 gives i=49 and source 98, and texZ 49 gives source 0.
        int i = textureDepth - 1 - Math.clamp(texZ, 0, textureDepth - 1);
        return Math.clamp((int) Math.floor(i * step), 0, volumeDepth - 1);
    }

    /** The texel slice serving a source slice. */
    public static int textureSliceOfSourceSlice(int vz, int textureDepth, int volumeDepth) {
        double step = (double) volumeDepth / textureDepth;
        // ceil maps each source slice to the texel slice whose sampled slice is at or above it.
        // With step 2, vz 97 and 98 both give i=49, so texZ is 0.
        int i = (int) Math.ceil(Math.clamp(vz, 0, volumeDepth - 1) / step);
        return Math.clamp(textureDepth - 1 - i, 0, textureDepth - 1);
    }

    /** Grid and texture at volume resolution. */
    public static VolumeSpace ofVolume(Vector3i size, Vector3d spacing) {
        return ofVolume(size, size, spacing);
    }

    /**
     * Grid at texture resolution. Texel scale from the volume's physical extent, normalised
     * so the largest axis has scale 1.
     */
    public static VolumeSpace ofVolume(Vector3i texture, Vector3i size, Vector3d spacing) {
        // The largest physical axis gets scale 1. For example, 512x512x100 voxels at 0.5/0.5/2.0
        // mm give extents 256/256/200 and a texel scale of (1, 1, 0.78125).
        double maxExtent = Math.max(size.x * spacing.x, Math.max(size.y * spacing.y, size.z * spacing.z));
        Vector3d texel = new Vector3d(
                size.x * spacing.x / maxExtent, size.y * spacing.y / maxExtent, size.z * spacing.z / maxExtent);
        // The grid starts at texture resolution. Use withGrid for a coarser grid.
        return new VolumeSpace(texture, texture, size, texel);
    }

    /** Same texture and volume, another grid. */
    public VolumeSpace withGrid(Vector3i newGrid) {
        return new VolumeSpace(newGrid, texture, volume, texelSize);
    }

    /** Grid voxel count. */
    public long gridVoxels() {
        return (long) grid.x * grid.y * grid.z;
    }

    /** Grid voxel centre in texture space. */
    public Vector3d texCoordOfGrid(int x, int y, int z, Vector3d dst) {
        return dst.set((x + 0.5) / grid.x, (y + 0.5) / grid.y, (z + 0.5) / grid.z);
    }

    /** Grid cell containing a texture-space point (clamped). */
    public Vector3i gridOfTexCoord(Vector3d t, Vector3i dst) {
        return dst.set(
                Math.clamp((int) Math.floor(t.x * grid.x), 0, grid.x - 1),
                Math.clamp((int) Math.floor(t.y * grid.y), 0, grid.y - 1),
                Math.clamp((int) Math.floor(t.z * grid.z), 0, grid.z - 1));
    }

    /** Fractional volume voxel position of a texture-space point (inverse of {@link #texCoordOfVolume}). */
    public Vector3d volumeOfTexCoord(Vector3d t, Vector3d dst) {
        // z goes through the slice mapping because the texture is reversed and possibly reduced
        // along it, unlike x and y.
        return dst.set(t.x * volume.x - 0.5, t.y * volume.y - 0.5, sourceOfTextureZ(t.z * texture.z));
    }

    /**
     * Continuous source slice of a continuous texel coordinate, interpolated linearly between
     * the source slices of neighbouring texel centres.
     */
    public double sourceOfTextureZ(double tz) {
        int depth = texture.z;
        if (depth == 1) {
            // With a single texel slice there is no neighbour, so one texel spans the whole volume
            // depth, falling by volume.z slices per texel unit.
            return sourceSliceOfTextureSlice(0, depth, volume.z) - (tz - 0.5) * volume.z;
        }
        double a = tz - 0.5;
        // i0 is capped at depth-2 so that i0+1 exists. Coordinates outside the texel centres
        // extrapolate along the end segment.
        int i0 = Math.clamp((int) Math.floor(a), 0, depth - 2);
        double s0 = sourceSliceOfTextureSlice(i0, depth, volume.z);
        double s1 = sourceSliceOfTextureSlice(i0 + 1, depth, volume.z);
        return s0 + (a - i0) * (s1 - s0);
    }

    /** Continuous texel coordinate of a continuous source slice — inverse of {@link #sourceOfTextureZ}. */
    public double textureZOfSource(double vz) {
        int depth = texture.z;
        if (depth == 1) {
            return 0.5 + (sourceSliceOfTextureSlice(0, depth, volume.z) - vz) / volume.z;
        }
        // binary search for the last texel centre whose source slice is still >= vz
        int lo = 0;
        // Source slices decrease as the texel index grows, so the search runs on a descending
        // sequence. hi stops at depth-2 so that i0+1 stays valid.
        int hi = depth - 2;
        while (lo < hi) {
            // Rounds mid up so that lo=mid always makes progress and the loop ends.
            int mid = (lo + hi + 1) >>> 1;
            if (sourceSliceOfTextureSlice(mid, depth, volume.z) >= vz) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        int i0 = lo;
        double s0 = sourceSliceOfTextureSlice(i0, depth, volume.z);
        double s1 = sourceSliceOfTextureSlice(i0 + 1, depth, volume.z);
        // Linear inverse of sourceOfTextureZ on the segment [i0, i0+1].
        return i0 + 0.5 + (s0 - vz) / (s0 - s1);
    }

    /** Texture-space position of a volume voxel position. */
    public Vector3d texCoordOfVolume(double vx, double vy, double vz, Vector3d dst) {
        return dst.set((vx + 0.5) / volume.x, (vy + 0.5) / volume.y, textureZOfSource(vz) / texture.z);
    }

    /** Grid cell containing a volume voxel, through texture space. */
    public Vector3i gridOfVolume(int vx, int vy, int vz, Vector3i dst) {
        Vector3d t = texCoordOfVolume(vx, vy, vz, new Vector3d());
        return gridOfTexCoord(t, dst);
    }

    /** Fractional texture voxel coordinate of a texture-space point (texel centre {@code k} at {@code k}). */
    public Vector3d textureVoxelOfTexCoord(Vector3d t, Vector3d dst) {
        return dst.set(t.x * texture.x - 0.5, t.y * texture.y - 0.5, t.z * texture.z - 0.5);
    }

    /** Texture-space centre of a texture voxel. */
    public Vector3d texCoordOfTextureVoxel(int x, int y, int z, Vector3d dst) {
        return dst.set((x + 0.5) / texture.x, (y + 0.5) / texture.y, (z + 0.5) / texture.z);
    }

    /** Texture voxel containing a texture-space point (clamped). */
    public Vector3i textureVoxelOf(Vector3d t, Vector3i dst) {
        return dst.set(
                Math.clamp((int) Math.floor(t.x * texture.x), 0, texture.x - 1),
                Math.clamp((int) Math.floor(t.y * texture.y), 0, texture.y - 1),
                Math.clamp((int) Math.floor(t.z * texture.z), 0, texture.z - 1));
    }

    /** World position of a texture-space point: {@code pos = (2u-1) * texelSize}. */
    public Vector3d worldOfTexCoord(Vector3d t, Vector3d dst) {
        // Texture coordinates 0..1 map to -texelSize..+texelSize, centred on the world origin.
        return dst.set((2 * t.x - 1) * texelSize.x, (2 * t.y - 1) * texelSize.y, (2 * t.z - 1) * texelSize.z);
    }

    /** Texture-space position of a world point (inverse of {@link #worldOfTexCoord}). */
    public Vector3d texCoordOfWorld(Vector3d w, Vector3d dst) {
        return dst.set(
                (w.x / texelSize.x + 1) / 2, (w.y / texelSize.y + 1) / 2, (w.z / texelSize.z + 1) / 2);
    }

    /** A crop position given in texture space, in world space. */
    public Vector3d worldOfCrop(double x, double y, double z, Vector3d dst) {
        return worldOfTexCoord(new Vector3d(x, y, z), dst);
    }

    /** Extent of one grid voxel in world space. */
    public Vector3d gridVoxelWorldSize(Vector3d dst) {
        // One axis spans 2*texelSize in world units, divided among that axis's cells.
        return dst.set(2 * texelSize.x / grid.x, 2 * texelSize.y / grid.y, 2 * texelSize.z / grid.z);
    }

    /** Extent of one texture voxel in world space. */
    public Vector3d textureVoxelWorldSize(Vector3d dst) {
        return dst.set(2 * texelSize.x / texture.x, 2 * texelSize.y / texture.y, 2 * texelSize.z / texture.z);
    }
}
