package org.almelin.dicom.viewer2d.video;

import java.awt.Component;
import java.awt.GridLayout;
import java.io.File;
import java.nio.file.Path;
import java.util.Optional;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Stand-in for the viewer host's rotation video dialog: axis, sweep, frames, speed, format and
 * file. The only format offered is the one {@link VideoRecorder} writes: an animated GIF.
 */
public final class VideoExportDialog {

  /** The axis the view turns about: on-screen vertical, horizontal, or the viewing direction. */
  public enum RotationAxis {
    VERTICAL,
    HORIZONTAL,
    VIEW
  }

  /** The chosen settings; {@code format} is the image format name (animated GIF here). */
  public record RotationSettings(
      Path file, String format, int fps, int frames, double degrees, RotationAxis axis) {}

  private VideoExportDialog() {}

  /** Asks the settings and the file; empty when the user cancels. */
  public static Optional<RotationSettings> askRotation(Component parent) {
    JComboBox<RotationAxis> axis = new JComboBox<>(RotationAxis.values());
    JSpinner degrees = new JSpinner(new SpinnerNumberModel(360, 1, 3600, 15));
    JSpinner frames = new JSpinner(new SpinnerNumberModel(36, 2, 720, 1));
    JSpinner fps = new JSpinner(new SpinnerNumberModel(12, 1, 60, 1));
    JComboBox<String> format = new JComboBox<>(new String[] {"gif"}); // NON-NLS
    JPanel panel = new JPanel(new GridLayout(0, 2, 4, 4));
    panel.add(new JLabel("Axis")); // NON-NLS
    panel.add(axis);
    panel.add(new JLabel("Degrees")); // NON-NLS
    panel.add(degrees);
    panel.add(new JLabel("Frames")); // NON-NLS
    panel.add(frames);
    panel.add(new JLabel("Frames per second")); // NON-NLS
    panel.add(fps);
    panel.add(new JLabel("Format")); // NON-NLS
    panel.add(format);
    if (JOptionPane.showConfirmDialog(parent, panel, "Video", // NON-NLS
        JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
      return Optional.empty();
    }
    String extension = (String) format.getSelectedItem();
    JFileChooser chooser = new JFileChooser();
    chooser.setFileFilter(new FileNameExtensionFilter(extension.toUpperCase(), extension));
    chooser.setSelectedFile(new File("3d-rotation." + extension)); // NON-NLS
    if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
      return Optional.empty();
    }
    Path file = chooser.getSelectedFile().toPath();
    if (!file.getFileName().toString().toLowerCase().endsWith("." + extension)) {
      file = file.resolveSibling(file.getFileName() + "." + extension);
    }
    return Optional.of(new RotationSettings(file, extension, (Integer) fps.getValue(),
        (Integer) frames.getValue(), ((Integer) degrees.getValue()).doubleValue(),
        (RotationAxis) axis.getSelectedItem()));
  }
}
