package org.almelin.dicom.viewer3d.vr;

import java.util.Optional;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Flood-fill selection over a voxel mask. It grows the 6-connected region of kept voxels whose
 * sampled value is visible. Expansion tests values in the texture voxel lattice, and results are
 * {@link VoxelBits} that span the whole grid.
 *
 * <p>With a positive {@code separation}, the grown region has its enclosed holes filled and is
 * eroded {@code separation} times. The component of the eroded core that holds the seed is then
 * re-grown within the filled region, which splits the seed's part from tissue attached to it only
 * through thin bridges.
 */
public final class VoxelFlood {

    /** Largest capacity an {@link IntQueue} may grow to. */
    public static final int MAX_QUEUE_ENTRIES = 1 << 26;

    /**
     * @param region    voxels of the selection, over the full grid
     * @param voxels    cardinality of {@code region}
     * @param separated whether {@code region} is the separated part rather than the whole grown
     *                  component
     * @param millis    wall time of the whole operation
     * @param peakBytes high-water mark of {@link WorkingMemory} across the operation
     */
    public record Result(VoxelBits region, long voxels, boolean separated, long millis, long peakBytes) {
    }

    /** Heap kept free beyond the reserved working memory. */
    public static final long HEADROOM_BYTES = 64L << 20;

    /** Axis-aligned box of voxels; all ranges inclusive. */
    record Box(int x0, int x1, int y0, int y1, int z0, int z1) {

        /**
         * Clamped to the grid: x 0..5 with margin 1 on a grid 10 wide becomes 0..6.
         */
        Box grow(int margin, VoxelBits grid) {
            return new Box(
                    Math.max(0, x0 - margin),
                    Math.min(grid.sizeX() - 1, x1 + margin),
                    Math.max(0, y0 - margin),
                    Math.min(grid.sizeY() - 1, y1 + margin),
                    Math.max(0, z0 - margin),
                    Math.min(grid.sizeZ() - 1, z1 + margin));
        }
    }

    @FunctionalInterface
    public interface Visibility {
        /** True when the voxel's value is visible under the current transfer. */
        boolean visible(int x, int y, int z, double value);

        /** Working memory this predicate allocates while a flood runs. Reserved against the budget before the seed search. */
        default long workingBytes() {
            return 0;
        }

        /** Visible when the opacity of the value under {@code transfer} is at least {@code minOpacity}. */
        static Visibility ofOpacity(TransferFunction transfer, double minOpacity) {
            return (x, y, z, v) -> transfer.opacity(v) >= minOpacity;
        }
    }

