package org.almelin.dicom.viewer3d.vr;

import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.joml.Vector3i;
import org.joml.Vector4d;

/**
 * CPU ray marching that returns the point where a ray's accumulated opacity first reaches
 * {@link #HIT_OPACITY}, honouring the crop box and the cut-away test.
 *
 * <p>With a segmentation loaded, the {@link SegMode} decides what is sampled: segment opacity is
 * composited along the ray in the modes where segments are drawn as a surface, and the anatomy is
 * skipped or masked as the mode says.</p>
 *
 * <p>Sampling reads the host voxel buffer through {@link VoxelSampler}.</p>
 */
public final class VolumePicker {

  /** Accumulated opacity at which a ray counts as hitting. */
  public static final double HIT_OPACITY = 0.5;

  /**
   * depth is the ray parameter t at the hit, in units of the ray direction's length.
   */
  public record Hit(Vector3d texCoord, Vector3i grid, Vector3d volume, double depth) {
  }

  private final VolumeSpace space;
  private final VoxelSampler sampler;
  private final TransferFunction transfer;
  private final Predicate<Vector3d> cutAway;
  private final SegMode segMode;
  private final SegmentField segments;

  /** How the pick treats segmentations. */
  public enum SegMode {
    /** No segmentation: the anatomy alone, first opaque sample. */
    NONE,
    /** Segments drawn over the anatomy. */
    OVERLAY,
    /** Segments only; no anatomy. */
    SEG_ONLY,
    /** Anatomy outside the segments is masked. */
    MASK_INCLUDE,
    /** Anatomy inside the segments is masked. */
    MASK_EXCLUDE;

    /** Whether the anatomy is sampled at all. */
    public boolean rendersAnatomy() {
      return this != SEG_ONLY;
    }

    /** Whether the anatomy is masked at a sample inside or outside a segment. */
    public boolean masksAnatomy(boolean insideSegment) {
      // True only for MASK_INCLUDE outside a segment and for MASK_EXCLUDE inside one.
      return this == MASK_INCLUDE ? !insideSegment : (this == MASK_EXCLUDE && insideSegment);
    }

    /** Whether segment samples are composited along the ray as a surface. */
    public boolean segmentIsSurface() {
      return this == OVERLAY || this == SEG_ONLY;
    }
  }

  /** Anatomy-only pick, without segments. */
  public VolumePicker(VolumeSpace space, VoxelSampler sampler, TransferFunction transfer,
      Predicate<Vector3d> cutAway) {
    this(space, sampler, transfer, cutAway, SegMode.NONE, SegmentField.NONE);
  }

  public VolumePicker(VolumeSpace space, VoxelSampler sampler, TransferFunction transfer,
      Predicate<Vector3d> cutAway, SegMode segMode, SegmentField segments) {
    this.space = space;
    this.sampler = sampler;
    this.transfer = transfer;
    this.cutAway = cutAway;
    this.segMode = segMode;
    this.segments = segments;
  }

  /** The cancellation test, checked at every ray sample. */
  private BooleanSupplier cancelled = () -> false;

  /** Sets the cancellation test; a running pickRay answers empty as soon as it trips. */
  public VolumePicker withCancel(BooleanSupplier cancelled) {
    this.cancelled = cancelled;
    return this;
  }

  /**
   * The pointer's NDC position turned back into a world ray through the inverse view and
   * projection matrices, then the ray march.
   */
  public Optional<Hit> pick(Matrix4d viewInverse, Matrix4d projectionInverse, double ndcX, double ndcY,
      Vector3d cropMin, Vector3d cropMax) {
    // w = 1 transforms a point; w = 0 below transforms a direction, ignoring translation.
    Vector4d originH = viewInverse.transform(new Vector4d(0, 0, 0, 1));
    Vector3d origin = new Vector3d(originH.x, originH.y, originH.z); // camera position (world)
    Vector4d targetH = projectionInverse.transform(new Vector4d(ndcX, ndcY, 0, 1));
    Vector4d dir = viewInverse.transform(new Vector4d(targetH.x, targetH.y, targetH.z, 0));
    Vector3d direction = new Vector3d(dir.x, dir.y, dir.z).normalize();
    return pickRay(origin, direction, cropMin, cropMax);
  }

