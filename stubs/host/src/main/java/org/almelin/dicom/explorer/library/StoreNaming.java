package org.almelin.dicom.explorer.library;

/** Stand-in for the viewer host's naming of the study library's folders and files. */
public final class StoreNaming {

  private StoreNaming() {}

  /** The study's key: its UID in a form safe in a file name, the same for the same UID. */
  public static String studyKey(String studyInstanceUid) {
    return safe(studyInstanceUid);
  }

  /**
   * {@code text} with every character other than letters, digits, dots, hyphens and spaces made a
   * hyphen, so it never holds the {@code _} that separates the parts of a folder name.
   */
  static String safe(String text) {
    return text.strip().replaceAll("[^\\p{L}\\p{N}. -]", "-"); // NON-NLS
  }
}
