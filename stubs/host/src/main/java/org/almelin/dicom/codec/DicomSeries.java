package org.almelin.dicom.codec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.MediaSeriesGroupNode;
import org.almelin.core.api.media.data.TagView;
import org.dcm4che3.data.Tag;

/**
 * Stand-in for the viewer host's DICOM series: a model node whose images are kept in instance
 * number order.
 */
public class DicomSeries extends MediaSeriesGroupNode implements MediaSeries<DicomImageElement> {
  private static final Comparator<DicomImageElement> INSTANCE_ORDER =
      Comparator.comparingInt(DicomSeries::instanceNumber);

  private final List<DicomImageElement> medias = new ArrayList<>();

  public DicomSeries(String seriesUID, List<DicomImageElement> medias, TagView tagView) {
    super(TagD.getUID(TagD.Level.SERIES), seriesUID, tagView);
    if (medias != null) {
      medias.forEach(this::addMedia);
    }
  }

  private static int instanceNumber(DicomImageElement image) {
    try {
      String number = TagD.getTagValue(image, Tag.InstanceNumber, String.class);
      return number == null ? Integer.MAX_VALUE : Integer.parseInt(number.trim());
    } catch (NumberFormatException e) {
      return Integer.MAX_VALUE;
    }
  }

  @Override
  public DicomImageElement getMedia(
      MEDIA_POSITION position,
      Predicate<? super DicomImageElement> filter,
      Comparator<? super DicomImageElement> sort) {
    List<DicomImageElement> list = select(filter, sort);
    if (list.isEmpty()) {
      return null;
    }
    return switch (position) {
      case FIRST -> list.getFirst();
      case MIDDLE -> list.get(list.size() / 2);
      case LAST -> list.getLast();
    };
  }

  @Override
  public Iterable<DicomImageElement> getMedias(
      Predicate<? super DicomImageElement> filter, Comparator<? super DicomImageElement> sort) {
    return select(filter, sort);
  }

  private synchronized List<DicomImageElement> select(
      Predicate<? super DicomImageElement> filter, Comparator<? super DicomImageElement> sort) {
    List<DicomImageElement> list = new ArrayList<>(medias);
    if (filter != null) {
      list.removeIf(filter.negate());
    }
    if (sort != null) {
      list.sort(sort);
    }
    return list;
  }

  @Override
  public synchronized int size() {
    return medias.size();
  }

  /** Adds the image after those whose instance number is not greater. */
  @Override
  public synchronized void addMedia(DicomImageElement media) {
    int number = instanceNumber(media);
    int index = medias.size();
    while (index > 0 && instanceNumber(medias.get(index - 1)) > number) {
      index--;
    }
    medias.add(index, media);
  }

  @Override
  public String getMimeType() {
    return DicomMediaIO.SERIES_MIMETYPE;
  }
}
