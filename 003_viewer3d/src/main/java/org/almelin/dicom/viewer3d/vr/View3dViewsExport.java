/*
 * Exports a turntable of the current 3D render as a new secondary-capture series. export checks
 * that the view is idle and capturable, asks for the settings, stops the movie and hands over to
 * run. run computes every angle up front, then starts a SwingWorker behind a modal progress
 * dialog. For each angle, the worker has the EDT turn the camera from the saved starting pose and
 * capture a frame (draw), then builds and writes one DICOM file per view. The files are read back
 * by load as one series under a shared UID. done then restores the starting pose and adds that
 * series to the source study. The starting snapshot, the series UID, the timestamp and the cancel
 * flag are shared by every frame.
 */
package org.almelin.dicom.viewer3d.vr;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.util.UIDUtils;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.api.gui.util.AppProperties;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.codec.DicomMediaIO;
import org.almelin.dicom.codec.DicomSeries;
import org.almelin.dicom.codec.TagD;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.viewer2d.video.FrameSequence;
import org.almelin.dicom.viewer2d.video.VideoExportDialog;
import org.almelin.dicom.viewer3d.Messages;
import org.almelin.dicom.viewer3d.geometry.Camera;
import org.almelin.dicom.viewer3d.geometry.CameraFraming;

/**
 * Writes a batch of evenly rotated views of the current render as one secondary-capture series.
 * Each view is the render turned about the chosen screen axis ({@link FrameSequence#rotationAngles}).
 *
 * <p>Each frame carries a comment stating the view's place, its angle and that it is a render, not a
 * CT image. The series takes its patient and study context from the render's source series and holds
 * one instance per view.</p>
 */
public final class View3dViewsExport {
  private static final Logger LOGGER = LoggerFactory.getLogger(View3dViewsExport.class);

  /**
   * Every exported series carries this same series number; exports are told apart by their freshly
   * created series UID.
   */
  public static final int SERIES_NUMBER = 9100;

  /**
   * Upper bound of the view-count spinner in ask, whose lower bound is 2.
   */
  static final int MAX_VIEWS = 360;

  /** Which render built the views; the series title says which. */
  public enum Subject {
    WHOLE("AO 3D Reconstruction"),
    ISOLATED("AO 3D Isolated Bone");

    private final String prefix;

    Subject(String prefix) {
      this.prefix = prefix;
    }
  }

  /** What to make: how many views, turned how far, about which axis, of which render. */
  public record Settings(int views, VideoExportDialog.RotationAxis axis, double degrees, Subject subject) {
  }

  private View3dViewsExport() {
  }

  /** The series title. */
  public static String description(Subject subject, int views) {
    // For example, WHOLE with 20 views gives "AO 3D Reconstruction - 20 Views", and a count of 1
    // takes the singular "View".
    return subject.prefix + " - " + views + (views == 1 ? " View" : " Views");
  }

  /** The per-frame comment: the view's place and angle, and that it is a render, not a CT image. */
  static String comment(int index, int views, double degrees, VideoExportDialog.RotationAxis axis) {
    // A switch expression over the enum must cover every constant, so a new rotation axis will not
    // compile until it gets its wording here.
    String about = switch (axis) {
      case VERTICAL -> "the vertical screen axis";
      case HORIZONTAL -> "the horizontal screen axis";
      case VIEW -> "the line of sight";
    };
    // Locale.ROOT keeps the decimal point a dot whatever the user's locale, and the zero-based
    // index is shown one-based. For example, comment(0, 20, 18.0, VERTICAL) starts "View 1 of 20,
    // 18.0 degrees about the vertical screen axis."
    return String.format(Locale.ROOT,
        "View %d of %d, %.1f degrees about %s. Rendered by the Addis Ortho Viewer from the CT; not a CT image.",
        index + 1, views, degrees, about);
  }

