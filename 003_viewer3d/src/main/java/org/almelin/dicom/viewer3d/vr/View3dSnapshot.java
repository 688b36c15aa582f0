package org.almelin.dicom.viewer3d.vr;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.util.GLPixelStorageModes;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.api.explorer.model.DataExplorerModel;
import org.almelin.core.api.gui.util.AppProperties;
import org.almelin.core.api.gui.util.GuiExecutor;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.api.media.data.TagW;
import org.almelin.core.api.util.ResourceUtil;
import org.almelin.core.api.util.TemporaryWork;
import org.almelin.core.ui.editor.image.ViewTransferHandler;
import org.almelin.core.ui.util.DefaultAction;
import org.almelin.core.ui.util.SavedFile;
import org.almelin.dicom.codec.DcmMediaReader;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.codec.DicomMediaIO;
import org.almelin.dicom.codec.DicomSeries;
import org.almelin.dicom.codec.TagD;
import org.almelin.dicom.codec.utils.DicomFileLabel;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.viewer2d.mip.MipView;
import org.almelin.dicom.viewer3d.Messages;

/**
 * Captures the rendered picture of a {@link View3d} by reading back the frame from the GL surface.
 * The picture can be written as a JPEG through a file chooser, copied to the clipboard as an image
 * (with the footer when enabled), or saved into the study as a DICOM Secondary Capture (with the
 * footer when enabled). The motion video is handled separately by {@link View3dVideoExport}.
 */
public final class View3dSnapshot {
  private static final Logger LOGGER = LoggerFactory.getLogger(View3dSnapshot.class);

  private View3dSnapshot() {}

  /**
   * The export actions offered for the 3D view: save into the study, export the views, copy to the
   * clipboard and record a rotation video.
   *
   * @return the export actions
   */
  public static List<Action> getExportActions(View3d view) {
    return List.of(
        new DefaultAction(
            Messages.getString("3d.picture.save"),
            ResourceUtil.getIcon(ResourceUtil.ActionIcon.EXPORT_DICOM),
            event -> saveToStudy(view)),
        new DefaultAction(
            Messages.getString("views.button"),
            ResourceUtil.getIcon(ResourceUtil.ActionIcon.EXPORT_DICOM),
            event -> View3dViewsExport.export(view)),
        new DefaultAction(
            Messages.getString("3d.picture.copy"),
            ResourceUtil.getIcon(ResourceUtil.ActionIcon.EXPORT_CLIPBOARD),
            event -> copyToClipboard(view)),
        new DefaultAction(
            Messages.getString("view.video"),
            ResourceUtil.getIcon(ResourceUtil.ActionIcon.EXPORT_IMAGE),
            event -> View3dVideoExport.export(view)));
  }

  /** A captured frame: its size and top-to-bottom packed RGB. */
  public record Frame(int width, int height, byte[] rgb) {
    /**
     * @return the frame as a {@link BufferedImage}
     */
    public BufferedImage toImage() {
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
      // The loop assumes rgb holds at least width*height*3 bytes; a 2x2 frame packs 4 ints from 12
      // bytes.
      for (int i = 0, j = 0; i < pixels.length; i++, j += 3) {
        // The 0xFF masks are needed because Java bytes are signed: without them a byte such as
        // (byte) 0x80 would sign-extend and overwrite the higher channels.
        pixels[i] = ((rgb[j] & 0xFF) << 16) | ((rgb[j + 1] & 0xFF) << 8) | (rgb[j + 2] & 0xFF);
      }
      return image;
    }

    /**
     * @return the frame with the shared almelin footer ({@link ViewTransferHandler}) when enabled
     *     (or unchanged)
     */
    public Frame withFooter() {
      if (!ViewTransferHandler.isFooterEnabled()) {
        return this;
      }
      // The footer can change the image size, so the new frame takes its width and height from the
      // returned image rather than from this frame.
      BufferedImage image = ViewTransferHandler.addFooter(toImage(), AppProperties.ALMELIN_NAME);
      int[] pixels =
          image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
      byte[] out = new byte[pixels.length * 3];
      for (int i = 0, j = 0; i < pixels.length; i++, j += 3) {
        // Each cast keeps only the low 8 bits of the shifted value, so the alpha byte of the ARGB
        // int is dropped.
        out[j] = (byte) (pixels[i] >> 16);
        out[j + 1] = (byte) (pixels[i] >> 8);
        out[j + 2] = (byte) pixels[i];
      }
      return new Frame(image.getWidth(), image.getHeight(), out);
    }
  }

