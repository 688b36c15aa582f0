package org.almelin.dicom.codec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.almelin.core.api.media.data.TagW;
import org.dcm4che3.data.Tag;

/**
 * Stand-in for the viewer host's DICOM tag keys: one {@link TagW} per DICOM tag, whose value on a
 * node or an image is the tag's string ({@code String[]} when it has several values).
 */
public final class TagD extends TagW {
  /** Identifies a patient: its ID and name, as two patients may share an ID. */
  private static final TagW PatientPseudoUID = new TagW("PatientPseudoUID"); // NON-NLS

  private static final Map<Integer, TagD> TAGS = new ConcurrentHashMap<>();

  /** The model levels whose identifying tag {@link #getUID} gives. */
  public enum Level {
    PATIENT,
    STUDY,
    SERIES,
    INSTANCE
  }

  private final int id;

  private TagD(int id) {
    super("(%04X,%04X)".formatted(id >>> 16, id & 0xFFFF)); // NON-NLS
    this.id = id;
  }

  /** The DICOM tag number. */
  public int getId() {
    return id;
  }

  public static TagW get(int dicomTag) {
    return TAGS.computeIfAbsent(dicomTag, TagD::new);
  }

  public static TagW getUID(Level level) {
    return switch (level) {
      case PATIENT -> PatientPseudoUID;
      case STUDY -> get(Tag.StudyInstanceUID);
      case SERIES -> get(Tag.SeriesInstanceUID);
      case INSTANCE -> get(Tag.SOPInstanceUID);
    };
  }

  /** The image's value of the tag when it is of that type, else {@code null}. */
  public static <T> T getTagValue(DicomImageElement image, int dicomTag, Class<T> type) {
    Object value = image.getTagValue(get(dicomTag));
    return type.isInstance(value) ? type.cast(value) : null;
  }
}
