package org.almelin.dicom.codec;

import java.io.IOException;
import java.nio.file.Path;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the viewer host's DICOM file reader: parses one file into one image element.
 */
public class DicomMediaIO implements DcmMediaReader {
  private static final Logger LOGGER = LoggerFactory.getLogger(DicomMediaIO.class);

  /** What a {@link DicomSeries} answers as its mime type. */
  public static final String SERIES_MIMETYPE = "dicom/series"; // NON-NLS

  /** The tags a series takes from its files. */
  private static final int[] SERIES_TAGS = {
    Tag.PatientID, Tag.PatientName, Tag.PatientBirthDate, Tag.PatientSex,
    Tag.StudyInstanceUID, Tag.StudyDate, Tag.StudyTime, Tag.StudyDescription, Tag.StudyID,
    Tag.AccessionNumber, Tag.SeriesInstanceUID, Tag.SeriesNumber, Tag.SeriesDescription,
    Tag.Modality
  };

  private final Attributes dataset;
  private DicomImageElement[] elements;

  public DicomMediaIO(Path file) {
    Attributes read = null;
    try (DicomInputStream in = new DicomInputStream(file.toFile())) {
      read = in.readDataset();
    } catch (IOException | RuntimeException e) {
      LOGGER.debug("Not a readable DICOM file: {}", file, e); // NON-NLS
    }
    this.dataset = read;
  }

  /** Whether the file parsed and identifies its study, series and instance. */
  public boolean isReadableDicom() {
    return dataset != null
        && dataset.getString(Tag.StudyInstanceUID) != null
        && dataset.getString(Tag.SeriesInstanceUID) != null
        && dataset.getString(Tag.SOPInstanceUID) != null;
  }

  @Override
  public Attributes getDicomObject() {
    return dataset;
  }

  /** The file's single image, or {@code null} when the file is not readable. */
  public synchronized DicomImageElement[] getMediaElement() {
    if (elements == null && isReadableDicom()) {
      elements = new DicomImageElement[] {new DicomImageElement(this)};
    }
    return elements;
  }

  /** Copies the file's patient, study and series tags onto the node. */
  public void writeMetaData(MediaSeriesGroup node) {
    if (dataset == null) {
      return;
    }
    for (int tag : SERIES_TAGS) {
      Object value = DicomImageElement.valueOf(dataset, tag);
      if (value != null) {
        node.setTag(TagD.get(tag), value);
      }
    }
  }
}