  /**
   * Reuses one direct read-back buffer and one RGB array between captures, so re-capturing every
   * frame of a video does not reallocate them per frame. {@code close} releases the buffers.
   */
  public static final class Reader implements AutoCloseable {
    private ByteBuffer rgba;
    private byte[] rgb;

    /**
     * Reads back the displayed frame on the GL thread.
     *
     * @return the frame, or empty when the view has no rendered content yet
     */
    public Optional<Frame> capture(View3d view) {
      if (!view.hasValidContent()) {
        return Optional.empty();
      }
      // The callback cannot assign a local variable, so the frame is passed out through this
      // reference; if the callback never sets it, capture returns empty.
      AtomicReference<Frame> frame = new AtomicReference<>();
      view.invoke(
          true,
          drawable -> {
            GL gl = drawable.getGL();
            int width = drawable.getSurfaceWidth();
            int height = drawable.getSurfaceHeight();
            // A zero-sized surface sets no frame, so capture returns empty.
            if (width <= 0 || height <= 0) {
              return true;
            }
            // GL_RGBA with unsigned bytes reads 4 bytes per pixel; an 800x600 surface needs
            // 1,920,000 bytes.
            int bytes = width * height * 4;
            // Both arrays are reallocated together only when the pixel count changes, so they
            // always match the same surface size.
            if (rgba == null || rgba.capacity() != bytes) {
              rgba = Buffers.newDirectByteBuffer(bytes);
              rgb = new byte[width * height * 3];
            }
            // clear() resets the position to 0 so glReadPixels fills the buffer from its start.
            rgba.clear();
            GLPixelStorageModes storageModes = new GLPixelStorageModes();
            // Pack alignment 1 means no row padding, which matches the width*4 row stride
            // toFlippedRgb assumes; restore puts the previous GL pack state back.
            storageModes.setPackAlignment(gl, 1);
            gl.glReadPixels(0, 0, width, height, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, rgba);
            storageModes.restore(gl);
            toFlippedRgb(rgba, width, height, rgb);
            // The frame shares the reader's rgb array, so the next capture overwrites it; consume
            // or copy a frame before capturing again.
            frame.set(new Frame(width, height, rgb));
            return true;
          });
      return Optional.ofNullable(frame.get());
    }

    @Override
    public void close() {
      // Dropping the references lets the direct buffer be reclaimed; a later capture reallocates
      // both.
      rgba = null;
      rgb = null;
    }
  }

  /** Reads back the view's current frame with a fresh {@link Reader}, so the frame owns its pixels. */
  public static Optional<Frame> capture(View3d view) {
    try (Reader reader = new Reader()) {
      return reader.capture(view);
    }
  }

  /**
   * RGBA bottom-to-top (the GL read-back layout) to top-to-bottom packed RGB.
   *
   * @return the packed top-to-bottom RGB
   */
  public static byte[] toFlippedRgb(ByteBuffer rgba, int width, int height) {
    // rgba must hold at least width*height*4 bytes.
    return toFlippedRgb(rgba, width, height, new byte[width * height * 3]);
  }

  /** As {@link #toFlippedRgb(ByteBuffer, int, int)} but packs into the given array. */
  static byte[] toFlippedRgb(ByteBuffer rgba, int width, int height, byte[] rgb) {
    for (int y = 0; y < height; y++) {
      // GL row 0 is the bottom row: with height 3, output row 0 reads GL row 2. Absolute gets
      // leave the buffer position untouched, and the alpha byte at src + 3 is skipped.
      int src = (height - 1 - y) * width * 4;
      int dst = y * width * 3;
      for (int x = 0; x < width; x++, src += 4, dst += 3) {
        rgb[dst] = rgba.get(src);
        rgb[dst + 1] = rgba.get(src + 1);
        rgb[dst + 2] = rgba.get(src + 2);
      }
    }
    return rgb;
  }

