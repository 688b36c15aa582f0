package org.almelin.dicom.viewer3d.vr;

import java.util.Optional;

import javax.swing.JOptionPane;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.almelin.core.ui.editor.image.ViewTransferHandler;
import org.almelin.dicom.viewer2d.video.FrameSequence;
import org.almelin.dicom.viewer2d.video.VideoExportDialog;
import org.almelin.dicom.viewer2d.video.VideoRecorder;
import org.almelin.dicom.viewer3d.Messages;
import org.almelin.dicom.viewer3d.geometry.Camera;
import org.almelin.dicom.viewer3d.geometry.CameraFraming;

/**
 * Animates the displayed 3D model around the requested on-screen axis into a video. The camera
 * moves frame by frame while the recorder captures each frame. The view state is captured before
 * the sweep and restored after it.
 */
public final class View3dVideoExport {
  private View3dVideoExport() {}

  /** The on-screen rotation axis a dialog-selected {@code axis} maps to. */
  static Vector3d screenAxis(VideoExportDialog.RotationAxis axis) {
    return switch (axis) {
      case VERTICAL -> new Vector3d(0.0, 1.0, 0.0);
      case HORIZONTAL -> new Vector3d(1.0, 0.0, 0.0);
      case VIEW -> new Vector3d(0.0, 0.0, 1.0);
    };
  }

  /** Ask the rotation settings, record the sweep to a chosen file, then restore the view. */
  public static void export(View3d view) {
    // Recording is refused while a cut or auto-crop is running.
    if (view.isCutRunning() || view.isAutoCropRunning()) {
      JOptionPane.showMessageDialog(
          view,
          Messages.getString("view.video.busy"),
          Messages.getString("3d.viewer"),
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    // A trial capture makes an empty view fail before the dialog is shown.
    if (!view.hasValidContent() || View3dSnapshot.capture(view).isEmpty()) {
      JOptionPane.showMessageDialog(
          view,
          Messages.getString("3d.picture.error"),
          Messages.getString("3d.viewer"),
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    Optional<VideoExportDialog.RotationSettings> asked = VideoExportDialog.askRotation(view);
    if (asked.isEmpty()) {
      return;
    }
    VideoExportDialog.RotationSettings settings = asked.get();
    if (view.isMovieRunning()) {
      // A running movie is stopped and is not restarted after recording.
      view.toggleMovie();
    }
    // Capture the view state before the sweep and restore it after.
    ViewSnapshot start = ViewSnapshot.of(view);
    // The recorder gets one frame per angle, so angles.length is the frame count.
    double[] angles = FrameSequence.rotationAngles(settings.degrees(), settings.frames());
    Vector3d axis = screenAxis(settings.axis());
    Camera camera = view.getCamera();
    try (View3dSnapshot.Reader reader = new View3dSnapshot.Reader()) {
      VideoRecorder.record(
          view,
          settings.file(),
          settings.format(),
          settings.fps(),
          angles.length,
          i -> {
            // Each frame rotates from the start rotation instead of from the previous frame, so
            // rounding errors do not accumulate; angles are in degrees.
            Quaterniond turned =
                CameraFraming.rotateAboutViewAxis(
                    start.rotation(), axis, Math.toRadians(angles[i]));
            camera.setAdjusting(false); // leave the interactive adjusting state before each frame
            start.withRotation(turned).applyTo(view);
            // toImage copies the reader's shared rgb array into a new image, so the next capture
            // cannot alter a frame already handed over. A failed capture yields null.
            return reader.capture(view).map(f -> ViewTransferHandler.withFooter(f.toImage()))
                .orElse(null);
          },
          () -> {
            // This restore callback puts back the start state after recording.
            camera.setAdjusting(false);
            start.applyTo(view);
            view.repaint();
          });
    }
  }
}
