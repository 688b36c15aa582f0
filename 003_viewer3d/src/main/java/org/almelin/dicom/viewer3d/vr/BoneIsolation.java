package org.almelin.dicom.viewer3d.vr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Isolates the bone of a volume on the grid lattice. Each slice is classified (bone, metal,
 * growable tissue, air reached from the border); bone pieces are then labelled: pieces in contact
 * with air are external and dropped, large pieces seed the bone, small ones join it when they lie
 * close enough, and implants touching the grown bone are painted in.
 */
public final class BoneIsolation {

    /**
     * Values above this are metal.
     */
    public static final double METAL_HU = 2500;
    /**
     * Radius of the rim taken around metal.
     */
    public static final int METAL_HALO_VOXELS = 2;
    /**
     * Values below this are air.
     */
    public static final double AIR_HU = -400;

    /**
     * How far air reached from the border is widened into tissue.
     */
    public static final double AIR_REACH_MM = 1.0;
    /**
     * Air contacts a piece needs at least to be external.
     */
    public static final int MIN_AIR_CONTACTS = 50;
    /**
     * Share of a piece's voxels that must touch air for it to be external.
     */
    public static final double AIR_CONTACT_SHARE = 0.005;
    /**
     * Growable tissue starts this far below the bone level.
     */
    public static final double GROW_BELOW_HU = 150;

    /**
     * How far soft tissue grows around the bone in total.
     */
    public static final double GROW_MM = 15;
    /**
     * How far soft tissue grows inside the guarded area.
     */
    public static final double GROW_GUARDED_MM = 5;
    /**
     * Distance guarded around metal.
     */
    public static final double METAL_GUARD_MM = 45;
    /**
     * Distance guarded around external pieces.
     */
    public static final double EXTERNAL_GUARD_MM = 10;

    /**
     * Final dilation of the region.
     */
    public static final int MARGIN_VOXELS = 2;

    /**
     * Smallest piece that seeds the bone.
     */
    public static final double SEED_MM3 = 1_000;
    /**
     * Pieces smaller than this are dropped as noise.
     */
    public static final double NOISE_MM3 = 5;
    /**
     * Distance within which a candidate piece joins the bone.
     */
    public static final double JOIN_MM = 4;
    /**
     * Rounds of joining candidates to the bone.
     */
    public static final int MAX_LINKS = 4;
    /**
     * Largest box searched for a join.
     */
    private static final long MAX_REACH_VOXELS = 1L << 22;

    // Flood cell states, single bytes per slice.
    private static final byte BLOCKED = 0;
    private static final byte OPEN = 1;
    private static final byte REACHED = 2;
    /**
     * Cells grown in the current widening round, made REACHED at its end.
     */
    private static final byte WIDENED = 3;

    /**
     * @param region         the isolated bone, sized as the grid
     * @param voxels         number of voxels of {@code region}
     * @param bonePieces     pieces seeding the bone
     * @param joinedPieces   candidate pieces joined to the bone
     * @param droppedPieces  pieces left outside
     * @param externalPieces pieces in contact with air
     * @param implants       metal pieces touching the bone
     * @param millis         computation time
     * @param peakBytes      peak of tracked working memory
     */
    public record Result(VoxelBits region, long voxels, int bonePieces, int joinedPieces,
                         int droppedPieces, int externalPieces, int implants, long millis, long peakBytes) {

    }

    /**
     * x, y and z keep the start voxel, so the piece can be flooded again after moves.
     */
    private record Piece(long voxels, long airVoxels, boolean touchesRegion, VoxelFlood.Box box, int x, int y,
                         int z) {

        boolean isExternal() {
            // Needs at least 50 air-touching voxels, or 0.5 % of the piece, whichever is more. A
            // 20,000-voxel piece needs 100; any piece under 10,000 voxels needs 50.
            return airVoxels >= Math.max(MIN_AIR_CONTACTS, AIR_CONTACT_SHARE * voxels);
        }
    }

