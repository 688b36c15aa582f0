package org.almelin.core.api.gui.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for the viewer host's application properties: its name and its folders. */
public final class AppProperties {
  private static final Logger LOGGER = LoggerFactory.getLogger(AppProperties.class);

  public static final String ALMELIN_NAME = "Almelin"; // NON-NLS

  /** The system property that moves the data folder. */
  public static final String DATA_FOLDER_PROPERTY = "almelin.data"; // NON-NLS

  private AppProperties() {}

  /** Where settings and data live: the system property {@code almelin.data}, or ~/.almelin. */
  public static Path dataFolder() {
    String folder = System.getProperty(DATA_FOLDER_PROPERTY);
    return folder != null && !folder.isBlank()
        ? Path.of(folder)
        : Path.of(System.getProperty("user.home"), ".almelin"); // NON-NLS
  }

  /**
   * The folder {@code parts} below the data folder's {@code tmp}, created; below java.io.tmpdir
   * when that one cannot be created.
   */
  public static Path buildAccessibleTempDirectory(String... parts) {
    Path dir = Path.of(dataFolder().resolve("tmp").toString(), parts); // NON-NLS
    try {
      return Files.createDirectories(dir);
    } catch (IOException e) {
      LOGGER.warn("Cannot create {}", dir, e); // NON-NLS
      Path fallback = Path.of(System.getProperty("java.io.tmpdir"), parts);
      try {
        return Files.createDirectories(fallback);
      } catch (IOException ex) {
        LOGGER.error("Cannot create {}", fallback, ex); // NON-NLS
        return fallback;
      }
    }
  }
}
