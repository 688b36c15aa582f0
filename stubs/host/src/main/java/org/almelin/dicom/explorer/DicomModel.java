package org.almelin.dicom.explorer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import org.almelin.core.api.explorer.model.DataExplorerModel;
import org.almelin.core.api.explorer.model.TreeModelNode;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.api.media.data.MediaSeriesGroupNode;
import org.almelin.core.api.media.data.TagView;
import org.almelin.dicom.codec.DicomSeries;
import org.almelin.dicom.codec.TagD;
import org.dcm4che3.data.Tag;

/**
 * Stand-in for the viewer host's DICOM explorer model: the loaded patients, their studies and
 * their series, below {@link MediaSeriesGroupNode#rootNode}.
 */
public class DicomModel implements DataExplorerModel {
  /** Runs the loading tasks one after another. */
  public static final Executor LOADING_EXECUTOR =
      Executors.newSingleThreadExecutor(
          Thread.ofPlatform().name("dicom-loading").daemon().factory()); // NON-NLS

  public static final TreeModelNode patient =
      new TreeModelNode(
          1, TagD.getUID(TagD.Level.PATIENT), new TagView(TagD.get(Tag.PatientName)));
  public static final TreeModelNode study =
      new TreeModelNode(
          2,
          TagD.getUID(TagD.Level.STUDY),
          new TagView(TagD.get(Tag.StudyDate), TagD.get(Tag.StudyDescription)));
  public static final TreeModelNode series =
      new TreeModelNode(
          3,
          TagD.getUID(TagD.Level.SERIES),
          new TagView(
              TagD.get(Tag.Modality),
              TagD.get(Tag.SeriesNumber),
              TagD.get(Tag.SeriesDescription)));

  private static final Set<String> HIDDEN_MODALITIES =
      Set.of("KO", "PR", "SR", "SEG", "REG", "RTSTRUCT", "RTPLAN", "RTRECORD"); // NON-NLS

  private final Map<MediaSeriesGroup, List<MediaSeriesGroup>> children = new HashMap<>();
  private final Map<MediaSeriesGroup, MediaSeriesGroup> parents = new HashMap<>();
  private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

  /** A copy of the node's children, in the order they were added. */
  public synchronized Collection<MediaSeriesGroup> getChildren(MediaSeriesGroup node) {
    return List.copyOf(children.getOrDefault(node, List.of()));
  }

  /**
   * The nearest ancestor of the node (or the node itself) at that level, or {@code null} when
   * there is none in this model.
   */
  public synchronized MediaSeriesGroup getParent(MediaSeriesGroup node, TreeModelNode level) {
    for (MediaSeriesGroup n = node; n != null; n = parents.get(n)) {
      if (n.getTagID() == level.tagElement()) {
        return parents.containsKey(n) ? n : null;
      }
    }
    return null;
  }

  /** The loaded study with that Study Instance UID, or {@code null}. */
  public synchronized MediaSeriesGroup getStudyNode(String studyUid) {
    for (MediaSeriesGroup p : children.getOrDefault(MediaSeriesGroupNode.rootNode, List.of())) {
      for (MediaSeriesGroup s : children.getOrDefault(p, List.of())) {
        if (studyUid != null && studyUid.equals(s.getTagValue(s.getTagID()))) {
          return s;
        }
      }
    }
    return null;
  }

  /** Adds a child below the parent; callers then call {@link #fireModelChanged()}. */
  public synchronized void addHierarchyNode(MediaSeriesGroup parent, MediaSeriesGroup child) {
    children.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
    parents.put(child, parent);
  }

  /** Drops the study with its series, and its patient when it has no study left. */
  public void removeStudy(MediaSeriesGroup studyNode) {
    synchronized (this) {
      MediaSeriesGroup patientNode = parents.get(studyNode);
      if (patientNode == null) {
        return;
      }
      remove(studyNode);
      if (children.getOrDefault(patientNode, List.of()).isEmpty()) {
        remove(patientNode);
      }
    }
    fireModelChanged();
  }

  private void remove(MediaSeriesGroup node) {
    for (MediaSeriesGroup child : children.getOrDefault(node, List.of())) {
      parents.remove(child);
      children.remove(child);
    }
    children.remove(node);
    children.getOrDefault(parents.remove(node), new ArrayList<>()).remove(node);
  }

  /** Whether the series holds no images to view (key objects, reports, segmentations...). */
  public static boolean isHiddenModality(DicomSeries series) {
    return series.getTagValue(TagD.get(Tag.Modality)) instanceof String modality
        && HIDDEN_MODALITIES.contains(modality);
  }

  /** The listener runs, on the calling thread, after each change of the model. */
  public void addModelListener(Runnable listener) {
    listeners.add(listener);
  }

  public void fireModelChanged() {
    listeners.forEach(Runnable::run);
  }
}