  /** Entry from the menu: gate, ask, then run the export behind a modal progress dialog. */
  public static void export(View3d view) {
    // While a cut or auto-crop is running, the user is only warned; no settings are asked and
    // nothing is written.
    if (view.isCutRunning() || view.isAutoCropRunning()) {
      warn(view, Messages.getString("view.video.busy"));
      return;
    }
    DicomVolTexture volTexture = view.getVolTexture();
    MediaSeries<DicomImageElement> series = volTexture == null ? null : volTexture.getSeries();
    Attributes source = series == null ? null : View3dSnapshot.sourceAttributes(series);
    // A trial capture must succeed before the settings dialog opens, so a view that cannot be
    // captured fails here rather than partway through the export.
    if (!view.hasValidContent() || source == null || View3dSnapshot.capture(view).isEmpty()) {
      warn(view, Messages.getString("3d.picture.error"));
      return;
    }
    Optional<Settings> asked = ask(view);
    if (asked.isEmpty()) {
      return;
    }
    Settings s = asked.get();
    if (view.isMovieRunning()) {
      view.toggleMovie(); // the export turns the view itself
    }
    run(view, series, source, s);
  }

  private static Optional<Settings> ask(View3d view) {
    // The views spinner starts at 20 and steps by 1; the degrees spinner starts at 360, allows
    // -360 to 360 and steps by 15.
    JSpinner views = new JSpinner(new SpinnerNumberModel(20, 2, MAX_VIEWS, 1));
    JComboBox<VideoExportDialog.RotationAxis> axis =
        new JComboBox<>(VideoExportDialog.RotationAxis.values());
    JSpinner degrees = new JSpinner(new SpinnerNumberModel(360, -360, 360, 15));
    JRadioButton whole = new JRadioButton(Messages.getString("views.whole"), true);
    JRadioButton isolated = new JRadioButton(Messages.getString("views.isolated"));
    ButtonGroup group = new ButtonGroup();
    group.add(whole);
    group.add(isolated);
    JLabel name = new JLabel();
    // Rebuilds the series-title preview from the current count and subject; the listeners below
    // keep it current, and the direct call fills it before the dialog first shows.
    Runnable showName = () -> name.setText(String.format(Messages.getString("views.name"),
        description(isolated.isSelected() ? Subject.ISOLATED : Subject.WHOLE,
            (Integer) views.getValue())));
    views.addChangeListener(e -> showName.run());
    whole.addActionListener(e -> showName.run());
    isolated.addActionListener(e -> showName.run());
    showName.run();

    JPanel panel = new JPanel(new GridBagLayout());
    int row = 0;
    row = addRow(panel, row, Messages.getString("views.count"), views);
    row = addRow(panel, row, Messages.getString("video.axis"), axis);
    row = addRow(panel, row, Messages.getString("video.degrees"), degrees);
    row = addRow(panel, row, Messages.getString("views.of"), whole);
    row = addRow(panel, row, null, isolated);
    row = addRow(panel, row, null, name);
    addRow(panel, row, null, new JLabel(Messages.getString("views.hint")));

    int answer = JOptionPane.showConfirmDialog(view, panel, Messages.getString("views.title"),
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    if (answer != JOptionPane.OK_OPTION) {
      return Optional.empty();
    }
    return Optional.of(new Settings(
        (Integer) views.getValue(),
        (VideoExportDialog.RotationAxis) axis.getSelectedItem(),
        ((Number) degrees.getValue()).doubleValue(),
        isolated.isSelected() ? Subject.ISOLATED : Subject.WHOLE));
  }

  /**
   * A labelled row puts the label in column 0 and the field in column 1. A row without a label
   * lets the field span both columns from column 0. The return value is the next free row index.
   */
  private static int addRow(JPanel panel, int row, String label, JComponent field) {
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(3, 3, 3, 3);
    c.gridy = row;
    c.anchor = GridBagConstraints.LINE_START;
    if (label == null) {
      c.gridx = 0;
      c.gridwidth = 2;
    } else {
      c.gridx = 0;
      panel.add(new JLabel(label), c);
      c.gridx = 1;
    }
    panel.add(field, c);
    return row + 1;
  }

  private static void run(View3d view, MediaSeries<DicomImageElement> series, Attributes source, Settings s) {
    // Captured before anything moves: each frame is turned from this pose, not from the previous
    // frame, and done puts the view back to it.
    ViewSnapshot start = ViewSnapshot.of(view);
    double[] angles = FrameSequence.rotationAngles(s.degrees(), s.views());
    Vector3d axis = View3dVideoExport.screenAxis(s.axis());
    Camera camera = view.getCamera();
    List<SecondaryCaptureBuilder.SourceInstance> instances = View3dSnapshot.sourceInstances(series);
    // One series UID and one title for all frames; each dataset still gets its own SOP instance
    // UID, which also names its file.
    String seriesUID = UIDUtils.createUID();
    String description = description(s.subject(), s.views());
    Date now = new Date(); // one acquisition time for every frame — they are one capture
    Path dir = AppProperties.buildAccessibleTempDirectory("cache", "3d");

    Window owner = SwingUtilities.getWindowAncestor(view);
    // Application-modal and not closable from the window frame, so the only way out is the Cancel
    // button, which merely sets the flag; the dialog is disposed in done.
    JDialog dialog = new JDialog(owner, Messages.getString("views.title"), Dialog.ModalityType.APPLICATION_MODAL);
    JProgressBar bar = new JProgressBar(0, s.views());
    bar.setStringPainted(true);
    AtomicBoolean cancelled = new AtomicBoolean();
    JButton cancel = new JButton(Messages.getString("views.cancel"));
    cancel.addActionListener(e -> cancelled.set(true));
    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    JPanel panel = new JPanel(new BorderLayout(8, 8));
    panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    panel.add(new JLabel(description), BorderLayout.NORTH);
    panel.add(bar, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
    buttons.add(cancel);
    panel.add(buttons, BorderLayout.SOUTH);
    dialog.setContentPane(panel);
    dialog.pack();
    dialog.setLocationRelativeTo(view);

    // The background thread only builds and writes files. All camera moves and captures go through
    // draw onto the EDT, and the progress bar is updated via invokeLater.
    SwingWorker<DicomSeries, Void> worker = new SwingWorker<>() {
      @Override
      protected DicomSeries doInBackground() throws Exception {
        List<Path> files = new ArrayList<>();
        boolean complete = false;
        try (var reader = new View3dSnapshot.Reader()) {
          for (int i = 0; i < angles.length; i++) {
            // The flag is checked once per view before drawing, so cancelling lets the view in
            // progress finish first.
            if (cancelled.get()) {
              return null; // the finally deletes the files written so far
            }
            View3dSnapshot.Frame frame = draw(view, reader, start, axis, angles[i], camera);
            if (frame == null) {
              // A missing view fails the whole series.
              throw new IllegalStateException("View " + (i + 1) + " could not be drawn");
            }
            SecondaryCaptureBuilder.SeriesPlace place =
                new SecondaryCaptureBuilder.SeriesPlace(seriesUID, SERIES_NUMBER, description, i + 1,
                    comment(i, angles.length, angles[i], s.axis()));
            Attributes dataset = SecondaryCaptureBuilder.build(source, instances,
                frame.width(), frame.height(), frame.rgb(), now, place);
            Path file = dir.resolve(dataset.getString(Tag.SOPInstanceUID) + ".dcm");
            SecondaryCaptureBuilder.write(dataset, file);
            files.add(file);
            // A per-iteration final copy of the count, so the EDT lambda sees this view's number
            // rather than a later one.
            int done = i + 1;
            SwingUtilities.invokeLater(() -> bar.setValue(done));
          }
          // complete becomes true only when load returns a series. A cancel, a thrown failure or
          // an unreadable file leaves it false, and the finally then deletes every file written.
          // Kept files are the ones the loaded series reads.
          DicomSeries picture = load(seriesUID, files);
          complete = picture != null;
          return picture;
        } finally {
          if (!complete) {
            for (Path f : files) {
              Files.deleteIfExists(f);
            }
          }
        }
      }

      @Override
      protected void done() {
        // done runs on the EDT. Disposing the dialog ends the blocking setVisible call in run, and
        // the starting pose is restored whether the export succeeded, failed or was cancelled.
        dialog.dispose();
        camera.setAdjusting(false);
        start.applyTo(view);
        view.repaint();
        try {
          // get rethrows a background failure wrapped in an exception, which the catch below
          // reports. A null result, from a cancel or a failed load, ends without a message.
          DicomSeries picture = get();
          if (picture != null) {
            View3dSnapshot.addToStudy(series, picture);
            JOptionPane.showMessageDialog(view,
                String.format(Messages.getString("views.saved"), description),
                Messages.getString("views.title"), JOptionPane.INFORMATION_MESSAGE);
          }
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        } catch (Exception e) {
          LOGGER.error("Cannot save the 3D views", e);
          warn(view, Messages.getString("views.failed"));
        }
      }
    };
    // The worker must start before setVisible, because showing a modal dialog blocks this call
    // until done disposes it.
    worker.execute();
    dialog.setVisible(true);
  }

  /** Turns the view to one angle on the EDT and captures it. */
  private static View3dSnapshot.Frame draw(View3d view, View3dSnapshot.Reader reader, ViewSnapshot start,
      Vector3d axis, double degrees, Camera camera) throws Exception {
    // These references carry the frame and any runtime failure out of the EDT lambda. The failure
    // is rethrown on the worker thread so it reaches get in done.
    AtomicReference<View3dSnapshot.Frame> out = new AtomicReference<>();
    AtomicReference<RuntimeException> failure = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        // The angle is absolute, measured from the start rotation. For example, the fifth of 20
        // views over 360 degrees would turn the start pose directly, with no drift from
        // accumulated steps.
        Quaterniond turned = CameraFraming.rotateAboutViewAxis(start.rotation(), axis, Math.toRadians(degrees));
        camera.setAdjusting(false);
        start.withRotation(turned).applyTo(view);
        out.set(reader.capture(view).map(f -> {
          // The frame with its footer, or an own copy of the pixels when no footer was added.
          View3dSnapshot.Frame labelled = f.withFooter();
          return labelled == f ? new View3dSnapshot.Frame(f.width(), f.height(), f.rgb().clone()) : labelled;
        }).orElse(null));
      } catch (RuntimeException e) {
        failure.set(e);
      }
    });
    if (failure.get() != null) {
      throw failure.get();
    }
    return out.get();
  }

  /** Reads the written files back as one series under the new series UID. */
  private static DicomSeries load(String seriesUID, List<Path> files) {
    // The series is created under the new UID, and that UID is also set as its tag before any
    // media is added.
    DicomSeries picture = new DicomSeries(seriesUID, null, DicomModel.series.tagView());
    picture.setTag(TagD.get(Tag.SeriesInstanceUID), seriesUID);
    DicomMediaIO first = null;
    for (Path file : files) {
      DicomMediaIO reader = new DicomMediaIO(file);
      // A file that is not readable DICOM, or that yields no image elements, makes the whole load
      // answer null.
      DicomImageElement[] elements = reader.isReadableDicom() ? reader.getMediaElement() : null;
      if (elements == null || elements.length == 0) {
        return null; // an unreadable frame fails the series rather than shipping a truncated rotation
      }
      for (DicomImageElement element : elements) {
        picture.addMedia(element);
      }
      if (first == null) {
        first = reader;
      }
    }
    // With at least one file this is the first readable reader; only an empty list leaves it null,
    // giving a series without media.
    if (first != null) {
      first.writeMetaData(picture); // the series takes its tags from the first file
    }
    return picture;
  }

  private static void warn(View3d view, String message) {
    JOptionPane.showMessageDialog(view, message, Messages.getString("3d.viewer"),
        JOptionPane.WARNING_MESSAGE);
  }
}