  /**
   * The ray march proper: accumulates emission–absorption opacity along the ray inside the crop box
   * and answers the sample where it reaches {@link #HIT_OPACITY}.
   */
  public Optional<Hit> pickRay(Vector3d origin, Vector3d direction, Vector3d cropMin, Vector3d cropMax) {
    Vector3d boxMin = space.worldOfTexCoord(cropMin, new Vector3d());
    Vector3d boxMax = space.worldOfTexCoord(cropMax, new Vector3d());
    double[] range = intersect(origin, direction, boxMin, boxMax);
    if (range == null) {
      return Optional.empty();
    }
    // A negative entry means the origin is inside the box, so the march starts at the origin. tmax
    // < tmin then means the box lies wholly behind it.
    double tmin = Math.max(range[0], 0);
    double tmax = range[1];
    if (tmax < tmin) {
      return Optional.empty();
    }
    Vector3d voxel = space.textureVoxelWorldSize(new Vector3d());
    // For example, voxels of 0.5 × 0.5 × 1.0 give a step of 0.25.
    double step = 0.5 * Math.min(voxel.x, Math.min(voxel.y, voxel.z)); // half the smallest voxel edge
    Vector3d texel = space.texelSize();
    // Texture units per world unit along the ray, used to weight segment opacity per step.
    double texPerWorld = Math.sqrt(sq(direction.x / (2 * texel.x)) + sq(direction.y / (2 * texel.y))
        + sq(direction.z / (2 * texel.z)));
    boolean composited = segMode.segmentIsSurface();
    Vector3d world = new Vector3d();
    Vector3d tex = new Vector3d();
    Vector3d texVoxel = new Vector3d();
    double accumulated = 0;
    Hit anatomyHit = null;
    double segAccumulated = 0;
    Hit segmentHit = null;
    // The first segment sample along the ray, regardless of opacity; the fallback answer.
    Hit segmentEntry = null;
    double previous = tmin;
    // The first sample sits half a step past the entry.
    for (double t = tmin + step * 0.5; t <= tmax; t += step) {
      if (cancelled.getAsBoolean()) {
        return Optional.empty();
      }
      world.set(direction).mul(t).add(origin);
      space.texCoordOfWorld(world, tex);
      // A skipped sample still advances previous, so the next opacity correction uses one step's
      // length, not the whole skipped gap.
      if (outsideUnitCube(tex) || cutAway.test(tex)) {
        previous = t;
        continue;
      }
      // Segment opacity first.
      double segAlpha = segMode == SegMode.NONE ? 0 : segments.opacity(tex);
      boolean inSegment = segAlpha > 0;
      if (composited && inSegment) {
        // Recorded even at tiny opacity; used as the fallback answer.
        if (segmentEntry == null) {
          segmentEntry = hitAt(tex, t);
        }
        // Segment accumulation stops once the segment surface is found.
        if (segmentHit == null) {
          double segA = segAlpha >= 1 ? 1
              : 1 - Math.pow(1 - segAlpha, (t - previous) * texPerWorld / 0.1);
          segAccumulated += (1 - segAccumulated) * segA;
          if (segAccumulated >= HIT_OPACITY) {
            segmentHit = hitAt(tex, t);
          }
        }
      }
      double alpha = 0;
      // The anatomy is sampled only until it is hit, and not where the segment mode masks it.
      if (anatomyHit == null && segMode.rendersAnatomy() && !segMode.masksAnatomy(inSegment)) {
        space.textureVoxelOfTexCoord(tex, texVoxel);
        double value = sampler.interpolate(texVoxel.x, texVoxel.y, texVoxel.z);
        alpha = Double.isNaN(value) ? 0 : transfer.opacity(value);
      }
      if (alpha > 0) {
        // Opacity corrected for the step length, clamped below 1.
        double steps = (t - previous) / voxel.x;
        double corrected = 1.0 - Math.pow(1.0 - Math.min(alpha, 0.9999), steps);
        // Front-to-back compositing: two samples of 0.3 give 0.3 + 0.7 × 0.3 = 0.51, past
        // HIT_OPACITY.
        accumulated += (1 - accumulated) * corrected;
        if (accumulated >= HIT_OPACITY) {
          anatomyHit = hitAt(tex, t);
          if (!composited) {
            return Optional.of(anatomyHit); // without composited segments the first hit is final
          }
        }
      }
      previous = t;
      // Stop once every answer the mode needs is settled.
      if (composited && segmentHit != null && (anatomyHit != null || !segMode.rendersAnatomy())) {
        break;
      }
    }
    // In NONE and the mask modes, reaching here means opacity never reached HIT_OPACITY.
    if (!composited) {
      return Optional.empty();
    }
    // The segment surface wins when shown; otherwise the anatomy; otherwise the first segment
    // sample, when shown.
    boolean overlayShown = !segMode.rendersAnatomy() || accumulated > 0;
    return overlayShown && segmentHit != null ? Optional.of(segmentHit)
        : (anatomyHit != null ? Optional.of(anatomyHit)
            : Optional.ofNullable(overlayShown ? segmentEntry : null));
  }

  private Hit hitAt(Vector3d tex, double t) {
    Vector3i grid = space.gridOfTexCoord(tex, new Vector3i());
    Vector3d vol = space.volumeOfTexCoord(tex, new Vector3d());
    return new Hit(new Vector3d(tex), grid, vol, t);
  }

  private static double sq(double v) {
    return v * v;
  }

  private static boolean outsideUnitCube(Vector3d t) {
    // Bounds are inclusive: 0 and 1 count as inside.
    return t.x < 0 || t.x > 1 || t.y < 0 || t.y > 1 || t.z < 0 || t.z > 1;
  }

  /** Ray × axis-aligned-box slab test; null when the ray misses the box entirely. */
  static double[] intersect(Vector3d origin, Vector3d dir, Vector3d boxMin, Vector3d boxMax) {
    double tmin = Double.NEGATIVE_INFINITY;
    double tmax = Double.POSITIVE_INFINITY;
    for (int axis = 0; axis < 3; axis++) {
      double o = origin.get(axis);
      double d = dir.get(axis);
      double lo = boxMin.get(axis);
      double hi = boxMax.get(axis);
      // A near-zero component makes the ray parallel to this slab. It misses when the origin is
      // outside the slab, and otherwise the slab sets no limit.
      if (Math.abs(d) < 1e-12) {
        if (o < lo || o > hi) {
          return null;
        }
      } else {
        double t0 = (lo - o) / d;
        double t1 = (hi - o) / d;
        tmin = Math.max(tmin, Math.min(t0, t1));
        tmax = Math.min(tmax, Math.max(t0, t1));
      }
    }
    // The slabs do not overlap. The returned range can still lie wholly or partly behind the
    // origin; the caller checks.
    if (tmax < tmin) {
      return null;
    }
    return new double[] {tmin, tmax};
  }
}
