package org.almelin.core.ui.util;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;

/**
 * Stand-in for the viewer host's file saving: the content is written to a staged file beside the
 * destination, which then replaces the destination.
 */
public final class SavedFile {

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

  /** Tells the user where the file was saved. */
  public static void showSaved(
      Component parent, String title, String message, File folder, int messageType) {
    JOptionPane.showMessageDialog(parent, message, title, messageType);
  }
}
