/*
 * Loads a synthetic CT into a DicomModel once, shows it in a 560 by 360 3D view, and runs each
 * export as the menu would. Each export starts with invokeLater, so the test thread stays free to
 * answer the modal dialogs it opens. The helpers poll the windows on the EDT for a showing JDialog
 * that holds a matching component, then act on it there. Results are checked in the written files,
 * the clipboard, and the series an export adds under the study. After each export that turns the
 * view, the test checks that the view's picture is the same as before.
 */
package org.almelin.dicom.viewer3d.vr;

import static org.almelin.dicom.viewer3d.vr.Gui3d.find;
import static org.almelin.dicom.viewer3d.vr.Gui3d.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.api.media.data.MediaSeriesGroupNode;
import org.almelin.dicom.codec.DcmMediaReader;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.codec.DicomSeries;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.HangingProtocols.OpeningViewer;
import org.almelin.dicom.explorer.LoadLocalDicom;
import org.almelin.dicom.explorer.PluginOpeningStrategy;
import org.almelin.dicom.viewer2d.video.VideoExportDialog.RotationAxis;
import org.almelin.dicom.viewer3d.Messages;
import org.almelin.dicom.viewer3d.View3dFactory;

/** The exports of a 3D view on a loaded synthetic CT, run from their entries as the menu runs them. */
class ExportTest {
  @TempDir
  static Path dir;
  private static final DicomModel MODEL = new DicomModel();
  private static MediaSeriesGroup study;
  private static DicomSeries ct;
  private static View3d view;

  @BeforeAll
  static void open() throws Exception {
    // The almelin.data property is pointed into the temp folder before any loading starts.
    System.setProperty("almelin.data", dir.resolve("data").toString());
    SyntheticCt.write(dir.resolve("ct"), SyntheticCt.SLICES);
    // run() loads on the calling thread, so the model is filled when it returns.
    // OpeningViewer.NONE keeps any viewer from opening.
    new LoadLocalDicom(new File[] {dir.resolve("ct").toFile()}, true, MODEL,
        new PluginOpeningStrategy(OpeningViewer.NONE, true)).run();
    // Root, then patient, then study: the first child at each level.
    study = child(child(MediaSeriesGroupNode.rootNode));
    ct = (DicomSeries) child(study);
    view = Gui3d.show(ct, 560, 360);
  }

  @AfterAll
  static void close() throws Exception {
    Gui3d.close(view);
  }

  private static MediaSeriesGroup child(MediaSeriesGroup node) {
    // iterator().next() throws when the node has no children.
    return MODEL.getChildren(node).iterator().next();
  }

