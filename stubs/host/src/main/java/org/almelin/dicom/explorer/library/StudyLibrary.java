package org.almelin.dicom.explorer.library;

import java.nio.file.Path;
import org.almelin.core.api.gui.util.AppProperties;

/** Stand-in for the viewer host's local study library: hands out a store for a root folder. */
public final class StudyLibrary {
  private static final StudyLibrary INSTANCE = new StudyLibrary();

  private StudyLibrary() {}

  public static StudyLibrary getInstance() {
    return INSTANCE;
  }

  /** The library's folder in the data folder. */
  public static Path defaultRoot() {
    return AppProperties.dataFolder().resolve("library"); // NON-NLS
  }

  /** The store that writes below {@code root}, the patient's name first in the study folders' names when asked. */
  public StudyStore useRoot(Path root, boolean includeNameInFileNames) {
    return new StudyStore(root, includeNameInFileNames);
  }
}