  /** Save the rendered 3D frame as a JPEG, chosen through a file chooser. */
  public static void saveJpeg(View3d view) {
    // The frame is captured before the chooser opens, so the saved picture is the view as it was
    // when the action ran.
    Optional<Frame> frame = capture(view);
    if (frame.isEmpty()) {
      showError(view);
      return;
    }
    JFileChooser chooser = new JFileChooser();
    chooser.setFileFilter(
        new FileNameExtensionFilter(Messages.getString("view.jpeg.files"), "jpg", "jpeg"));
    chooser.setSelectedFile(new File(suggestedName(view) + ".jpg"));
    if (chooser.showSaveDialog(view) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    Path file = chooser.getSelectedFile().toPath();
    // The check ignores case: "a.JPEG" is kept, while "scan" becomes "scan.jpg".
    String name = file.getFileName().toString().toLowerCase();
    if (!name.endsWith(".jpg") && !name.endsWith(".jpeg")) {
      file = file.resolveSibling(file.getFileName() + ".jpg");
    }
    try {
      SavedFile.write(
          file, staged -> ImageIO.write(frame.get().toImage(), "jpg", staged.toFile()));
      SavedFile.showSaved(
          view,
          Messages.getString("3d.viewer"),
          String.format(Messages.getString("view.jpeg.saved"), file),
          file.toAbsolutePath().getParent().toFile(),
          JOptionPane.INFORMATION_MESSAGE);
    } catch (IOException | RuntimeException e) {
      // Log only the exception type, not its message or the path.
      LOGGER.error("Cannot save the 3D picture: {}", e.getClass().getSimpleName());
      JOptionPane.showMessageDialog(
          view,
          Messages.getString("view.jpeg.error"),
          Messages.getString("3d.viewer"),
          JOptionPane.WARNING_MESSAGE);
    }
  }

  /** A default export file name derived from the series the 3D view shows. */
  private static String suggestedName(View3d view) {
    DicomVolTexture volTexture = view.getVolTexture();
    MediaSeries<DicomImageElement> series = volTexture == null ? null : volTexture.getSeries();
    String label =
        series == null ? "" : DicomFileLabel.imageLabel(sourceAttributes(series), true);
    // With no volume, no series or an empty label, the name falls back to "3d-view".
    return label.isEmpty() ? "3d-view" : label + " 3D";
  }

  public static void copyToClipboard(View3d view) {
    Optional<Frame> frame = capture(view);
    if (frame.isEmpty()) {
      showError(view);
      return;
    }
    // Same footer as the 2D image export (ViewTransferHandler) when enabled.
    BufferedImage image = ViewTransferHandler.withFooter(frame.get().toImage());
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(image), null);
  }

  public static void saveToStudy(View3d view) {
    DicomVolTexture volTexture = view.getVolTexture();
    MediaSeries<DicomImageElement> series = volTexture == null ? null : volTexture.getSeries();
    Optional<Frame> frame = capture(view);
    Attributes source = series == null ? null : sourceAttributes(series);
    // A data set is needed for the Secondary Capture. It is null when there is no series or when
    // its first instance is not read by a DcmMediaReader.
    if (frame.isEmpty() || source == null) {
      showError(view);
      return;
    }
    List<SecondaryCaptureBuilder.SourceInstance> instances = sourceInstances(series);
    // The source instances and the footer are prepared on the calling thread; only writing and
    // parsing run in the async task. The result comes back to the GUI through GuiExecutor.
    Frame withFooter = frame.get().withFooter();
    CompletableFuture.supplyAsync(() -> writeSeries(source, instances, withFooter))
        .whenComplete(
            (picture, e) ->
                GuiExecutor.execute(
                    () -> {
                      // A null picture means the file was written but could not be read back; e is
                      // then null, so the error is logged without a cause.
                      if (e == null && picture != null) {
                        addToStudy(series, picture);
                      } else {
                        LOGGER.error("Cannot save the 3D picture", e);
                        showError(view);
                      }
                    }));
  }

