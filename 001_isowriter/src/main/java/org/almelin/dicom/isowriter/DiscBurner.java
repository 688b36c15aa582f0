/*
 * Detects a blank disc and burns a disc, choosing the tool by operating system. On macOS the check
 * parses the output of drutil status, and burning hands the ISO image to hdiutil. On Windows both
 * steps copy a bundled PowerShell script to a temp file, run it with switches, and map its exit
 * code to a Result. Any other system gets NO_BURNER from both checkBlankDisc and burn.
 */
package org.almelin.dicom.isowriter;

import com.formdev.flatlaf.util.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.api.gui.util.AppProperties;
import org.almelin.dicom.explorer.DiscDrive;

/**
 * Checks for a blank disc and burns a disc: {@code hdiutil} on macOS and the bundled PowerShell
 * script on Windows.
 */
final class DiscBurner {
  private static final Logger LOGGER = LoggerFactory.getLogger(DiscBurner.class);
  /**
   * One hour, the wait limit passed to DiscDrive.run for a burn; the Windows blank check uses 120
   * seconds instead.
   */
  private static final long BURN_TIMEOUT_SECONDS = 3600L;

  enum Result {
    DONE,
    NO_BLANK_DISC,
    NO_BURNER,
    FAILED
  }

  private DiscBurner() {}

  static boolean isSupported() {
    return SystemInfo.isWindows || SystemInfo.isMacOS;
  }

  static Result checkBlankDisc() {
    if (SystemInfo.isMacOS) {
      List<String> out = new ArrayList<>();
      int code = runCapture(List.of("drutil", "status"), out);
      // A non-zero exit or empty output, including the -1 that runCapture returns when the process
      // cannot run, means no usable drive.
      if (code != 0 || out.isEmpty()) {
        return Result.NO_BURNER;
      }
      String text = String.join("\n", out).toLowerCase(Locale.ROOT);
      // Without a "type:" line there is no disc, but a "vendor" line still shows a drive exists,
      // so that case is NO_BLANK_DISC rather than NO_BURNER.
      if (!text.contains("type:")) {
        return text.contains("vendor") ? Result.NO_BLANK_DISC : Result.NO_BURNER;
      }
      // The text was lowercased first, so "Blank" matches too.
      return text.contains("blank") ? Result.DONE : Result.NO_BLANK_DISC;
    }
    if (SystemInfo.isWindows) {
      return windowsScript(null, null, true);
    }
    return Result.NO_BURNER;
  }

  static Result burn(File folder, File isoImage, String label) {
    if (SystemInfo.isMacOS) {
      // Only the ISO image is used here; on Windows the folder and label are passed instead and
      // isoImage is ignored.
      int code = DiscDrive.run(List.of("hdiutil", "burn", "-eject", isoImage.getPath()), BURN_TIMEOUT_SECONDS);
      return code == 0 ? Result.DONE : Result.FAILED;
    }
    if (SystemInfo.isWindows) {
      return windowsScript(folder, label, false);
    }
    return Result.NO_BURNER;
  }

  private static Result windowsScript(File folder, String label, boolean check) {
    Path script = null;
    try {
      Path dir = AppProperties.buildAccessibleTempDirectory(new String[]{"tmp", "burn"}); // NON-NLS
      Files.createDirectories(dir);
      // A fresh temp copy is made on each call, and the finally block deletes it whether the run
      // succeeds, fails or throws.
      script = Files.createTempFile(dir, "burn-disc", ".ps1"); // NON-NLS
      try (InputStream in = DiscBurner.class.getResourceAsStream("burn-disc.ps1")) {
        if (in == null) {
          return Result.FAILED;
        }
        Files.copy(in, script, StandardCopyOption.REPLACE_EXISTING);
      }
      List<String> cmd = new ArrayList<>();
      cmd.add("powershell.exe");
      cmd.add("-NoProfile");
      cmd.add("-NonInteractive");
      cmd.add("-ExecutionPolicy");
      cmd.add("Bypass");
      cmd.add("-File");
      cmd.add(script.toString());
      if (check) {
        cmd.add("-Check");
      } else {
        cmd.add("-Folder");
        cmd.add(folder.getPath());
        cmd.add("-Label");
        cmd.add(label);
      }
      int code = DiscDrive.run(cmd, check ? 120L : BURN_TIMEOUT_SECONDS);
      // Exit codes 3 and 4 are the script's own signals; any other non-zero code becomes FAILED.
      return switch (code) {
        case 0 -> Result.DONE;
        case 3 -> Result.NO_BLANK_DISC;
        case 4 -> Result.NO_BURNER;
        default -> Result.FAILED;
      };
    } catch (IOException e) {
      LOGGER.error("Cannot run the burning script", e); // NON-NLS
      return Result.FAILED;
    } finally {
      if (script != null) {
        try {
          Files.deleteIfExists(script);
        } catch (IOException e) {
          LOGGER.debug("Cannot delete {}", script); // NON-NLS
        }
      }
    }
  }

  /** Runs a command, adds its output lines to {@code out} and returns the exit code, or -1 on failure. */
  private static int runCapture(List<String> cmd, List<String> out) {
    try {
      Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      try (InputStream in = process.getInputStream()) {
        // Stderr is merged into this stream, so error text also lands in out.
        out.addAll(new String(in.readAllBytes()).lines().toList());
      }
      return process.waitFor();
    } catch (IOException e) {
      return -1;
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see it.
      Thread.currentThread().interrupt();
      return -1;
    }
  }
}
