/*
 * Counts bytes reserved against a fixed limit: reserve throws BudgetException past the limit and
 * records the high-water mark, release lowers the count but never below zero, and synchronized
 * methods guard the shared counters.
 */
package org.almelin.dicom.viewer3d.vr;

public final class WorkingMemory {
    private final long limit; private long used; private long peak;

    public WorkingMemory(long limit) { this.limit = limit; }

    public static WorkingMemory ofFreeHeap() {
        // The limit can be negative when free heap is below HEADROOM_BYTES; then any positive
        // reservation throws.
        return new WorkingMemory(VoxelFlood.availableBytes() - VoxelFlood.HEADROOM_BYTES);
    }

    public synchronized void reserve(long bytes) {
        if (used + bytes > limit) throw new VoxelFlood.BudgetException(used + bytes, limit);
        used += bytes;
        peak = Math.max(peak, used);
    }

    public synchronized void release(long bytes) { used = Math.max(0, used - bytes); }

    public synchronized long used() { return used; }

    public synchronized long peak() { return peak; }

    public long limit() { return limit; }
}
