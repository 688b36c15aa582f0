package org.almelin.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for the viewer host's properties file helpers; failures are logged. */
public final class PropertiesUtil {
  private static final Logger LOGGER = LoggerFactory.getLogger(PropertiesUtil.class);

  private PropertiesUtil() {}

  /** Adds the file's properties to {@code target} and returns it. */
  public static Properties loadProperties(Path file, Properties target) {
    try (InputStream in = Files.newInputStream(file)) {
      target.load(in);
    } catch (IOException e) {
      LOGGER.error("Cannot read {}", file, e); // NON-NLS
    }
    return target;
  }

  /** Writes the properties to the file, creating its folder. */
  public static void storeProperties(Path file, Properties props, String comments) {
    try {
      Path parent = file.toAbsolutePath().getParent();
      if (parent != null) {
        Files.createDirectories(parent);
      }
      try (OutputStream out = Files.newOutputStream(file)) {
        props.store(out, comments);
      }
    } catch (IOException e) {
      LOGGER.error("Cannot write {}", file, e); // NON-NLS
    }
  }
}