    private static final int[][] NEIGHBOURS = { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 },
        { 0, 0, -1 } };
    /**
     * Finite, so sentinel arithmetic in the distance transform never makes NaN.
     */
    private static final double FAR = 1E30;

    private BoneIsolation() {
    }

    /**
     * Isolates the bone of the grid, sampling the volume directly.
     */
    public static Optional<Result> find(VolumeSpace space, VoxelSampler sampler, Vector3d gridVoxelMm, double boneHu,
        BooleanSupplier cancelled, WorkingMemory budget) {
        // Sampler memory beyond what stays resident, never negative.
        long samplerBytes = Math.max(0L, sampler.workingBytes() - sampler.residentBytes());
        return find(space, BoneExtent.slicesOf(sampler, space.texture()), samplerBytes, gridVoxelMm, boneHu, cancelled,
            budget);
    }

    /**
     * Isolates the bone of the grid (defined in the space), reading the slices handed out.
     *
     * @param samplerBytes memory the slice source needs on top of the working memory; it is
     *                     reserved on the budget too
     */
    public static Optional<Result> find(VolumeSpace space, BoneExtent.SliceSource slices, long samplerBytes,
        Vector3d gridVoxelMm, double boneHu, BooleanSupplier cancelled, WorkingMemory budget) {
        long start = System.nanoTime();
        // Zero or negative spacing would divide by zero or give negative steps in the schedules
        // below.
        if (gridVoxelMm.x <= 0 || gridVoxelMm.y <= 0 || gridVoxelMm.z <= 0) {
            throw new IllegalArgumentException("Voxel size " + gridVoxelMm);
        }
        double voxelMm3 = gridVoxelMm.x * gridVoxelMm.y * gridVoxelMm.z;
        int[] reachSteps = reachSteps(gridVoxelMm);
        // Air widening in in-plane steps, at least one. At 0.4 mm, 1.0 / 0.4 = 2.5 rounds to 3.
        int airSteps = Math.max(1, (int) Math.round(AIR_REACH_MM / Math.min(gridVoxelMm.x, gridVoxelMm.y)));

        Vector3i g = space.grid();
        int sx = g.x;
        int sy = g.y;
        int sz = g.z;
        int sliceVoxels = sx * sy;

        // Reserved before the seven volumes below are allocated; workingBytes counts them.
        budget.reserve(workingBytes(space) + samplerBytes);

        VoxelBits dense = new VoxelBits(sx, sy, sz); // bone up to the metal level
        VoxelBits metal = new VoxelBits(sx, sy, sz); // above the metal level
        VoxelBits air = new VoxelBits(sx, sy, sz); // air reached from the slice border
        VoxelBits region = new VoxelBits(sx, sy, sz); // the mask
        VoxelBits soft = new VoxelBits(sx, sy, sz); // growable tissue over the whole volume
        VoxelBits rim = new VoxelBits(sx, sy, sz); // dense voxels next to metal
        VoxelBits guard = new VoxelBits(sx, sy, sz); // area around external pieces and metal

        double growHu = boneHu - GROW_BELOW_HU;

        GrowthSchedule guardedSchedule = growSchedule(gridVoxelMm, GROW_GUARDED_MM);
        GrowthSchedule freeSchedule = growSchedule(gridVoxelMm, EXTERNAL_GUARD_MM);

        byte[] cell = new byte[sliceVoxels];
        VoxelFlood.IntQueue queue = new VoxelFlood.IntQueue(4096, budget);
        try {
            GridSlices grid = new GridSlices(space, slices);
            for (int z = 0; z < sz; z++) {
                if (cancelled.getAsBoolean()) {
                    return Optional.empty();
                }

                float[] values = grid.slice(z);
                // classify only sets bits, so the slice words must start empty. Fresh volumes
                // guarantee this.
                classify(values, boneHu, growHu, dense.sliceWords(z), metal.sliceWords(z), soft.sliceWords(z), cell);
                floodFromBorder(cell, sx, sy, queue);
                widenAir(cell, values, boneHu, sx, sy, airSteps);
                mark(cell, REACHED, air.sliceWords(z));
            }
            boolean anyRim = metal.count() > 0;
            if (anyRim) {
                // region is still empty and serves as scratch; takeMetalRim leaves it empty.
                takeMetalRim(dense, metal, rim, region);
                // Rim pieces without air contact go back to the dense bone.
                for (int z = 0; z < sz; z++) {
                    long[] r = rim.sliceWords(z);
                    for (int w = 0; w < r.length; w++) {
                        while (r[w] != 0L) {
                            if (cancelled.getAsBoolean()) {
                                return Optional.empty();
                            }
                            int i = (w << 6) + Long.numberOfTrailingZeros(r[w]);
                            int x = i % sx;
                            int y = i / sx;
                            // Moves the rim piece into region, which is empty here, counting its
                            // air contacts. Each flood clears the piece from rim, which empties
                            // these words bit by bit and ends the loop.
                            Piece part = flood(rim, region, air, null, x, y, z, queue);
                            if (part.airVoxels() == 0) {
                                // A piece without air contact is moved again, from region back to
                                // dense, so region keeps only the rim pieces that touch air.
                                flood(region, dense, null, null, x, y, z, queue);
                            }
                        }
                    }
                }
                // the rim pieces touching air are set aside, the emptied rim becomes the region
                VoxelBits aside = region;
                // After the loop rim is empty. Swapping makes region an empty volume again and
                // keeps the air-touching rim pieces in rim.
                region = rim;
                rim = aside;
                anyRim = rim.count() > 0;
            }

            /*
             * Dense pieces: external or tiny ones are dropped, large ones seed the bone, the rest
             * are candidates for joining.
             */
            int bonePieces = 0;
            int externalPieces = 0;
            int droppedPieces = 0;
            VoxelFlood.Box bones = null;
            List<Piece> kept = new ArrayList<>();
            List<Piece> candidates = new ArrayList<>();
            for (int z = 0; z < sz; z++) {
                long[] d = dense.sliceWords(z);
                for (int w = 0; w < d.length; w++) {
                    while (d[w] != 0L) {
                        if (cancelled.getAsBoolean()) {
                            return Optional.empty();
                        }
                        int i = (w << 6) + Long.numberOfTrailingZeros(d[w]);
                        int x = i % sx;
                        int y = i / sx;
                        // Moves every dense piece into region, so dense is empty after this loop
                        // and is reused below for metal.
                        Piece p = flood(dense, region, air, null, x, y, z, queue);
                        double mm3 = p.voxels() * voxelMm3;
                        if (p.isExternal() || mm3 < NOISE_MM3) {
                            // removed from the region; external pieces are kept in the guard
                            flood(region, p.isExternal() ? guard : null, air, null, x, y, z, queue);
                            if (p.isExternal()) {
                                externalPieces++;
                            } else {
                                droppedPieces++;
                            }
                        } else if (mm3 >= SEED_MM3) {
                            bones = bones == null ? p.box() : union(bones, p.box());
                            kept.add(p);
                            bonePieces++;
                        } else {
                            candidates.add(p);
                        }
                    }
                }
            }
            // With no piece of seed size, the largest candidate seeds the bone. With no candidate
            // either, there is no bone to isolate.
            if (bonePieces == 0) {
                Piece largest = null;
                for (Piece p : candidates) {
                    if (largest == null || p.voxels() > largest.voxels()) {
                        largest = p;
                    }
                }
                if (largest == null) {
                    return Optional.empty();
                }
                candidates.remove(largest);
                bones = largest.box();
                kept.add(largest);
                bonePieces = 1;
            }

            // Metal pieces, moved into the emptied dense bits.
            List<Piece> metals = new ArrayList<>();
            for (int z = 0; z < sz; z++) {
                long[] m = metal.sliceWords(z);
                for (int w = 0; w < m.length; w++) {
                    while (m[w] != 0L) {
                        int i = (w << 6) + Long.numberOfTrailingZeros(m[w]);
                        // Air contacts are counted here, while air still holds the reached air,
                        // because the implant test later uses them.
                        metals.add(flood(metal, dense, air, null, i % sx, i / sx, z, queue));
                    }
                }
            }
            // dense was emptied by the piece loop and now holds the metal pieces.
            VoxelBits metalBits = dense;

            // Candidates are moved out of the region into the emptied metal bits.
            VoxelBits cand = metal;
            for (Piece p : candidates) {
                flood(region, cand, null, null, p.x(), p.y(), p.z(), queue);
            }

            // Air is no longer read after the metal pieces, so its volume becomes the join
            // scratch.
            VoxelBits scratch = air;
            scratch.fill(false);
            Join join = join(region, cand, scratch, candidates, kept, gridVoxelMm, reachSteps, bones, queue, cancelled);
            if (join == null) {
                return Optional.empty();
            }
            // Candidates still pending were never joined. They stay in cand and are dropped when
            // cand is cleared as bone.
            droppedPieces += candidates.size();
            bones = join.box();

            VoxelBits bone = cand;
            bone.fill(false);

            // Rim voxels close to the bone go back into the region.
            if (anyRim) {
                // bone is empty here and restoreRim leaves it empty, so it can serve as the copy
                // volume.
                restoreRim(region, rim, bone, scratch, bones);
            }

            // Soft tissue outside the guarded area may grow further.
            VoxelBits freeSoft = rim;
            freeSoft.fill(false);
            guardedArea(guard, metalBits, freeSoft, gridVoxelMm, cancelled);
            if (cancelled.getAsBoolean()) {
                return Optional.empty();
            }
            for (int z = 0; z < sz; z++) {
                long[] f = freeSoft.sliceWords(z);
                long[] s = soft.sliceWords(z);
                long[] gz = guard.sliceWords(z);
                for (int w = 0; w < f.length; w++) {
                    // Soft tissue outside the guarded area, grown into after the guarded pass.
                    f[w] = s[w] & ~gz[w];
                }
            }

            GrowBuffers buffers = new GrowBuffers(region);
            int[] guardedReach = guardedSchedule.reach();
            int[] freeReach = freeSchedule.reach();
            // The reach box must cover both growth passes, so the steps per axis add up.
            int[] growReach = { guardedReach[0] + freeReach[0], guardedReach[1] + freeReach[1],
                guardedReach[2] + freeReach[2] };

            long keptVoxels = 0;
            for (Piece p : kept) {
                if (cancelled.getAsBoolean()) {
                    return Optional.empty();
                }
                // Each kept piece is grown separately in scratch and ORed into bone. Order does
                // not matter, since growth reads soft and freeSoft and never bone.
                bones = union(bones, growAndFillPiece(region, scratch, soft, freeSoft, bone, p, guardedSchedule,
                    freeSchedule, growReach, buffers, cell, queue));
                keptVoxels += p.voxels();
            }

            // the grown pieces make up the result
            region = bone;
            long filled = region.count();
            // Growth and hole filling only add voxels to each disjoint kept piece, so bone must
            // hold at least their voxels.
            if (filled < keptVoxels) {
                throw new IllegalStateException("Bone isolation lost bone: " + filled + " voxels for " + keptVoxels
                    + " kept");
            }

            // Implants: metal pieces touching the grown region, unless external.
            int implants = 0;
            VoxelFlood.Box box = bones;
            for (Piece p : metals) {
                // Moves the metal piece into scratch and tests contact with the grown region. q
                // has no air count, so p's earlier count decides whether it is external.
                Piece q = flood(metalBits, scratch, null, region, p.x(), p.y(), p.z(), queue);
                boolean keep = q.touchesRegion() && !p.isExternal();
                // The flood sets bits only inside the piece's box, so clearing these slices
                // empties scratch again.
                for (int k = p.box().z0(); k <= p.box().z1(); k++) {
                    long[] s = scratch.sliceWords(k);
                    if (keep) {
                        or(region.sliceWords(k), s);
                    }
                    Arrays.fill(s, 0L);
                }
                if (keep) {
                    implants++;
                    box = union(box, p.box());
                }
            }

            if (cancelled.getAsBoolean()) {
                return Optional.empty();
            }

            // The margin only needs slices of the bone and implant box, plus one.
            dilate(region, scratch, MARGIN_VOXELS, box.grow(1, region));
            return Optional.of(new Result(region, region.count(), bonePieces, join.joined(), droppedPieces,
                externalPieces, implants, (System.nanoTime() - start) / 1_000_000L, budget.peak()));
        } finally {
            queue.free();
        }
    }

    /**
     * Moves the dense voxels within the metal halo from {@code dense} into {@code rim}.
     */
    static void takeMetalRim(VoxelBits dense, VoxelBits metal, VoxelBits rim, VoxelBits scratch) {
        // Copy metal, widen it by the halo over the whole volume, then keep only dense voxels.
        // Metal and dense never overlap, so the AND also drops the metal itself.
        int sz = metal.sizeZ();
        for (int z = 0; z < sz; z++) {
            long[] m = metal.sliceWords(z);
            System.arraycopy(m, 0, rim.sliceWords(z), 0, m.length);
        }
        dilate(rim, scratch, METAL_HALO_VOXELS,
            new VoxelFlood.Box(0, metal.sizeX() - 1, 0, metal.sizeY() - 1, 0, sz - 1));
        for (int z = 0; z < sz; z++) {
            long[] r = rim.sliceWords(z);
            long[] d = dense.sliceWords(z);
            for (int w = 0; w < r.length; w++) {
                r[w] &= d[w];
                d[w] &= ~r[w];
            }
        }
    }

    /**
     * Adds the rim voxels within the halo of the region back to it; {@code copy} is left empty.
     */
    static void restoreRim(VoxelBits region, VoxelBits rim, VoxelBits copy, VoxelBits scratch, VoxelFlood.Box bones) {
        // Only the z-extent of bones plus the halo is widened, so rim voxels outside it stay out
        // of the region. rim itself is left unchanged.
        int sz = region.sizeZ();
        for (int z = 0; z < sz; z++) {
            long[] g = region.sliceWords(z);
            System.arraycopy(g, 0, copy.sliceWords(z), 0, g.length);
        }
        dilate(copy, scratch, METAL_HALO_VOXELS, bones);
        for (int z = 0; z < sz; z++) {
            long[] c = copy.sliceWords(z);
            long[] r = rim.sliceWords(z);
            long[] g = region.sliceWords(z);
            for (int w = 0; w < c.length; w++) {
                g[w] |= c[w] & r[w];
            }
            Arrays.fill(c, 0L);
        }
    }

    /**
     * Working memory of the isolation: seven bit volumes, the cell slice and slice-sized word
     * buffers.
     */
    public static long workingBytes(VolumeSpace space) {
        Vector3i g = space.grid();
        long sliceVoxels = (long) g.x * g.y;
        long sliceWords = (sliceVoxels + 63L) >>> 6;
        // 56 bytes per word: seven volumes of 8-byte words. Then one cell byte per voxel and nine
        // slice-sized word arrays. A 512x512x300 grid needs 68,812,800 + 262,144 + 294,912 =
        // 69,369,856 bytes.
        return 56L * sliceWords * g.z + sliceVoxels + 72L * sliceWords;
    }

    private record Join(int joined, VoxelFlood.Box box) {
    }

    /**
     * Joins candidates lying near the bone, round by round, each round checking only candidates
     * near the boxes joined in the round before. Returns {@code null} when cancelled.
     */
    private static Join join(VoxelBits region, VoxelBits cand, VoxelBits scratch, List<Piece> pending,
        List<Piece> kept, Vector3d voxelMm, int[] steps, VoxelFlood.Box box, VoxelFlood.IntQueue queue,
        BooleanSupplier cancelled) {
        int joined = 0;
        // The first round looks near the seed box; later rounds only near the boxes joined in the
        // round before. A chain longer than MAX_LINKS stays out.
        List<VoxelFlood.Box> fresh = List.of(box);
        for (int link = 0; link < MAX_LINKS && !fresh.isEmpty() && !pending.isEmpty(); link++) {
            List<Piece> near = new ArrayList<>();
            for (Iterator<Piece> it = pending.iterator(); it.hasNext(); ) {
                Piece p = it.next();
                VoxelFlood.Box reach = grow(p.box(), steps, cand);
                // Cancellation is polled only for pieces that reach the test; skipped ones cost a
                // box check.
                if (!meetsAny(reach, fresh)) {
                    continue;
                }
                if (cancelled.getAsBoolean()) {
                    return null;
                }
                // Within a round every test sees the region as it was at its start; the pieces
                // joined in this round are moved in below.
                if (nearRegion(p, cand, region, scratch, voxelMm, reach, queue)) {
                    it.remove();
                    near.add(p);
                }
            }
            List<VoxelFlood.Box> next = new ArrayList<>();
            for (Piece p : near) {
                // Joined pieces move from cand into region, so later rounds measure from them.
                flood(cand, region, null, null, p.x(), p.y(), p.z(), queue);
                kept.add(p);
                joined++;
                box = union(box, p.box());
                next.add(p.box());
            }
            fresh = next;
        }
        return new Join(joined, box);
    }

    /**
     * Whether a piece lies within {@link #JOIN_MM} of the region, by a Euclidean distance transform
     * of the piece over its reach box.
     */
    private static boolean nearRegion(Piece p, VoxelBits cand, VoxelBits region, VoxelBits mark, Vector3d voxelMm,
        VoxelFlood.Box reach, VoxelFlood.IntQueue queue) {
        int bx = reach.x1() - reach.x0() + 1;
        int by = reach.y1() - reach.y0() + 1;
        int bz = reach.z1() - reach.z0() + 1;
        long n = (long) bx * by * bz;
        // Boxes over 4,194,304 voxels count as not near. This also caps d at 32 MiB.
        if (n > MAX_REACH_VOXELS) {
            return false;
        }

        // The piece is copied into scratch and not read straight from cand, so other candidates in
        // the box do not count as sources.
        markPiece(cand, mark, p, queue);

        double[] d = new double[(int) n];
        int i = 0;
        for (int z = 0; z < bz; z++) {
            for (int y = 0; y < by; y++) {
                for (int x = 0; x < bx; x++, i++) {
                    d[i] = mark.get(reach.x0() + x, reach.y0() + y, reach.z0() + z) ? 0 : FAR;
                }
            }
        }
        // Clears whole words of each row, so bits just outside the box in those words go too. mark
        // must hold nothing else there. Leaves scratch empty for the next piece.
        clearBox(mark, reach);

        // After these three passes every cell in the 3x3x3 cube around a piece voxel is 0, so the
        // transform measures from the piece widened by one voxel.
        for (int z = 0; z < bz; z++) {
            for (int y = 0; y < by; y++) {
                // d holds x fastest, then y, then z: index (z * by + y) * bx + x.
                nearestOfThree(d, (z * by + y) * bx, 1, bx);
            }
        }
        for (int z = 0; z < bz; z++) {
            for (int x = 0; x < bx; x++) {
                nearestOfThree(d, z * by * bx + x, bx, by);
            }
        }
        for (int y = 0; y < by; y++) {
            for (int x = 0; x < bx; x++) {
                nearestOfThree(d, y * bx + x, bx * by, bz);
            }
        }

        // Row buffers sized for the longest axis serve all three passes.
        int longest = Math.max(bx, Math.max(by, bz));
        double[] f = new double[longest];
        double[] out = new double[longest];
        int[] v = new int[longest];
        // One cut more than rows, since cut[k + 1] is written up to k = len - 1.
        double[] cut = new double[longest + 1];
        for (int z = 0; z < bz; z++) {
            for (int y = 0; y < by; y++) {
                distanceAlong(d, (z * by + y) * bx, 1, bx, voxelMm.x, f, out, v, cut);
            }
        }
        for (int z = 0; z < bz; z++) {
            for (int x = 0; x < bx; x++) {
                distanceAlong(d, z * by * bx + x, bx, by, voxelMm.y, f, out, v, cut);
            }
        }
        for (int y = 0; y < by; y++) {
            for (int x = 0; x < bx; x++) {
                distanceAlong(d, y * bx + x, bx * by, bz, voxelMm.z, f, out, v, cut);
            }
        }

        // squared join distance, just below so that exact distances stay outside
        double r2 = JOIN_MM * JOIN_MM - 1e-9;
        i = 0;
        for (int z = 0; z < bz; z++) {
            for (int y = 0; y < by; y++) {
                for (int x = 0; x < bx; x++, i++) {
                    // Distances are squared mm. Only region voxels count, so the piece's own
                    // voxels never match.
                    if (d[i] < r2 && region.get(reach.x0() + x, reach.y0() + y, reach.z0() + z)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Minimum of each value and its two neighbours along a row.
     */
    private static void nearestOfThree(double[] d, int start, int stride, int len) {
        double before = FAR;
        for (int q = 0; q < len; q++) {
            int i = start + q * stride;
            double here = d[i];
            double after = q + 1 < len ? d[i + stride] : FAR;
            d[i] = Math.min(here, Math.min(before, after));
            before = here;
        }
    }

    /**
     * One pass of the squared Euclidean distance transform along a row (lower envelope of
     * parabolas), in place.
     */
    static void distanceAlong(double[] d, int start, int stride, int len, double step, double[] f, double[] out,
        int[] v, double[] cut) {
        for (int q = 0; q < len; q++) {
            f[q] = d[start + q * stride];
        }
        int k = 0;
        v[0] = 0;
        cut[0] = Double.NEGATIVE_INFINITY;
        cut[1] = Double.POSITIVE_INFINITY;
        for (int q = 1; q < len; q++) {
            double s = intersection(f, v[k], q, step);
            // A new parabola hides earlier ones whose left cut it passes; pop them before pushing,
            // so v and cut keep the lower envelope in order of position.
            while (s <= cut[k]) {
                k--;
                s = intersection(f, v[k], q, step);
            }
            k++;
            v[k] = q;
            cut[k] = s;
            cut[k + 1] = Double.POSITIVE_INFINITY;
        }
        k = 0;
        for (int q = 0; q < len; q++) {
            double pq = q * step;
            while (cut[k + 1] < pq) {
                k++;
            }
            double dq = (q - v[k]) * step;
            // Clamping at FAR keeps unreached cells at the same sentinel through all three passes,
            // instead of adding squared offsets on top of it.
            out[q] = Math.min(FAR, dq * dq + f[v[k]]);
        }
        for (int q = 0; q < len; q++) {
            d[start + q * stride] = out[q];
        }
    }

    private static double intersection(double[] f, int a, int b, double step) {
        double pa = a * step;
        double pb = b * step;
        // Position in mm where the parabolas rooted at a and b meet. FAR is finite, so two
        // unreached cells give a finite cut and never infinity minus infinity.
        return ((f[b] + pb * pb) - (f[a] + pa * pa)) / (2 * (pb - pa));
    }

    /**
     * Copies one piece into {@code mark}, leaving the source bits in place.
     */
    private static void markPiece(VoxelBits from, VoxelBits mark, Piece p, VoxelFlood.IntQueue queue) {
        int sx = from.sizeX();
        int sy = from.sizeY();
        int sz = from.sizeZ();
        mark.set(p.x(), p.y(), p.z());
        queue.add(p.x() + sx * (p.y() + sy * p.z()));
        while (!queue.isEmpty()) {
            int i = queue.poll();
            int x = i % sx;
            int y = (i / sx) % sy;
            int z = (i / sx) / sy;
            for (int[] nb : NEIGHBOURS) {
                int nx = x + nb[0];
                int ny = y + nb[1];
                int nz = z + nb[2];
                if (nx < 0 || ny < 0 || nz < 0 || nx >= sx || ny >= sy || nz >= sz) {
                    continue;
                }
                if (from.get(nx, ny, nz) && mark.testAndSet(nx, ny, nz)) {
                    queue.add(nx + sx * (ny + sy * nz));
                }
            }
        }
    }

    /**
     * Moves a kept piece out of the region, grows it into soft tissue, fills its holes and adds it
     * to {@code bone}. Returns the box it grew in.
     */
    private static VoxelFlood.Box growAndFillPiece(VoxelBits region, VoxelBits scratch, VoxelBits soft,
        VoxelBits freeSoft, VoxelBits bone, Piece p, GrowthSchedule guardedSchedule,
        GrowthSchedule freeSchedule, int[] growReach, GrowBuffers buffers, byte[] cell, VoxelFlood.IntQueue queue) {
        Piece moved = flood(region, scratch, null, null, p.x(), p.y(), p.z(), queue);
        VoxelFlood.Box reach = grow(moved.box(), growReach, region);
        // Grows up to GROW_GUARDED_MM into all soft tissue, then up to EXTERNAL_GUARD_MM more into
        // soft tissue outside the guarded area.
        growInto(scratch, soft, reach.z0(), reach.z1(), guardedSchedule, buffers);
        growInto(scratch, freeSoft, reach.z0(), reach.z1(), freeSchedule, buffers);
        // One voxel past the reach leaves an empty border, so surrounding space is reachable from
        // the box edge and is not filled as a hole.
        VoxelFlood.Box box = reach.grow(1, region);
        fillHoles(scratch, box, cell, queue);
        for (int z = box.z0(); z <= box.z1(); z++) {
            long[] s = scratch.sliceWords(z);
            or(bone.sliceWords(z), s);
            Arrays.fill(s, 0L);
        }
        return reach;
    }

    /**
     * Scratch space of {@link #growInto}, reused for every grown piece.
     */
    static final class GrowBuffers {

        /**
         * Number of word arrays held.
         */
        static final int ARRAYS = 6;

        final long[] notFirstColumn;
        final long[] notLastColumn;
        final long[] shifted;
        final long[] acc;
        final long[] before;
        final long[] below;

        GrowBuffers(VoxelBits grid) {
            int sx = grid.sizeX();
            int sliceBits = grid.sliceBits();
            int words = grid.sliceWords(0).length;
            notFirstColumn = new long[words];
            notLastColumn = new long[words];
            for (int i = 0; i < sliceBits; i++) {
                int x = i % sx;
                if (x != 0) {
                    // Java masks the shift to the low 6 bits, so 1L << i sets bit i % 64 of word i
                    // >>> 6. Bits past the slice end never get set, so the masks also trim them.
                    notFirstColumn[i >>> 6] |= 1L << i;
                }
                if (x != sx - 1) {
                    notLastColumn[i >>> 6] |= 1L << i;
                }
            }
            shifted = new long[words];
            acc = new long[words];
            before = new long[words];
            below = new long[words];
        }
    }

    /**
     * Grows the piece into {@code tissue} between slices {@code z0} and {@code z1}, one voxel per
     * scheduled round along the axes of that round.
     *
     * @param tissue mask of the tissue the piece may grow into (read-only)
     */
    static void growInto(VoxelBits piece, VoxelBits tissue, int z0, int z1, GrowthSchedule schedule,
        GrowBuffers b) {
        int sx = piece.sizeX();
        int words = b.shifted.length;
        // Rounds skipping an axis still count, so every axis advances in step with the mm covered.
        for (int r = 0; r < schedule.x().length; r++) {
            boolean alongX = schedule.x()[r];
            boolean alongY = schedule.y()[r];
            boolean across = schedule.z()[r];
            if (!alongX && !alongY && !across) {
                continue;
            }
            long[] below = b.below;
            long[] before = b.before;
            Arrays.fill(below, 0L);
            boolean grew = false;
            for (int z = z0; z <= z1; z++) {
                long[] cur = piece.sliceWords(z);
                System.arraycopy(cur, 0, before, 0, words);
                long[] acc = b.acc;
                Arrays.fill(acc, 0L);
                if (alongX) {
                    // column masks keep bits from wrapping into the neighbouring row
                    shiftInto(acc, before, +1);
                    // A +1 shift carries x = sx - 1 into x = 0 of the next row; the mask drops
                    // those bits. The mask below does the same for the -1 shift.
                    and(acc, b.notFirstColumn);
                    shiftInto(b.shifted, before, -1);
                    and(b.shifted, b.notLastColumn);
                    or(acc, b.shifted);
                }
                if (alongY) {
                    shiftInto(b.shifted, before, sx);
                    or(acc, b.shifted);
                    shiftInto(b.shifted, before, -sx);
                    or(acc, b.shifted);
                }
                if (across) {
                    or(acc, below);
                    if (z < z1) {
                        // The next slice has not been grown in this round and below holds the
                        // previous slice as it was, so a round grows one voxel and never cascades
                        // through slices.
                        or(acc, piece.sliceWords(z + 1));
                    }
                }
                long[] band = tissue.sliceWords(z);
                for (int w = 0; w < words; w++) {
                    // Only voxels in tissue are taken. Growth stays between z0 and z1, because
                    // slices outside are neither read nor written.
                    long added = acc[w] & band[w] & ~before[w];
                    if (added != 0) {
                        cur[w] |= added;
                        grew = true;
                    }
                }
                long[] t = below;
                below = before;
                before = t;
            }
            // Only a round using all three axes proves no later round can grow; a round missing an
            // axis may grow nothing while later ones could.
            if (!grew && alongX && alongY && across) {
                // nothing grew along all axes: later rounds cannot grow either
                return;
            }
        }
    }

    /**
     * Growth rounds per axis.
     *
     * @param x {@code true} at round {@code r}: grow along X
     * @param y {@code true} at round {@code r}: grow along Y
     * @param z {@code true} at round {@code r}: grow across slices
     */
    record GrowthSchedule(boolean[] x, boolean[] y, boolean[] z) {

        /**
         * Steps per axis (X, Y, Z).
         */
        int[] reach() {
            return new int[] { count(x), count(y), count(z) };
        }

        private static int count(boolean[] flags) {
            int n = 0;
            for (boolean flag : flags) {
                if (flag) {
                    n++;
                }
            }
            return n;
        }
    }

    /**
     * Schedules growth over {@code mm}: one round per in-plane step, and a step along an axis
     * whenever its voxel fits within both the distance and the rounds so far.
     */
    static GrowthSchedule growSchedule(Vector3d voxelMm, double mm) {
        double pace = Math.min(voxelMm.x, voxelMm.y);
        // The epsilon stops an exact multiple from adding a round: 5 mm at 0.5 mm gives 10 rounds,
        // not 11.
        int rounds = Math.max(1, (int) Math.ceil(mm / pace - 1e-9));
        return new GrowthSchedule(axisRounds(rounds, pace, voxelMm.x, mm), axisRounds(rounds, pace, voxelMm.y, mm),
            axisRounds(rounds, pace, voxelMm.z, mm));
    }

    private static boolean[] axisRounds(int rounds, double pace, double axisMm, double mm) {
        boolean[] schedule = new boolean[rounds];
        int steps = 0;
        for (int r = 0; r < rounds; r++) {
            double next = (steps + 1) * axisMm;
            // An axis steps only when its next step stays within mm and within the distance the
            // finer in-plane spacing covers so far. At 0.5 x 0.5 x 1.0 mm over 5 mm there are 10
            // rounds: X and Y step in every round, Z in rounds 1, 3, 5, 7 and 9. Growth stays
            // close to equal in mm.
            if (next <= mm + 1e-9 && next <= (r + 1) * pace + 1e-9) {
                schedule[r] = true;
                steps++;
            }
        }
        return schedule;
    }

    /**
     * Voxels per axis covering the join distance.
     */
    static int[] reachSteps(Vector3d voxelMm) {
        // One more than the whole voxels strictly inside JOIN_MM: 4 / 0.5 gives 8, and 4 / 0.7
        // gives 6.
        return new int[] {
            1 + (int) Math.floor(JOIN_MM / voxelMm.x - 1e-9), 1 + (int) Math.floor(JOIN_MM / voxelMm.y - 1e-9),
            1 + (int) Math.floor(JOIN_MM / voxelMm.z - 1e-9) };
    }

    private static VoxelFlood.Box grow(VoxelFlood.Box b, int[] steps, VoxelBits v) {
        return new VoxelFlood.Box(Math.max(0, b.x0() - steps[0]), Math.min(v.sizeX() - 1, b.x1() + steps[0]),
            Math.max(0, b.y0() - steps[1]), Math.min(v.sizeY() - 1, b.y1() + steps[1]), Math.max(0, b.z0() - steps[2]),
            Math.min(v.sizeZ() - 1, b.z1() + steps[2]));
    }

    private static boolean meetsAny(VoxelFlood.Box a, List<VoxelFlood.Box> boxes) {
        for (VoxelFlood.Box b : boxes) {
            if (a.x0() <= b.x1() && b.x0() <= a.x1() && a.y0() <= b.y1() && b.y0() <= a.y1() && a.z0() <= b.z1()
                && b.z0() <= a.z1()) {
                return true;
            }
        }
        return false;
    }

    private static void clearBox(VoxelBits v, VoxelFlood.Box box) {
        int sx = v.sizeX();
        for (int z = box.z0(); z <= box.z1(); z++) {
            long[] words = v.sliceWords(z);
            for (int y = box.y0(); y <= box.y1(); y++) {
                int row = y * sx;
                Arrays.fill(words, (row + box.x0()) >>> 6, ((row + box.x1()) >>> 6) + 1, 0L);
            }
        }
    }

    /**
     * Sorts a slice into bone, metal and growable tissue; air cells are marked OPEN for the border
     * flood, everything else BLOCKED.
     */
    private static void classify(float[] v, double boneHu, double growHu, long[] dense, long[] metal, long[] soft,
        byte[] cell) {
        for (int i = 0; i < cell.length; i++) {
            float value = v[i];
            // NaN fails every comparison: it is neither bone nor soft and is BLOCKED.
            if (value >= boneHu) {
                if (value <= METAL_HU) {
                    dense[i >>> 6] |= 1L << i;
                } else {
                    metal[i >>> 6] |= 1L << i;
                }
                cell[i] = BLOCKED;
            } else {
                if (value >= growHu) {
                    soft[i >>> 6] |= 1L << i;
                }
                // Soft tissue spans growHu up to boneHu; bone and metal are never soft.
                cell[i] = value < AIR_HU ? OPEN : BLOCKED;
            }
        }
    }

    private static void mark(byte[] cell, byte state, long[] words) {
        for (int i = 0; i < cell.length; i++) {
            if (cell[i] == state) {
                words[i >>> 6] |= 1L << i;
            }
        }
    }

    /**
     * Walks the open cells reachable from the edge of the slice, from OPEN to REACHED, whole runs
     * at a time.
     */
    static void floodFromBorder(byte[] cell, int w, int h, VoxelFlood.IntQueue queue) {
        for (int x = 0; x < w; x++) {
            seed(cell, x, queue);
            seed(cell, (h - 1) * w + x, queue);
        }
        for (int y = 1; y < h - 1; y++) {
            seed(cell, y * w, queue);
            seed(cell, y * w + w - 1, queue);
        }
        while (!queue.isEmpty()) {
            int i = queue.poll();
            // A cell may be queued several times; only the first visit, while still OPEN, fills
            // its run.
            if (cell[i] != OPEN) {
                continue;
            }
            int y = i / w;
            int row = y * w;
            int x0 = i - row;
            int x1 = x0;
            while (x0 > 0 && cell[row + x0 - 1] == OPEN) {
                x0--;
            }
            while (x1 < w - 1 && cell[row + x1 + 1] == OPEN) {
                x1++;
            }
            Arrays.fill(cell, row + x0, row + x1 + 1, REACHED);
            if (y > 0) {
                // Queues one cell per open run in the next row within this span. Runs that extend
                // past the span are widened when polled.
                seedRow(cell, row - w, x0, x1, queue);
            }
            if (y < h - 1) {
                seedRow(cell, row + w, x0, x1, queue);
            }
        }
    }

    /**
     * Widens the reached air by at most {@code steps} rounds into neighbouring cells below the
     * bone level.
     */
    static void widenAir(byte[] cell, float[] values, double boneHu, int w, int h, int steps) {
        for (int s = 0; s < steps; s++) {
            boolean grew = false;
            for (int i = 0; i < cell.length; i++) {
                if (cell[i] == REACHED || values[i] >= boneHu) {
                    continue;
                }
                int x = i % w;
                int y = i / w;
                if ((x > 0 && cell[i - 1] == REACHED) || (x < w - 1 && cell[i + 1] == REACHED)
                    || (y > 0 && cell[i - w] == REACHED) || (y < h - 1 && cell[i + w] == REACHED)) {
                    // WIDENED keeps cells grown in this round from feeding growth in the same
                    // round, so each round adds one cell. Cells at or above the bone level are
                    // never widened, so air never overlaps bone or metal.
                    cell[i] = WIDENED;
                    grew = true;
                }
            }
            if (!grew) {
                return;
            }
            for (int i = 0; i < cell.length; i++) {
                if (cell[i] == WIDENED) {
                    cell[i] = REACHED;
                }
            }
        }
    }

    private static void seed(byte[] cell, int i, VoxelFlood.IntQueue queue) {
        if (cell[i] == OPEN) {
            queue.add(i);
        }
    }

    private static void seedRow(byte[] cell, int row, int x0, int x1, VoxelFlood.IntQueue queue) {
        boolean inSpan = false;
        for (int x = x0; x <= x1; x++) {
            boolean open = cell[row + x] == OPEN;
            if (open && !inSpan) {
                queue.add(row + x);
            }
            inSpan = open;
        }
    }

    /**
     * Moves the 6-connected piece at the start voxel from {@code from} into {@code into} (when
     * given), counting its voxels, its voxels next to {@code air} and whether it touches
     * {@code region}.
     */
    private static Piece flood(VoxelBits from, VoxelBits into, VoxelBits air, VoxelBits region, int x0, int y0, int z0,
        VoxelFlood.IntQueue queue) {
        int sx = from.sizeX();
        int sy = from.sizeY();
        int sz = from.sizeZ();
        from.clear(x0, y0, z0);
        if (into != null) {
            into.set(x0, y0, z0);
        }
        // Packs x + sx * (y + sy * z) into an int, so the grid must hold at most Integer.MAX_VALUE
        // voxels.
        queue.add(x0 + sx * (y0 + sy * z0));
        long voxels = 0;
        long airVoxels = 0;
        boolean touches = false;
        int[] min = { x0, y0, z0 };
        int[] max = { x0, y0, z0 };
        while (!queue.isEmpty()) {
            int i = queue.poll();
            int x = i % sx;
            int y = (i / sx) % sy;
            int z = (i / sx) / sy;
            voxels++;
            min[0] = Math.min(min[0], x);
            min[1] = Math.min(min[1], y);
            min[2] = Math.min(min[2], z);
            max[0] = Math.max(max[0], x);
            max[1] = Math.max(max[1], y);
            max[2] = Math.max(max[2], z);
            // Checks the voxel and, below, its neighbours, so a piece next to the region touches
            // it without overlapping.
            if (region != null && !touches && region.get(x, y, z)) {
                touches = true;
            }
            boolean nearAir = false;
            for (int[] n : NEIGHBOURS) {
                int nx = x + n[0];
                int ny = y + n[1];
                int nz = z + n[2];
                if (nx < 0 || ny < 0 || nz < 0 || nx >= sx || ny >= sy || nz >= sz) {
                    continue;
                }
                if (air != null && air.get(nx, ny, nz)) {
                    nearAir = true;
                } else if (from.testAndClear(nx, ny, nz)) {
                    if (into != null) {
                        into.set(nx, ny, nz);
                    }
                    queue.add(nx + sx * (ny + sy * nz));
                }
                if (region != null && !touches && region.get(nx, ny, nz)) {
                    touches = true;
                }
            }
            // Counts piece voxels with at least one air neighbour, not air contacts. A voxel
            // beside three air cells adds 1.
            if (nearAir) {
                airVoxels++;
            }
        }
        return new Piece(voxels, airVoxels, touches, new VoxelFlood.Box(min[0], max[0], min[1], max[1], min[2], max[2]),
            x0, y0, z0);
    }

    private static VoxelFlood.Box union(VoxelFlood.Box a, VoxelFlood.Box b) {
        return new VoxelFlood.Box(Math.min(a.x0(), b.x0()), Math.max(a.x1(), b.x1()), Math.min(a.y0(), b.y0()),
            Math.max(a.y1(), b.y1()), Math.min(a.z0(), b.z0()), Math.max(a.z1(), b.z1()));
    }

    /**
     * Fills, slice by slice within the box, the empty cells of the mask not reachable from the
     * box edge.
     */
    static void fillHoles(VoxelBits mask, VoxelFlood.Box box, byte[] cell, VoxelFlood.IntQueue queue) {
        int bw = box.x1() - box.x0() + 1;
        int bh = box.y1() - box.y0() + 1;
        for (int z = box.z0(); z <= box.z1(); z++) {
            // Empty slices have no holes to fill.
            if (mask.countSlice(z) == 0) {
                continue;
            }

            int i = 0;
            for (int y = 0; y < bh; y++) {
                for (int x = 0; x < bw; x++, i++) {
                    cell[i] = mask.get(box.x0() + x, box.y0() + y, z) ? BLOCKED : OPEN;
                }
            }
            // Cells still OPEN after the border flood are enclosed by the mask and get filled.
            floodFromBorder(cell, bw, bh, queue);

            i = 0;
            for (int y = 0; y < bh; y++) {
                for (int x = 0; x < bw; x++, i++) {
                    if (cell[i] == OPEN) {
                        mask.set(box.x0() + x, box.y0() + y, z);
                    }
                }
            }
        }
    }

    /**
     * The guarded area: the external pieces widened by {@link #EXTERNAL_GUARD_MM}, plus the metal
     * widened by {@link #METAL_GUARD_MM}.
     */
    static void guardedArea(VoxelBits guard, VoxelBits metal, VoxelBits scratch, Vector3d voxelMm, BooleanSupplier cancelled) {
        // Box dilation in voxel steps per axis; the guard grows as a box, not a ball.
        dilateBox(guard, radiusSteps(EXTERNAL_GUARD_MM, voxelMm));
        if (metal.count() == 0 || cancelled.getAsBoolean()) {
            return;
        }

        for (int z = 0; z < metal.sizeZ(); z++) {
            long[] m = metal.sliceWords(z);
            System.arraycopy(m, 0, scratch.sliceWords(z), 0, m.length);
        }
        dilateBox(scratch, radiusSteps(METAL_GUARD_MM, voxelMm));
        for (int z = 0; z < guard.sizeZ(); z++) {
            long[] s = scratch.sliceWords(z);
            or(guard.sliceWords(z), s);
            Arrays.fill(s, 0L);
        }
    }

    /**
     * Voxels per axis within {@code mm}; the epsilon absorbs rounding of exact multiples.
     */
    static int[] radiusSteps(double mm, Vector3d voxelMm) {
        // At 0.5 mm, 10 mm gives 20 steps; at 0.7 mm it gives 14.
        return new int[] { (int) Math.floor(mm / voxelMm.x + 1e-9),
            (int) Math.floor(mm / voxelMm.y + 1e-9),
            (int) Math.floor(mm / voxelMm.z + 1e-9) };
    }

    /**
     * Dilates the whole mask by a box of the given steps per axis.
     */
    static void dilateBox(VoxelBits mask, int[] steps) {
        if (mask.count() == 0) {
            return;
        }
        int sx = mask.sizeX();
        int sz = mask.sizeZ();
        int sliceBits = mask.sliceBits();
        int words = mask.sliceWords(0).length;
        long[] notFirstColumn = new long[words];
        long[] notLastColumn = new long[words];
        for (int i = 0; i < sliceBits; i++) {
            int x = i % sx;
            if (x != 0) {
                notFirstColumn[i >>> 6] |= 1L << i;
            }
            if (x != sx - 1) {
                notLastColumn[i >>> 6] |= 1L << i;
            }
        }
        long[] shifted = new long[words];
        long[] before = new long[words];
        // X and Y within each slice
        for (int z = 0; z < sz; z++) {
            long[] s = mask.sliceWords(z);
            for (int k = 0; k < steps[0]; k++) {
                System.arraycopy(s, 0, before, 0, words);
                shiftInto(shifted, before, +1);
                and(shifted, notFirstColumn);
                or(s, shifted);
                shiftInto(shifted, before, -1);
                and(shifted, notLastColumn);
                or(s, shifted);
            }
            for (int k = 0; k < steps[1]; k++) {
                System.arraycopy(s, 0, before, 0, words);
                shiftInto(shifted, before, sx);
                or(s, shifted);
                shiftInto(shifted, before, -sx);
                or(s, shifted);
            }
        }
        // Z across slices, keeping the previous slice as it was before this step
        long[] below = new long[words];
        // below holds the previous slice as it was before this step, and the next slice is not yet
        // dilated, so each step adds one slice in each direction.
        for (int k = 0; k < steps[2]; k++) {
            Arrays.fill(below, 0L);
            for (int z = 0; z < sz; z++) {
                long[] s = mask.sliceWords(z);
                System.arraycopy(s, 0, before, 0, words);
                or(s, below);
                if (z < sz - 1) {
                    or(s, mask.sliceWords(z + 1));
                }
                long[] t = below;
                below = before;
                before = t;
            }
        }
        // clear the bits past the end of the slice in the last word
        int tail = sliceBits & 63;
        if (tail != 0) {
            for (int z = 0; z < sz; z++) {
                mask.sliceWords(z)[words - 1] &= (1L << tail) - 1;
            }
        }
    }

    /**
     * Dilates the mask by 6-connectedness, {@code radius} times, within the box widened by the
     * radius; {@code scratch} is left empty there.
     */
    static void dilate(VoxelBits mask, VoxelBits scratch, int radius, VoxelFlood.Box box) {
        int sx = mask.sizeX();
        int sliceBits = mask.sliceBits();
        int words = mask.sliceWords(0).length;
        long[] notFirstColumn = new long[words];
        long[] notLastColumn = new long[words];
        for (int i = 0; i < sliceBits; i++) {
            int x = i % sx;
            if (x != 0) {
                notFirstColumn[i >>> 6] |= 1L << i;
            }
            if (x != sx - 1) {
                notLastColumn[i >>> 6] |= 1L << i;
            }
        }
        long[] shifted = new long[words];
        // Only the z-range is limited; every slice in it is dilated across its full width and
        // height.
        VoxelFlood.Box range = box.grow(radius, mask);
        VoxelBits src = mask;
        VoxelBits dst = scratch;
        for (int step = 0; step < radius; step++) {
            for (int z = range.z0(); z <= range.z1(); z++) {
                long[] out = dst.sliceWords(z);
                long[] in = src.sliceWords(z);
                System.arraycopy(in, 0, out, 0, words);
                if (z > 0) {
                    // Slices just outside the range are read from src. When src is scratch,
                    // scratch must be empty there.
                    or(out, src.sliceWords(z - 1));
                }
                if (z < mask.sizeZ() - 1) {
                    or(out, src.sliceWords(z + 1));
                }
                shiftInto(shifted, in, +1);
                and(shifted, notFirstColumn);
                or(out, shifted);
                shiftInto(shifted, in, -1);
                and(shifted, notLastColumn);
                or(out, shifted);
                shiftInto(shifted, in, sx);
                or(out, shifted);
                shiftInto(shifted, in, -sx);
                or(out, shifted);
                int tail = sliceBits & 63;
                if (tail != 0) {
                    out[words - 1] &= (1L << tail) - 1;
                }
            }
            VoxelBits t = src;
            src = dst;
            dst = t;
        }
        // After an odd number of steps the result sits in scratch and is copied back.
        if (src != mask) {
            for (int z = range.z0(); z <= range.z1(); z++) {
                System.arraycopy(src.sliceWords(z), 0, mask.sliceWords(z), 0, words);
            }
        }
        for (int z = range.z0(); z <= range.z1(); z++) {
            Arrays.fill(scratch.sliceWords(z), 0L);
        }
    }

    /**
     * Writes {@code src} shifted by {@code shift} bits (positive: towards higher indices) into
     * {@code dst}; bits shifted out are lost.
     */
    static void shiftInto(long[] dst, long[] src, int shift) {
        int n = src.length;
        if (shift >= 0) {
            int q = shift >>> 6;
            int r = shift & 63;
            for (int w = n - 1; w >= 0; w--) {
                int s = w - q;
                long v = 0;
                if (s >= 0) {
                    v = src[s] << r;
                    // Without the r != 0 test, a shift by 64 would be taken as 0 and OR the whole
                    // neighbouring word in.
                    if (r != 0 && s > 0) {
                        v |= src[s - 1] >>> (64 - r);
                    }
                }
                dst[w] = v;
            }
        } else {
            int q = (-shift) >>> 6;
            int r = (-shift) & 63;
            for (int w = 0; w < n; w++) {
                int s = w + q;
                long v = 0;
                if (s < n) {
                    v = src[s] >>> r;
                    if (r != 0 && s + 1 < n) {
                        v |= src[s + 1] << (64 - r);
                    }
                }
                dst[w] = v;
            }
        }
    }

    private static void or(long[] dst, long[] src) {
        for (int w = 0; w < dst.length; w++) {
            dst[w] |= src[w];
        }
    }

    private static void and(long[] dst, long[] mask) {
        for (int w = 0; w < dst.length; w++) {
            dst[w] &= mask[w];
        }
    }

    /**
     * Slices of the grid: read straight off the texture when both coincide, otherwise sampled at
     * the texture voxels of the grid voxels.
     */
    private static final class GridSlices {

        private final VolumeSpace space;
        private final BoneExtent.SliceSource slices;
        private final int[] textureX;
        private final int[] textureY;
        private final float[] out;

        GridSlices(VolumeSpace space, BoneExtent.SliceSource slices) {
            this.space = space;
            this.slices = slices;
            Vector3i g = space.grid();
            // When the grid matches the texture, slices are passed through as handed out.
            if (g.equals(space.texture())) {
                this.textureX = null;
                this.textureY = null;
                this.out = null;
            } else {
                this.textureX = new int[g.x];
                this.textureY = new int[g.y];
                for (int x = 0; x < g.x; x++) {
                    // Grid x maps to one texture column and grid y to one row, so the lookup is
                    // built once for every slice.
                    textureX[x] = textureVoxelOfGrid(x, 0, 0).x;
                }
                for (int y = 0; y < g.y; y++) {
                    textureY[y] = textureVoxelOfGrid(0, y, 0).y;
                }
                out = new float[g.x * g.y];
            }
        }

        private Vector3i textureVoxelOfGrid(int x, int y, int z) {
            return space.textureVoxelOf(space.texCoordOfGrid(x, y, z, new Vector3d()), new Vector3i());
        }

        float[] slice(int z) {
            // The returned array is overwritten by the next call when resampling.
            float[] t = slices.slice(textureVoxelOfGrid(0, 0, z).z);
            if (out == null) {
                return t;
            }
            int tx = space.texture().x;
            int i = 0;
            for (int y = 0; y < textureY.length; y++) {
                int row = textureY[y] * tx;
                for (int x = 0; x < textureX.length; x++) {
                    out[i++] = t[row + textureX[x]];
                }
            }
            return out;
        }
    }
}