  /** Waits for a shown dialog holding a matching component and answers it on the EDT. */
  private static <T> void answer(Class<T> type, Predicate<T> test, Consumer<T> reply) throws Exception {
    // Dialogs can take a while to open, so the test polls for up to 120 s before failing.
    long end = System.currentTimeMillis() + 120_000;
    while (System.currentTimeMillis() < end) {
      T found = onEdt(() -> {
        for (Window w : Window.getWindows()) {
          // Only showing dialogs are searched, so hidden or closed windows are skipped.
          T c = w instanceof JDialog && w.isShowing() ? find(w, type, test).orElse(null) : null;
          if (c != null) {
            // The reply runs on the EDT in the same call that found the component, before anything
            // else can change it.
            reply.accept(c);
            return c;
          }
        }
        return null;
      });
      if (found != null) {
        return;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no dialog with " + type.getSimpleName());
  }

  private static void chooseFile(Path file) throws Exception {
    answer(JFileChooser.class, c -> true, c -> {
      c.setSelectedFile(file.toFile());
      // Approving the selection closes the chooser with this file, as an OK press would.
      c.approveSelection();
    });
  }

  /** Closes the message dialog showing {@code message}. */
  private static void confirm(String message) throws Exception {
    // Setting the option pane's value closes its dialog. The match on the exact message makes sure
    // the right dialog is closed.
    answer(JOptionPane.class, p -> message.equals(p.getMessage()), p -> p.setValue(JOptionPane.OK_OPTION));
  }

  /** Sets the dialog's {@code index}th spinner and confirms it. */
  private static void ask(int index, int value) throws Exception {
    answer(JOptionPane.class, p -> find(p, JSpinner.class).isPresent(), p -> {
      List<JSpinner> spinners = new ArrayList<>();
      // add always returns true, so the predicate never matches. The search visits every spinner
      // and collects them in order.
      find(p, JSpinner.class, s -> !spinners.add(s));
      spinners.get(index).setValue(value);
      p.setValue(JOptionPane.OK_OPTION);
    });
  }

  /** Waits until no dialog shows. */
  private static void idle() throws Exception {
    // Waits at most 60 s and returns without error if a dialog is still showing.
    long end = System.currentTimeMillis() + 60_000;
    while (onEdt(() -> List.of(Window.getWindows()).stream().anyMatch(w -> w instanceof JDialog && w.isShowing()))
        && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
  }

  /** Whether the GIF ends with its trailer. */
  private static boolean written(Path gif) throws Exception {
    byte[] bytes = Files.exists(gif) ? Files.readAllBytes(gif) : new byte[0];
    // 0x3B is the GIF trailer byte. A missing or empty file counts as not yet written, which lets
    // callers poll until the writer is done.
    return bytes.length > 0 && bytes[bytes.length - 1] == 0x3B;
  }

  private static View3dSnapshot.Frame picture() throws Exception {
    // Fails the test when the view has nothing to capture.
    return onEdt(() -> View3dSnapshot.capture(view).orElseThrow());
  }

  private static List<DicomSeries> added() {
    // Every series under the study other than the CT, which means the series the exports have
    // added.
    return MODEL.getChildren(study).stream().filter(s -> s != ct).map(DicomSeries.class::cast).toList();
  }

  private static Attributes dataset(DicomImageElement image) {
    return ((DcmMediaReader) image.getMediaReader()).getDicomObject();
  }

  @Test
  void jpegAndClipboardHoldTheFrame() throws Exception {
    View3dSnapshot.Frame shown = picture();
    // Given without an extension; the export saves it as view.jpg.
    Path jpeg = dir.resolve("out").resolve("view");
    SwingUtilities.invokeLater(() -> View3dSnapshot.saveJpeg(view));
    chooseFile(jpeg);
    Path saved = dir.resolve("out").resolve("view.jpg");
    confirm(String.format(Messages.getString("view.jpeg.saved"), saved));
    BufferedImage image = ImageIO.read(saved.toFile());
    assertEquals(shown.width(), image.getWidth());
    assertEquals(shown.height(), image.getHeight());

    // Turning the footer on makes the copied image taller than the view. The setting is turned off
    // again in finally.
    GuiUtils.getUICore().getLocalPersistence().putBooleanProperty("export.footer", true);
    try {
      onEdt(() -> {
        View3dSnapshot.copyToClipboard(view);
        return null;
      });
      BufferedImage copied = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard()
          .getData(DataFlavor.imageFlavor);
      assertEquals(shown.width(), copied.getWidth());
      assertTrue(copied.getHeight() > shown.height(), "the footer is added");
    } finally {
      GuiUtils.getUICore().getLocalPersistence().putBooleanProperty("export.footer", false);
    }
  }

  @Test
  void theExportsRefuseAViewWithNothingToCapture() throws Exception {
    // A viewer created with no arguments shows no series, so it has nothing to capture.
    View3d empty = onEdt(() -> find(new View3dFactory().createSeriesViewer(Map.of()).getComponent(),
        View3d.class).orElseThrow());
    String error = Messages.getString("3d.picture.error");
    for (Consumer<View3d> export : List.<Consumer<View3d>>of(View3dSnapshot::saveJpeg,
        View3dSnapshot::saveToStudy, View3dViewsExport::export, View3dVideoExport::export)) {
      // Each export reports the same error, and the dialog is closed before the next export
      // starts.
      SwingUtilities.invokeLater(() -> export.accept(empty));
      confirm(error);
    }
  }

  @Test
  void theSavedPictureAndTheRotatedViewsJoinTheStudy() throws Exception {
    View3dSnapshot.Frame before = picture();
    onEdt(() -> {
      View3dSnapshot.saveToStudy(view);
      return null;
    });
    long end = System.currentTimeMillis() + 60_000;
    // The picture series is added after this call returns, so the test polls for up to 60 s.
    while (added().isEmpty() && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    DicomSeries picture = added().getFirst();
    Attributes sc = dataset(picture.getMedia(DicomSeries.MEDIA_POSITION.FIRST, null, null));
    Attributes source = dataset(ct.getMedia(DicomSeries.MEDIA_POSITION.FIRST, null, null));
    // Patient and study identity are copied from the CT, so the picture joins the same study.
    for (int tag : new int[] {Tag.PatientName, Tag.PatientID, Tag.StudyInstanceUID}) {
      assertEquals(source.getString(tag), sc.getString(tag));
    }
    assertEquals("RGB", sc.getString(Tag.PhotometricInterpretation));
    // an odd length is padded to even in the file
    assertArrayEquals(before.rgb(), Arrays.copyOf(sc.getBytes(Tag.PixelData), before.rgb().length));
    Attributes reference = sc.getSequence(Tag.ReferencedSeriesSequence).get(0);
    assertEquals(source.getString(Tag.SeriesInstanceUID), reference.getString(Tag.SeriesInstanceUID));
    // The picture references every slice of the CT series.
    assertEquals(SyntheticCt.SLICES, reference.getSequence(Tag.ReferencedInstanceSequence).size());

    SwingUtilities.invokeLater(() -> View3dViewsExport.export(view));
    // Asks for 40 views, then presses cancel while they are being made.
    ask(0, 40);
    answer(JButton.class, b -> Messages.getString("views.cancel").equals(b.getText()), JButton::doClick);
    idle();
    // Only the earlier picture is present, so the cancelled run added no series.
    assertEquals(1, added().size(), "a cancelled export adds nothing");
    assertArrayEquals(before.rgb(), picture().rgb(), "the view is put back");

    SwingUtilities.invokeLater(() -> View3dViewsExport.export(view));
    ask(0, 3);
    String title = View3dViewsExport.description(View3dViewsExport.Subject.WHOLE, 3);
    confirm(String.format(Messages.getString("views.saved"), title));
    DicomSeries views = added().getLast();
    // Three views split the full turn into steps of 120 degrees.
    double[] angles = {0, 120, 240};
    int i = 0;
    for (DicomImageElement image : views.getMedias(null, null)) {
      Attributes a = dataset(image);
      // Instance numbers start at 1.
      assertEquals(i + 1, a.getInt(Tag.InstanceNumber, 0));
      assertEquals(title, a.getString(Tag.SeriesDescription));
      assertEquals(View3dViewsExport.comment(i, 3, angles[i], RotationAxis.VERTICAL),
          a.getString(Tag.ImageComments));
      i++;
    }
    assertEquals(3, i);
    assertArrayEquals(before.rgb(), picture().rgb(), "the view is put back");
  }

  @Test
  void theVideoHoldsTheTurningFrames() throws Exception {
    View3dSnapshot.Frame before = picture();
    SwingUtilities.invokeLater(() -> View3dVideoExport.export(view));
    ask(1, 3); // the frames
    Path gif = dir.resolve("turn.gif");
    chooseFile(gif);
    long end = System.currentTimeMillis() + 60_000;
    while (!written(gif) && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    assertArrayEquals(before.rgb(), picture().rgb(), "the view is put back");
    ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
    reader.setInput(ImageIO.createImageInputStream(gif.toFile()));
    // getNumImages(true) scans the whole file, so it counts every frame written.
    assertEquals(3, reader.getNumImages(true));
    // The frames have the size of the picture shown in the view.
    assertEquals(before.width(), reader.getWidth(0));
    assertEquals(before.height(), reader.getHeight(0));
  }

  @Test
  void theSecondaryCaptureCopiesRequiredAndOptionalAttributesByItsRules() {
    Attributes source = new Attributes();
    source.setString(Tag.PatientName, VR.PN, "Doe^Jane");
    source.setString(Tag.StudyDescription, VR.LO, "Knee");
    // Two by three pixels at 3 bytes each make 18 bytes.
    byte[] rgb = new byte[2 * 3 * 3];
    Attributes sc = SecondaryCaptureBuilder.build(source, List.of(), 2, 3, rgb, new Date());
    assertEquals("Doe^Jane", sc.getString(Tag.PatientName));
    // A required attribute the source lacks is present but empty, while an optional one is left
    // out.
    assertTrue(sc.contains(Tag.PatientID) && sc.getString(Tag.PatientID) == null, "required: empty");
    assertEquals("Knee", sc.getString(Tag.StudyDescription));
    assertTrue(!sc.contains(Tag.IssuerOfPatientID), "optional: left out");
    assertNotNull(sc.getString(Tag.StudyInstanceUID), "a missing study UID is minted");
    // Without source instances, no series is referenced.
    assertNull(sc.getSequence(Tag.ReferencedSeriesSequence), "no source series, no reference");

    source.setString(Tag.StudyInstanceUID, VR.UI, "1.2.3");
    // A study UID in the source is kept rather than replaced.
    assertEquals("1.2.3",
        SecondaryCaptureBuilder.build(source, List.of(), 2, 3, rgb, new Date()).getString(Tag.StudyInstanceUID));
    // Three by three pixels need 27 bytes, but only 18 are given, so the build throws.
    assertThrows(IllegalArgumentException.class,
        () -> SecondaryCaptureBuilder.build(source, List.of(), 3, 3, rgb, new Date()));
  }

  @Test
  void theViewsAreNamedAndCommented() {
    // A count of 1 gives the singular "View".
    assertEquals("AO 3D Reconstruction - 1 View",
        View3dViewsExport.description(View3dViewsExport.Subject.WHOLE, 1));
    // Index 1 is shown as "View 2". With 20 views, each step is 18 degrees.
    assertTrue(View3dViewsExport.comment(1, 20, 18.0, RotationAxis.VIEW)
        .startsWith("View 2 of 20, 18.0 degrees about the line of sight."));
  }
}