    /**
     * Face neighbours only; flood, erosion and every search share this 6-connectivity.
     */
    private static final int[][] NEIGHBOURS = {
        {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    /** Default seed search radius in voxels. */
    static final int SEED_SEARCH = 3;

    private VoxelFlood() {
    }

    /**
     * Grows a flood from {@code seed} within {@code kept}, testing values from {@code sampler}, and
     * separates it by {@code separation} erosion steps when positive. Returns
     * {@link Optional#empty()} when no voxel near the seed qualifies.
     *
     * <p>Budgeted against {@link WorkingMemory#ofFreeHeap()}; throws {@link BudgetException} when the
     * working memory does not fit.
     */
    public static Optional<Result> grow(VolumeSpace space, VoxelBits kept, VoxelSampler sampler,
                                        Visibility visible, Vector3i seed, int separation) {
        return grow(space, kept, sampler, visible, seed, separation, WorkingMemory.ofFreeHeap());
    }

    public static Optional<Result> grow(VolumeSpace space, VoxelBits kept, VoxelSampler sampler,
                                        Visibility visible, Vector3i seed, int separation,
                                        WorkingMemory budget) {
        return grow(space, kept, sampler, visible, seed, separation, SEED_SEARCH, budget);
    }

    /** As {@link #grow} with a caller-chosen seed search radius. */
    public static Optional<Result> grow(VolumeSpace space, VoxelBits kept, VoxelSampler sampler,
                                        Visibility visible, Vector3i seed, int separation,
                                        int seedSearch, WorkingMemory budget) {
        long start = System.nanoTime();
        // Reserved before the seed search, so a BudgetException is raised before any mask is
        // allocated.
        budget.reserve(reservationBytes(kept, separation, sampler, visible));

        Vector3i s = findSeed(space, kept, sampler, visible, seed, seedSearch);
        if (s == null) return Optional.empty();

        // tested holds every voxel already evaluated, so each is sampled at most once; grown holds
        // only those that qualified.
        VoxelBits tested = new VoxelBits(kept.sizeX(), kept.sizeY(), kept.sizeZ());
        VoxelBits grown = new VoxelBits(kept.sizeX(), kept.sizeY(), kept.sizeZ());
        flood(space, kept, sampler, visible, s, tested, grown, budget);

        boolean separated = false;
        VoxelBits region = grown;
        // When separation finds no core voxel, the whole grown region is returned and separated
        // stays false.
        if (separation > 0) {
            VoxelBits split = separate(grown, s, separation, budget);
            if (split != null) {
                region = split;
                separated = true;
            }
        }
        return Optional.of(new Result(region, region.count(), separated,
                (System.nanoTime() - start) / 1_000_000, budget.peak()));
    }

    /** Bytes reserved for working masks: eight mask-sized volumes with separation, two without. */
    public static long workingBytes(VoxelBits kept, int separation) {
        // E.g. a kept mask of 100 MB reserves 800 MB with separation and 200 MB without.
        return kept.bytes() * (separation > 0 ? 8 : 2);
    }

    /** Upper bound for one grow, including the sampler's working set net of its resident part, plus caller-declared predicate working memory. */
    public static long reservationBytes(VoxelBits kept, int separation, VoxelSampler sampler,
                                        Visibility visible) {
        // Clamped at zero so a resident part larger than the working set never lowers the
        // reservation.
        long samplerBytes = Math.max(0, sampler.workingBytes() - sampler.residentBytes());
        return workingBytes(kept, separation) + samplerBytes + visible.workingBytes();
    }

    /** {@code Runtime} view of free heap: {@code maxMemory} minus used. */
    public static long availableBytes() {
        Runtime rt = Runtime.getRuntime();
        // Used heap is committed minus free; subtracting it from maxMemory also counts heap the
        // JVM has not yet committed.
        return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
    }

    /** Throws {@link BudgetException} when {@code needed} plus {@link #HEADROOM_BYTES} exceeds {@code available}. */
    public static void checkBudget(long needed, long available) {
        // E.g. with 1000 MB available, any need above 936 MB throws.
        if (needed + HEADROOM_BYTES > available) throw new BudgetException(needed, available);
    }

    /** A selection needs more working memory than is available. */
    public static final class BudgetException extends RuntimeException {
        private final long neededBytes;
        private final long availableBytes;

        BudgetException(long neededBytes, long availableBytes) {
            // Shifts truncate to whole MiB, so 1.9 MiB reads as 1 MB.
            super("The selection needs " + (neededBytes >> 20) + " MB of working memory, "
                    + (availableBytes >> 20) + " MB are free");
            this.neededBytes = neededBytes;
            this.availableBytes = availableBytes;
        }

        public long neededBytes() {
            return neededBytes;
        }

        public long availableBytes() {
            return availableBytes;
        }
    }

    /** Diff of the kept voxels outside {@code region}. */
    public static MaskDiff keepOnly(VoxelBits kept, VoxelBits region) {
        return combine(kept, region, false);
    }

    /** Diff of the kept voxels inside {@code region}. */
    public static MaskDiff remove(VoxelBits kept, VoxelBits region) {
        return combine(kept, region, true);
    }

    /**
     * Works word by word per slice; region must share kept's dimensions and slice layout. inside
     * keeps k & r, otherwise k & ~r.
     */
    private static MaskDiff combine(VoxelBits kept, VoxelBits region, boolean inside) {
        MaskDiff.Builder b = new MaskDiff.Builder(kept.sizeZ());
        for (int z = 0; z < kept.sizeZ(); z++) {
            long[] k = kept.sliceWords(z);
            long[] r = region.sliceWords(z);
            long[] out = new long[k.length];
            for (int w = 0; w < k.length; w++) out[w] = inside ? k[w] & r[w] : (k[w] & ~r[w]);
            MaskDiff.addRunsOfSlice(b, z, out, kept.sliceBits());
        }
        return b.build();
    }

    private static boolean qualifies(VolumeSpace space, VoxelBits kept, VoxelSampler sampler,
                                     Visibility visible, int x, int y, int z) {
        // Removed voxels are rejected before any sampling.
        if (!kept.get(x, y, z)) return false;
        // Grid voxels map to texture voxels first, so the sampler and the predicate see texture
        // voxel coordinates; several grid voxels may share one texture voxel and its value.
        Vector3d t = space.texCoordOfGrid(x, y, z, new Vector3d());
        Vector3i v = space.textureVoxelOf(t, new Vector3i());
        double value = sampler.valueAt(v.x, v.y, v.z);
        // NaN means no value and never qualifies, whatever the predicate.
        return !Double.isNaN(value) && visible.visible(v.x, v.y, v.z, value);
    }

    /** Nearest kept voxel within {@code radius} of {@code seed} whose value is visible; null when none. */
    private static Vector3i findSeed(VolumeSpace space, VoxelBits kept, VoxelSampler sampler,
                                     Visibility visible, Vector3i seed, int radius) {
        // The requested seed wins outright when it qualifies, without a search.
        if (inside(kept, seed.x, seed.y, seed.z) && qualifies(space, kept, sampler, visible, seed.x, seed.y, seed.z)) {
            return new Vector3i(seed);
        }
        Vector3i best = null;
        int bestD = Integer.MAX_VALUE;
        // The search covers the cube of side 2·radius+1 (343 voxels for radius 3), so corner
        // offsets up to radius·√3 away count. Among equal distances the first found in z, y, x
        // scan order wins, because only a strictly smaller distance replaces it.
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    int d = dx * dx + dy * dy + dz * dz;
                    // Skips sampling candidates no nearer than the best so far.
                    if (d >= bestD) continue;
                    int x = seed.x + dx, y = seed.y + dy, z = seed.z + dz;
                    if (inside(kept, x, y, z) && qualifies(space, kept, sampler, visible, x, y, z)) {
                        best = new Vector3i(x, y, z);
                        bestD = d;
                    }
                }
            }
        }
        return best;
    }

    private static boolean inside(VoxelBits v, int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < v.sizeX() && y < v.sizeY() && z < v.sizeZ();
    }

    private static void flood(VolumeSpace space, VoxelBits kept, VoxelSampler sampler,
                              Visibility visible, Vector3i seed, VoxelBits tested, VoxelBits grown,
                              WorkingMemory budget) {
        // Queue entries pack x + sx·y within one slice; z comes from the queue's slice index.
        int sx = kept.sizeX(), sz = kept.sizeZ();
        // one queue per slice; sweeps alternate direction until no slice has pending voxels
        IntQueue[] pending = new IntQueue[sz];
        tested.set(seed.x, seed.y, seed.z);
        grown.set(seed.x, seed.y, seed.z);
        pending[seed.z] = new IntQueue(4096, budget);
        pending[seed.z].add(seed.x + sx * seed.y);

        // Sweep direction flips each round so fronts travelling up and down through the slices
        // both advance. The loop ends because a voxel is marked tested once and so is queued at
        // most once.
        boolean upwards = true;
        while (anyPending(pending)) {
            for (int step = 0; step < sz; step++) {
                int z = upwards ? step : sz - 1 - step;
                IntQueue q;
                // draining may queue more voxels of this same slice; repeat until none are left
                while ((q = pending[z]) != null) {
                    // Cleared before draining, so a voxel queued for this same slice lands in a
                    // fresh queue that the enclosing while picks up.
                    pending[z] = null;
                    try {
                        drain(q, z, space, kept, sampler, visible, tested, grown, pending, budget);
                    } finally {
                        // Freed in finally so storage goes back to the budget even when a
                        // BudgetException is thrown mid-drain.
                        q.free();
                    }
                }
            }
            upwards = !upwards;
        }
    }

    private static boolean anyPending(IntQueue[] pending) {
        for (IntQueue q : pending) if (q != null) return true;
        return false;
    }

    private static void drain(IntQueue q, int z, VolumeSpace space, VoxelBits kept, VoxelSampler sampler,
                              Visibility visible, VoxelBits tested, VoxelBits grown,
                              IntQueue[] pending, WorkingMemory budget) {
        int sx = kept.sizeX();
        while (!q.isEmpty()) {
            int i = q.poll();
            int x = i % sx;
            int y = i / sx;
            for (int[] n : NEIGHBOURS) {
                int nx = x + n[0], ny = y + n[1], nz = z + n[2];
                if (!inside(kept, nx, ny, nz)) continue;
                // testAndSet is true only when the bit was newly set. A voxel that fails qualifies
                // stays tested and is never re-evaluated from another neighbour.
                if (!tested.testAndSet(nx, ny, nz)) continue; // already evaluated
                if (qualifies(space, kept, sampler, visible, nx, ny, nz)) {
                    grown.set(nx, ny, nz);
                    if (pending[nz] == null) pending[nz] = new IntQueue(4096, budget);
                    pending[nz].add(nx + sx * ny);
                }
            }
        }
    }

    /** Tight bounding box of the set bits, or null when empty. */
    static Box bounds(VoxelBits v) {
        // x1 stays -1 only when no bit is set, which marks the empty result.
        int x0 = Integer.MAX_VALUE, x1 = -1, y0 = Integer.MAX_VALUE, y1 = -1;
        int z0 = Integer.MAX_VALUE, z1 = -1;
        for (int z = 0; z < v.sizeZ(); z++) {
            if (v.countSlice(z) == 0) continue;
            z0 = Math.min(z0, z);
            z1 = Math.max(z1, z);
            for (int y = 0; y < v.sizeY(); y++) {
                for (int x = 0; x < v.sizeX(); x++) {
                    if (v.get(x, y, z)) {
                        x0 = Math.min(x0, x);
                        x1 = Math.max(x1, x);
                        y0 = Math.min(y0, y);
                        y1 = Math.max(y1, y);
                    }
                }
            }
        }
        return x1 < 0 ? null : new Box(x0, x1, y0, y1, z0, z1);
    }

    /**
     * Erodes the hole-filled {@code grown} region {@code separation} times, floods the eroded core
     * from the seed (or the nearest core voxel) and re-grows that component within the filled
     * region. Null when {@code grown} is empty or no core voxel is reachable.
     */
    static VoxelBits separate(VoxelBits grown, Vector3i seed, int separation, WorkingMemory budget) {
        Box box = bounds(grown);
        // An empty region has nothing to separate.
        if (box == null) return null;
        box = box.grow(1, grown); // one voxel of margin so the box border lies outside the region
        // enclosed holes count as part of the region, so erosion does not dig in from cavities
        VoxelBits solid = fillHoles(grown, box, budget);

        // Two buffers alternate and solid is never written. For separation 3 the passes run
        // solid→A, A→B, B→A, so at most two extra masks exist.
        VoxelBits core = solid;
        VoxelBits spare = null;
        for (int i = 0; i < separation; i++) {
            VoxelBits next = spare != null ? spare : new VoxelBits(grown.sizeX(), grown.sizeY(), grown.sizeZ());
            erode(core, next, box);
            spare = core == solid ? null : core;
            core = next;
        }

        // a seed eroded away snaps to the nearest surviving core voxel
        Vector3i start = core.get(seed.x, seed.y, seed.z) ? seed : nearestInside(solid, core, seed, budget);
        // Null when no core voxel is reachable through solid, for instance when erosion removed
        // every voxel.
        if (start == null) return null;
        VoxelBits seeded = new VoxelBits(grown.sizeX(), grown.sizeY(), grown.sizeZ());
        // seeded becomes the 6-connected core component holding start.
        floodBits(core, start, seeded, budget);
        return regrow(solid, core, seeded, box, budget);
    }

    /**
     * The mask with its enclosed holes set, slice by slice within {@code box}: every voxel not
     * reachable from the box border through unset voxels of its slice.
     */
    static VoxelBits fillHoles(VoxelBits mask, Box box, WorkingMemory budget) {
        // Filling is per slice and 4-connected in the plane, so a cavity open in one slice but
        // closed in the next is filled only where it is closed.
        VoxelBits filled = new VoxelBits(mask.sizeX(), mask.sizeY(), mask.sizeZ());
        int bw = box.x1 - box.x0 + 1, bh = box.y1 - box.y0 + 1;
        for (int z = box.z0; z <= box.z1; z++) {
            // Slices without mask voxels stay empty instead of being filled as solid.
            if (mask.countSlice(z) == 0) continue;
            // outside is indexed y·bw + x relative to the box corner.
            boolean[] outside = new boolean[bw * bh];
            // Sized for the box perimeter; the queue doubles as needed.
            IntQueue q = new IntQueue(2 * (bw + bh), budget);
            try {
                for (int x = 0; x < bw; x++) {
                    reach(mask, box, outside, q, x, 0, z, bw);
                    reach(mask, box, outside, q, x, bh - 1, z, bw);
                }
                for (int y = 0; y < bh; y++) {
                    reach(mask, box, outside, q, 0, y, z, bw);
                    reach(mask, box, outside, q, bw - 1, y, z, bw);
                }
                while (!q.isEmpty()) {
                    int i = q.poll();
                    int x = i % bw, y = i / bw;
                    if (x > 0) reach(mask, box, outside, q, x - 1, y, z, bw);
                    if (x < bw - 1) reach(mask, box, outside, q, x + 1, y, z, bw);
                    if (y > 0) reach(mask, box, outside, q, x, y - 1, z, bw);
                    if (y < bh - 1) reach(mask, box, outside, q, x, y + 1, z, bw);
                }
            } finally {
                q.free();
            }
            for (int y = 0; y < bh; y++) {
                for (int x = 0; x < bw; x++) {
                    if (!outside[y * bw + x]) filled.set(box.x0 + x, box.y0 + y, z);
                }
            }
        }
        return filled;
    }

    private static void reach(VoxelBits mask, Box box, boolean[] outside, IntQueue q, int x, int y, int z, int bw) {
        int i = y * bw + x;
        if (!outside[i] && !mask.get(box.x0 + x, box.y0 + y, z)) {
            outside[i] = true;
            q.add(i);
        }
    }

    /** One 6-connected erosion step of {@code mask} into {@code out}; voxels outside the box die. */
    static VoxelBits erode(VoxelBits mask, VoxelBits out, Box box) {
        // Cleared first, so a reused buffer carries no bits from an earlier pass.
        out.fill(false);
        for (int z = box.z0; z <= box.z1; z++) {
            if (mask.countSlice(z) == 0) continue;
            for (int y = box.y0; y <= box.y1; y++) {
                for (int x = box.x0; x <= box.x1; x++) {
                    if (mask.get(x, y, z) && allNeighboursSet(mask, x, y, z)) out.set(x, y, z);
                }
            }
        }
        return out;
    }

    private static boolean allNeighboursSet(VoxelBits mask, int x, int y, int z) {
        for (int[] n : NEIGHBOURS) {
            int nx = x + n[0], ny = y + n[1], nz = z + n[2];
            // Neighbours off the grid count as unset, so voxels on the grid faces always erode.
            if (!inside(mask, nx, ny, nz) || !mask.get(nx, ny, nz)) return false;
        }
        return true;
    }

    /** Breadth-first search from {@code start} through {@code within} for the nearest voxel of {@code target}; null when none is reachable. */
    private static Vector3i nearestInside(VoxelBits within, VoxelBits target, Vector3i start, WorkingMemory budget) {
        // Distance here is counted in 6-connected steps through within, not Euclidean. start need
        // not be set in within.
        int sx = within.sizeX(), sy = within.sizeY();
        VoxelBits seen = new VoxelBits(sx, sy, within.sizeZ());
        if (!inside(within, start.x, start.y, start.z)) return null;
        IntQueue q = new IntQueue(4096, budget);
        try {
            seen.set(start.x, start.y, start.z);
            // Linear index x + sx·(y + sy·z): with sx = sy = 10, voxel (3,4,5) packs to 543 and
            // decodes back as 543 % 10 = 3, 543 / 10 % 10 = 4, 543 / 100 = 5.
            q.add(start.x + sx * (start.y + sy * start.z));
            while (!q.isEmpty()) {
                int i = q.poll();
                int x = i % sx, y = i / sx % sy, z = i / sx / sy;
                if (target.get(x, y, z)) return new Vector3i(x, y, z);
                for (int[] n : NEIGHBOURS) {
                    int nx = x + n[0], ny = y + n[1], nz = z + n[2];
                    if (!inside(within, nx, ny, nz) || !within.get(nx, ny, nz)) continue;
                    if (seen.testAndSet(nx, ny, nz)) q.add(nx + sx * (ny + sy * nz));
                }
            }
            return null;
        } finally {
            q.free();
        }
    }

    private static void floodBits(VoxelBits mask, Vector3i start, VoxelBits marks, WorkingMemory budget) {
        int sx = mask.sizeX(), sy = mask.sizeY();
        IntQueue q = new IntQueue(4096, budget);
        try {
            // start is marked without checking mask; separate passes a core voxel.
            marks.set(start.x, start.y, start.z);
            q.add(start.x + sx * (start.y + sy * start.z));
            while (!q.isEmpty()) {
                int i = q.poll();
                int x = i % sx, y = i / sx % sy, z = i / sx / sy;
                for (int[] n : NEIGHBOURS) {
                    int nx = x + n[0], ny = y + n[1], nz = z + n[2];
                    if (!inside(mask, nx, ny, nz) || !mask.get(nx, ny, nz)) continue;
                    if (marks.testAndSet(nx, ny, nz)) q.add(nx + sx * (ny + sy * nz));
                }
            }
        } finally {
            q.free();
        }
    }

    /**
     * Grows every core component back out into {@code solid} in breadth-first order; returns the
     * seeded core voxels plus the solid voxels first reached from them.
     */
    private static VoxelBits regrow(VoxelBits solid, VoxelBits core, VoxelBits seeded, Box box,
                                    WorkingMemory budget) {
        // Multi-source breadth-first growth: every core component sends a front into the free
        // solid voxels, and each free voxel goes to the front that reaches it first. Only voxels
        // claimed from the seeded component are returned, so other components keep their nearer
        // voxels out of the result.
        int sx = solid.sizeX(), sy = solid.sizeY();
        VoxelBits reached = new VoxelBits(sx, sy, solid.sizeZ());
        VoxelBits mine = new VoxelBits(sx, sy, solid.sizeZ());
        IntQueue q = new IntQueue(1 << 16, budget);
        try {
            for (int z = box.z0; z <= box.z1; z++) {
                if (core.countSlice(z) == 0) continue;
                for (int y = box.y0; y <= box.y1; y++) {
                    for (int x = box.x0; x <= box.x1; x++) {
                        if (!core.get(x, y, z)) continue;
                        // All core voxels start as reached, so no front ever enters another
                        // component's core.
                        reached.set(x, y, z);
                        if (seeded.get(x, y, z)) mine.set(x, y, z);
                        // Only core voxels touching free solid voxels are queued; interior core
                        // voxels have nothing to claim.
                        if (touchesFree(solid, core, x, y, z)) q.add(x + sx * (y + sy * z));
                    }
                }
            }
            while (!q.isEmpty()) {
                int i = q.poll();
                int x = i % sx, y = i / sx % sy, z = i / sx / sy;
                // Ownership passes from parent to newly reached neighbour. A voxel reached first
                // from another component stays unowned even if the seeded front arrives later.
                boolean own = mine.get(x, y, z);
                for (int[] n : NEIGHBOURS) {
                    int nx = x + n[0], ny = y + n[1], nz = z + n[2];
                    if (!inside(solid, nx, ny, nz) || !solid.get(nx, ny, nz)) continue;
                    if (reached.testAndSet(nx, ny, nz)) {
                        if (own) mine.set(nx, ny, nz);
                        q.add(nx + sx * (ny + sy * nz));
                    }
                }
            }
            return mine;
        } finally {
            q.free();
        }
    }

    /** True when a 6-neighbour of the voxel is solid but not core. */
    private static boolean touchesFree(VoxelBits solid, VoxelBits core, int x, int y, int z) {
        for (int[] n : NEIGHBOURS) {
            int nx = x + n[0], ny = y + n[1], nz = z + n[2];
            if (inside(solid, nx, ny, nz) && solid.get(nx, ny, nz) && !core.get(nx, ny, nz)) return true;
        }
        return false;
    }

    /** Seed voxels {@link #regrow} would start from. */
    static long countRegrowSeeds(VoxelBits solid, VoxelBits core, Box box) {
        long n = 0;
        for (int z = box.z0; z <= box.z1; z++) {
            for (int y = box.y0; y <= box.y1; y++) {
                for (int x = box.x0; x <= box.x1; x++) {
                    if (core.get(x, y, z) && touchesFree(solid, core, x, y, z)) n++;
                }
            }
        }
        return n;
    }

    /** Growable ring FIFO of ints whose storage is reserved against a budget. */
    static final class IntQueue {
        private final WorkingMemory budget;
        private int[] items;
        private int head;
        private int size;

        IntQueue(int capacity, WorkingMemory budget) {
            this.budget = budget;
            int n = Math.max(16, capacity);
            // Reserved before allocating, so a refused reservation allocates nothing; capacity is
            // at least 16 entries.
            budget.reserve(4L * n);
            items = new int[n];
        }

        boolean isEmpty() {
            return size == 0;
        }

        void add(int value) {
            if (size == items.length) {
                // At MAX_QUEUE_ENTRIES (256 MiB of ints) a full queue cannot grow further.
                if (items.length >= MAX_QUEUE_ENTRIES)
                    throw new BudgetException(8L * items.length, budget.limit());
                // double, capped at MAX_QUEUE_ENTRIES
                int n = Math.toIntExact(Math.min(MAX_QUEUE_ENTRIES, 2L * items.length));
                // The new array is reserved before the old one is released because both are live
                // during the copy. A full 4096-entry queue with head 1000 copies entries
                // 1000..4095 to 0..3095, then 0..999 to 3096..4095.
                budget.reserve(4L * n);
                int[] grown = new int[n];
                int tail = items.length - head;
                System.arraycopy(items, head, grown, 0, tail);
                System.arraycopy(items, 0, grown, tail, head);
                budget.release(4L * items.length);
                items = grown;
                head = 0;
            }
            // Slots wrap modulo the array length.
            items[(head + size) % items.length] = value;
            size++;
        }

        /** Returns the storage to the budget; safe to call repeatedly. */
        void free() {
            // items being null marks a freed queue, which makes repeated calls no-ops.
            if (items != null) {
                budget.release(4L * items.length);
                items = null;
                size = 0;
                head = 0;
            }
        }

        int poll() {
            // No empty check; callers test isEmpty first.
            int value = items[head];
            head = (head + 1) % items.length;
            size--;
            return value;
        }
    }
}
