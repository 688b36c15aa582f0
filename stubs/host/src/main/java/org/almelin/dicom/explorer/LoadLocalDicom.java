package org.almelin.dicom.explorer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.almelin.core.api.explorer.model.TreeModelNode;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.api.media.data.MediaSeriesGroupNode;
import org.almelin.core.api.media.data.TagW;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.codec.DicomMediaIO;
import org.almelin.dicom.codec.DicomSeries;
import org.almelin.dicom.codec.TagD;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the viewer host's loading of local files: reads the DICOM files among the files
 * and folders into the model's patients, studies and series; unreadable files are skipped.
 */
public class LoadLocalDicom implements Runnable {
  private static final Logger LOGGER = LoggerFactory.getLogger(LoadLocalDicom.class);

  private final File[] files;
  private final DicomModel model;
  private final PluginOpeningStrategy openingStrategy;

  /**
   * @param files the files and folders to load
   * @param flag kept for the host's API: folders are always read with their sub-folders
   * @param model where the series go
   * @param openingStrategy what opens in a viewer
   */
  public LoadLocalDicom(
      File[] files, boolean flag, DicomModel model, PluginOpeningStrategy openingStrategy) {
    this.files = files.clone();
    this.model = model;
    this.openingStrategy = openingStrategy;
  }

  @Override
  public void run() {
    List<DicomSeries> added = new ArrayList<>();
    int count = load(files, added);
    LOGGER.info("Loaded {} DICOM files", count); // NON-NLS
    model.fireModelChanged();
    added.forEach(series -> openingStrategy.openSeries(series, model));
  }

  private int load(File[] entries, List<DicomSeries> added) {
    int count = 0;
    File[] sorted = entries.clone();
    Arrays.sort(sorted);
    for (File file : sorted) {
      if (file.isDirectory()) {
        File[] children = file.listFiles();
        if (children != null) {
          count += load(children, added);
        }
      } else if (file.isFile()) {
        count += add(new DicomMediaIO(file.toPath()), added) ? 1 : 0;
      }
    }
    return count;
  }

  private boolean add(DicomMediaIO reader, List<DicomSeries> added) {
    DicomImageElement[] elements = reader.isReadableDicom() ? reader.getMediaElement() : null;
    if (elements == null) {
      return false;
    }
    Attributes dataset = reader.getDicomObject();
    String patientKey =
        dataset.getString(Tag.PatientID, "") + "|" + dataset.getString(Tag.PatientName, "");
    synchronized (model) {
      MediaSeriesGroup patient =
          node(MediaSeriesGroupNode.rootNode, DicomModel.patient, patientKey, reader);
      MediaSeriesGroup study =
          node(patient, DicomModel.study, dataset.getString(Tag.StudyInstanceUID), reader);
      DicomSeries series =
          (DicomSeries)
              node(study, DicomModel.series, dataset.getString(Tag.SeriesInstanceUID), reader);
      if (series.size() == 0) {
        added.add(series);
      }
      String sopUid = dataset.getString(Tag.SOPInstanceUID);
      TagW sopTag = TagD.getUID(TagD.Level.INSTANCE);
      for (DicomImageElement image : series.getMedias(null, null)) {
        if (sopUid.equals(image.getTagValue(sopTag))) {
          return false;
        }
      }
      for (DicomImageElement element : elements) {
        series.addMedia(element);
      }
    }
    return true;
  }

  /** The child of that key, added with the reader's tags when missing. */
  private MediaSeriesGroup node(
      MediaSeriesGroup parent, TreeModelNode level, String key, DicomMediaIO reader) {
    for (MediaSeriesGroup child : model.getChildren(parent)) {
      if (key.equals(child.getTagValue(level.tagElement()))) {
        return child;
      }
    }
    MediaSeriesGroup child =
        level == DicomModel.series
            ? new DicomSeries(key, null, level.tagView())
            : new MediaSeriesGroupNode(level.tagElement(), key, level.tagView());
    reader.writeMetaData(child);
    if (child instanceof DicomSeries) {
      child.setTag(TagW.ExplorerModel, model);
    }
    model.addHierarchyNode(parent, child);
    return child;
  }
}
