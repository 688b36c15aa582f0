package org.almelin.core.ui.util;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the viewer host's file saving: the content is written to a staged file beside the
 * destination, which then replaces the destination.
 */
public final class SavedFile {
  private static final Logger LOGGER = LoggerFactory.getLogger(SavedFile.class);

  /** Writes content to a given file. */
  @FunctionalInterface
  public interface PathWriter {
    void write(Path staged) throws IOException;
  }

  private SavedFile() {}

  public static void write(Path destination, PathWriter writer) throws IOException {
    Path dir = destination.toAbsolutePath().getParent();
    Files.createDirectories(dir);
    Path staged = Files.createTempFile(dir, ".saving", ".tmp"); // NON-NLS
    try {
      writer.write(staged);
      Files.move(staged, destination, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      Files.deleteIfExists(staged);
    }
  }

  /** Tells the user where the file was saved and offers to open the folder where the desktop can. */
  public static void showSaved(
      Component parent, String title, String message, File folder, int messageType) {
    if (folder == null
        || !Desktop.isDesktopSupported()
        || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
      JOptionPane.showMessageDialog(parent, message, title, messageType);
      return;
    }
    Object[] options = {"Open folder", "OK"}; // NON-NLS
    if (JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION,
        messageType, null, options, options[1]) == 0) {
      try {
        Desktop.getDesktop().open(folder);
      } catch (IOException | RuntimeException e) {
        LOGGER.warn("Cannot open {}", folder, e); // NON-NLS
      }
    }
  }
}
