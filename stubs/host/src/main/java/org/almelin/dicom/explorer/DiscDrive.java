package org.almelin.dicom.explorer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for the viewer host's disc drive helper: runs an external command. */
public final class DiscDrive {
  private static final Logger LOGGER = LoggerFactory.getLogger(DiscDrive.class);

  private DiscDrive() {}

  /**
   * Runs the command, its output going to this program's, and waits at most {@code
   * timeoutSeconds}.
   *
   * @return the exit code, or -1 when the command cannot start, times out (it is then killed) or
   *     the wait is interrupted
   */
  public static int run(List<String> command, long timeoutSeconds) {
    Process process;
    try {
      process = new ProcessBuilder(command).inheritIO().start();
    } catch (IOException | RuntimeException e) {
      LOGGER.error("Cannot start {}", command, e); // NON-NLS
      return -1;
    }
    try {
      if (process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
        return process.exitValue();
      }
      LOGGER.warn("Timed out: {}", command); // NON-NLS
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    process.destroyForcibly();
    return -1;
  }
}