  /**
   * Writes the snapshot as a Secondary Capture into the temporary cache and parses it back into a
   * new {@link DicomSeries}.
   *
   * @return the new series, or {@code null} when the written file cannot be read back
   */
  private static DicomSeries writeSeries(
      Attributes source, List<SecondaryCaptureBuilder.SourceInstance> instances, Frame frame) {
    Attributes dataset =
        SecondaryCaptureBuilder.build(
            source, instances, frame.width(), frame.height(), frame.rgb(), new Date());
    // The series UID is read from the built data set so that the in-memory series matches the
    // written file.
    String seriesUID = dataset.getString(Tag.SeriesInstanceUID);
    Path dir = AppProperties.buildAccessibleTempDirectory("cache", "3d");
    Path file = dir.resolve(dataset.getString(Tag.SOPInstanceUID) + ".dcm");
    try {
      SecondaryCaptureBuilder.write(dataset, file);
    } catch (Exception e) {
      // Wrapping the exception makes the future complete exceptionally, which leads to the error
      // branch in saveToStudy.
      throw new IllegalStateException("Cannot write " + file, e);
    }
    // A new series filled with the media parsed back from the written file.
    DicomSeries picture = new DicomSeries(seriesUID, null, DicomModel.series.tagView());
    picture.setTag(TagD.get(Tag.SeriesInstanceUID), seriesUID);
    DicomMediaIO reader = new DicomMediaIO(file);
    DicomImageElement[] elements = reader.isReadableDicom() ? reader.getMediaElement() : null;
    if (elements == null || elements.length == 0) {
      return null;
    }
    for (DicomImageElement element : elements) {
      picture.addMedia(element);
    }
    // Metadata is written after all media are added to the series.
    reader.writeMetaData(picture);
    return picture;
  }

  /** Adds the picture to the study of the source series and opens it. */
  static void addToStudy(MediaSeries<DicomImageElement> series, DicomSeries picture) {
    DataExplorerModel model = (DataExplorerModel) series.getTagValue(TagW.ExplorerModel);
    // A series whose explorer model is not a DicomModel is silently neither registered nor opened.
    if (model instanceof DicomModel dicomModel) {
      MediaSeriesGroup study = dicomModel.getParent(series, DicomModel.study);
      // Registers the picture as temporary 3D work of its study.
      if (study != null) {
        // The key is "3d:" plus the picture's series UID, stored against the study's identifying
        // tag value.
        TemporaryWork.put(
            "3d:" + picture.getTagValue(TagD.get(Tag.SeriesInstanceUID)),
            String.valueOf(study.getTagValue(study.getTagID())),
            Messages.getString("temporary.3d"));
      }
      // The picture is opened even when no parent study was found.
      MipView.openSeries(picture, model, dicomModel, study, false);
    }
  }

  /**
   * The data set the export labels and geometry derive from: the one of the first instance of the
   * series.
   *
   * @return the first instance's DICOM data set, or {@code null}
   */
  static Attributes sourceAttributes(MediaSeries<DicomImageElement> series) {
    DicomImageElement image = series.getMedia(MediaSeries.MEDIA_POSITION.FIRST, null, null);
    return (image != null && image.getMediaReader() instanceof DcmMediaReader reader)
        ? reader.getDicomObject()
        : null;
  }

  /** The de-duplicated (SOP class, instance) pairs the source series covers. */
  static List<SecondaryCaptureBuilder.SourceInstance> sourceInstances(
      MediaSeries<DicomImageElement> series) {
    // LinkedHashSet drops repeated pairs by SourceInstance equality and keeps series order.
    Set<SecondaryCaptureBuilder.SourceInstance> instances = new LinkedHashSet<>();
    for (DicomImageElement image : series.getMedias(null, null)) {
      String classUID = TagD.getTagValue(image, Tag.SOPClassUID, String.class);
      String instanceUID = TagD.getTagValue(image, Tag.SOPInstanceUID, String.class);
      // Images missing either UID are left out of the reference list.
      if (classUID != null && instanceUID != null) {
        instances.add(new SecondaryCaptureBuilder.SourceInstance(classUID, instanceUID));
      }
    }
    return new ArrayList<>(instances);
  }

  private static void showError(View3d view) {
    JOptionPane.showMessageDialog(
        view,
        Messages.getString("3d.picture.error"),
        Messages.getString("3d.viewer"),
        JOptionPane.WARNING_MESSAGE);
  }

  /**
   * Only DataFlavor.imageFlavor is offered; any other flavor throws UnsupportedFlavorException.
   */
  private record ImageSelection(BufferedImage image) implements Transferable {
    @Override
    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[] {DataFlavor.imageFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return DataFlavor.imageFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
      if (!isDataFlavorSupported(flavor)) {
        throw new UnsupportedFlavorException(flavor);
      }
      return image;
    }
  }
}
