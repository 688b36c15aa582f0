package org.almelin.dicom.viewer3d.vr;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Single-bit voxel mask: 1 bit per voxel in {@code long[]} words, one word array per slice.
 * Bit index within a slice is {@code y*sizeX+x}.
 *
 * <p>Slices are never reallocated after construction.
 */
public final class VoxelBits {

    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final int sliceBits;
    private final long[][] slices;

    public VoxelBits(int sizeX, int sizeY, int sizeZ) {
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) {
            throw new IllegalArgumentException("Empty grid " + sizeX + "x" + sizeY + "x" + sizeZ);
        }
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        // multiplyExact throws on overflow instead of wrapping to a wrong slice size.
        this.sliceBits = Math.multiplyExact(sizeX, sizeY);
        // ceil(sliceBits/64) words. For example, 100x100 = 10000 bits needs 157 words, and the
        // last word uses 16 bits.
        this.slices = new long[sizeZ][(sliceBits + 63) >>> 6];
    }

    public int sizeX() {
        return sizeX;
    }

    public int sizeY() {
        return sizeY;
    }

    public int sizeZ() {
        return sizeZ;
    }

    public int sliceBits() {
        return sliceBits;
    }

    /** Memory footprint of the bit words. */
    public long bytes() {
        // Every slice has the same word count, so slice 0 stands for all of them.
        return (long) slices[0].length * sizeZ * Long.BYTES;
    }

    public boolean get(int x, int y, int z) {
        // No bounds check. x must stay in [0, sizeX), or it silently addresses the next row.
        int i = y * sizeX + x;
        // A long shift uses only the low 6 bits of i, so 1L << i selects bit i mod 64 of word
        // i/64.
        return (slices[z][i >>> 6] & (1L << i)) != 0L;
    }

    public void set(int x, int y, int z) {
        int i = y * sizeX + x;
        slices[z][i >>> 6] |= 1L << i;
    }

    public void clear(int x, int y, int z) {
        int i = y * sizeX + x;
        slices[z][i >>> 6] &= ~(1L << i);
    }

    /** Sets the bit, returning whether it was clear before. */
    public boolean testAndSet(int x, int y, int z) {
        int i = y * sizeX + x;
        long[] s = slices[z];
        long bit = 1L << i;
        long old = s[i >>> 6];
        s[i >>> 6] = old | bit;
        return (old & bit) == 0;
    }

    /** Clears the bit, returning whether it was set before. */
    public boolean testAndClear(int x, int y, int z) {
        int i = y * sizeX + x;
        long[] s = slices[z];
        long bit = 1L << i;
        long old = s[i >>> 6];
        s[i >>> 6] = old & ~bit;
        return (old & bit) != 0;
    }

    /** As {@link #get}, for callers scanning the bit index within a slice. */
    public boolean getInSlice(int z, int i) {
        return (slices[z][i >>> 6] & (1L << i)) != 0L;
    }

    public void fill(boolean value) {
        for (long[] s : slices) {
            Arrays.fill(s, value ? -1L : 0L);
            if (value) {
                clearTail(s); // keep the tail bits of the last word clear: count() sums every bit
            }
        }
    }

    /** Inverts bits {@code [from, to)} of one slice, word by word. */
    public void flipRange(int z, int from, int to) {
        // `to` must not exceed sliceBits, or the tail bits that count() includes get set.
        if (from >= to) {
            return;
        }
        long[] s = slices[z];
        int w0 = from >>> 6;
        int w1 = (to - 1) >>> 6;
        // Keeps the bits from (from mod 64) upward, for the same reason.
        long first = -1L << from;
        // Shifting by -to means shifting by (64 - to mod 64) mod 64. For example, to=70 gives a
        // shift of 58 and keeps bits 0..5. A multiple of 64 gives a shift of 0 and keeps the whole
        // word.
        long last = -1L >>> -to; // keeps bits [0, (to - 1) mod 64]
        if (w0 == w1) {
            s[w0] ^= first & last;
            return;
        }
        s[w0] ^= first;
        for (int w = w0 + 1; w < w1; w++) {
            s[w] ^= -1L;
        }
        s[w1] ^= last;
    }

    /** Set bits of the whole mask. */
    public long count() {
        long n = 0;
        for (long[] s : slices) {
            for (long w : s) {
                n += Long.bitCount(w);
            }
        }
        return n;
    }

    /** Set bits of one slice. */
    public long countSlice(int z) {
        long n = 0;
        for (long w : slices[z]) {
            n += Long.bitCount(w);
        }
        return n;
    }

    /** The slice's word array by reference; changes to it change the mask. */
    public long[] sliceWords(int z) {
        return slices[z];
    }

    /** Writes a slice as one 0/255 byte per voxel. */
    public void exportSlice(int z, ByteBuffer dst) {
        long[] s = slices[z];
        int bits = sliceBits;
        for (int i = 0; i < bits; i += 64) {
            long w = s[i >>> 6];
            int n = Math.min(64, bits - i);
            // n is below 64 only for the last word of the slice, so the all-set fast path requires
            // a full word.
            if (w == 0) { // fast paths for all-clear and all-set words
                for (int k = 0; k < n; k++) {
                    dst.put((byte) 0);
                }
            } else if (w == -1 && n == 64) {
                for (int k = 0; k < 64; k++) {
                    dst.put((byte) 0xFF);
                }
            } else {
                for (int k = 0; k < n; k++) {
                    dst.put((w & (1L << k)) != 0 ? (byte) 0xFF : (byte) 0);
                }
            }
        }
    }

    private void clearTail(long[] s) {
        int tail = sliceBits & 63;
        if (tail != 0) {
            // Keeps only the low `tail` bits. For example, tail 16 leaves the mask 0xFFFF.
            s[s.length - 1] &= (1L << tail) - 1;
        }
    }
}
