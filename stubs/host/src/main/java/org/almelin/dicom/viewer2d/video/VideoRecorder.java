package org.almelin.dicom.viewer2d.video;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntFunction;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the viewer host's video recorder: writes the frames as a looping animated GIF
 * with ImageIO (the only format of this stand-in).
 */
public final class VideoRecorder {
  private static final Logger LOGGER = LoggerFactory.getLogger(VideoRecorder.class);

  private VideoRecorder() {}

  /**
   * Records {@code count} frames (a null frame is skipped), then runs {@code restore}, also on
   * failure, which is reported to the user.
   */
  public static void record(Component parent, Path file, String format, int fps, int count,
      IntFunction<BufferedImage> frame, Runnable restore) {
    ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
    try (OutputStream stream = Files.newOutputStream(file);
        ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
      writer.setOutput(out);
      writer.prepareWriteSequence(null);
      for (int i = 0; i < count; i++) {
        BufferedImage image = frame.apply(i);
        if (image != null) {
          writer.writeToSequence(new IIOImage(image, null, metadata(writer, image, fps)), null);
        }
      }
      writer.endWriteSequence();
    } catch (IOException | RuntimeException e) {
      LOGGER.error("Cannot write the video {}", file, e); // NON-NLS
      JOptionPane.showMessageDialog(parent, e.getMessage(), format, JOptionPane.WARNING_MESSAGE);
    } finally {
      writer.dispose();
      restore.run();
    }
  }

  private static IIOMetadata metadata(ImageWriter writer, BufferedImage image, int fps)
      throws IOException {
    IIOMetadata meta =
        writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
    String format = meta.getNativeMetadataFormatName();
    IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
    IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension"); // NON-NLS
    control.setAttribute("disposalMethod", "none"); // NON-NLS
    control.setAttribute("userInputFlag", "FALSE"); // NON-NLS
    control.setAttribute("transparentColorFlag", "FALSE"); // NON-NLS
    control.setAttribute("delayTime", Integer.toString(Math.max(1, 100 / Math.max(1, fps)))); // NON-NLS
    control.setAttribute("transparentColorIndex", "0"); // NON-NLS
    root.appendChild(control);
    IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions"); // NON-NLS
    IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension"); // NON-NLS
    loop.setAttribute("applicationID", "NETSCAPE"); // NON-NLS
    loop.setAttribute("authenticationCode", "2.0"); // NON-NLS
    loop.setUserObject(new byte[] {1, 0, 0});
    apps.appendChild(loop);
    root.appendChild(apps);
    meta.setFromTree(format, root);
    return meta;
  }
}
