package org.almelin.dicom.viewer2d.mip;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;

import org.almelin.core.api.explorer.model.DataExplorerModel;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.api.media.data.TagW;
import org.almelin.core.ui.editor.SeriesViewer;
import org.almelin.core.ui.editor.TabFocusPolicy;
import org.almelin.core.ui.editor.ViewerOpenOptions;
import org.almelin.core.ui.editor.ViewerPlacement;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.codec.DicomSeries;
import org.almelin.dicom.explorer.DicomModel;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 * Stand-in for the viewer host's entry point that opens a newly built series: the series is added
 * to its study in the model and its 8-bit RGB pictures are shown plainly in a new tab, with a
 * slider when there are several.
 */
public final class MipView {

  private MipView() {}

  /**
   * Adds the series below the study (when there is one) and opens it in a new tab.
   *
   * @param study the study the series belongs to, or null
   * @param compose not read by this stand-in
   */
  public static void openSeries(DicomSeries series, DataExplorerModel model, DicomModel dicomModel,
      MediaSeriesGroup study, boolean compose) {
    series.setTag(TagW.ExplorerModel, model);
    if (study != null) {
      dicomModel.addHierarchyNode(study, series);
      dicomModel.fireModelChanged();
    }
    ViewerOpenOptions options = ViewerOpenOptions.builder().placement(ViewerPlacement.newTab())
        .tabFocusPolicy(TabFocusPolicy.foreground()).build();
    GuiUtils.getUICore().openViewer(new PictureViewer(series), options);
  }

  /** The picture of an 8-bit RGB image (interleaved samples), or null when it is not one. */
  private static BufferedImage picture(DicomImageElement image) {
    Attributes a = image.getMediaReader().getDicomObject();
    int width = a.getInt(Tag.Columns, 0);
    int height = a.getInt(Tag.Rows, 0);
    byte[] rgb = a.getBytes(Tag.PixelData);
    if (a.getInt(Tag.SamplesPerPixel, 1) != 3 || a.getInt(Tag.PlanarConfiguration, 0) != 0
        || width <= 0 || height <= 0 || rgb == null || rgb.length < width * height * 3) {
      return null;
    }
    BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int i = 0, j = 0; i < width * height; i++, j += 3) {
      out.setRGB(i % width, i / width,
          (rgb[j] & 0xFF) << 16 | (rgb[j + 1] & 0xFF) << 8 | rgb[j + 2] & 0xFF);
    }
    return out;
  }

  /** The plain viewer: one picture at a time, chosen with the slider. */
  private static final class PictureViewer implements SeriesViewer<DicomImageElement> {
    private final DicomSeries series;
    private final JPanel panel = new JPanel(new BorderLayout());

    PictureViewer(DicomSeries series) {
      this.series = series;
      addSeries(series);
    }

    @Override
    public String getName() {
      return series.toString();
    }

    @Override
    public JComponent getComponent() {
      return panel;
    }

    @Override
    public void addSeries(MediaSeries<DicomImageElement> media) {
      List<BufferedImage> pictures = new ArrayList<>();
      media.getMedias(null, null).forEach(image -> pictures.add(picture(image)));
      JLabel label = new JLabel();
      label.setHorizontalAlignment(JLabel.CENTER);
      JSlider slider = new JSlider(0, Math.max(0, pictures.size() - 1), 0);
      Runnable show = () -> {
        BufferedImage image = pictures.isEmpty() ? null : pictures.get(slider.getValue());
        label.setIcon(image == null ? null : new ImageIcon(image));
      };
      slider.addChangeListener(e -> show.run());
      show.run();
      panel.removeAll();
      panel.add(new JScrollPane(label), BorderLayout.CENTER);
      if (pictures.size() > 1) {
        panel.add(slider, BorderLayout.SOUTH);
      }
    }

    @Override
    public void close() {
      panel.removeAll();
    }
  }
}
