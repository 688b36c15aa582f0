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
  private static final String DATA_FOLDER_PROPERTY = "almelin.data"; // NON-NLS

  private AppProperties() {}

  /** Where settings and data live: the system property {@code almelin.data}, or ~/.almelin. */
  public static Path dataFolder() {
    String folder = System.getProperty(DATA_FOLDER_PROPERTY);
    return folder != null && !folder.isBlank()
        ? Path.of(folder)
        : Path.of(System.getProperty("user.home"), ".almelin"); // NON-NLS
  }

  /** The folder {@code parts} below the data folder, created when it can be. */
  public static Path buildAccessibleTempDirectory(String... parts) {
    Path dir = Path.of(dataFolder().toString(), parts);
    try {
      return Files.createDirectories(dir);
    } catch (IOException e) {
      LOGGER.error("Cannot create {}", dir, e); // NON-NLS
      return dir;
    }
  }
}
