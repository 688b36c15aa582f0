package org.almelin.dicom.explorer.main;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.api.media.data.TagW;
import org.almelin.dicom.codec.DicomSeries;
import org.almelin.dicom.explorer.DicomModel;

/**
 * Stand-in for the viewer host's study pane of the explorer: the study's text and its series; a
 * double-click on a series opens it.
 */
public class StudyPane extends JPanel {
  /** The number of images received for the study, shown in the study's text. */
  public static final TagW RECEIVED_IMAGES = new TagW("ReceivedImages"); // NON-NLS

  private final MediaSeriesGroup study;
  private final DicomModel model;
  private final JLabel text = new JLabel();
  private final DefaultListModel<DicomSeries> series = new DefaultListModel<>();

  StudyPane(MediaSeriesGroup study, DicomModel model, Consumer<DicomSeries> opener) {
    super(new BorderLayout());
    this.study = study;
    this.model = model;
    setBorder(BorderFactory.createEmptyBorder(4, 4, 8, 4));
    JList<DicomSeries> list = new JList<>(series);
    list.setCellRenderer(
        new DefaultListCellRenderer() {
          @Override
          public Component getListCellRendererComponent(
              JList<?> l, Object value, int index, boolean selected, boolean focus) {
            DicomSeries s = (DicomSeries) value;
            return super.getListCellRendererComponent(
                l, s + " (" + s.size() + ")", index, selected, focus); // NON-NLS
          }
        });
    list.addMouseListener(
        new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent e) {
            int index = list.locationToIndex(e.getPoint());
            if (e.getClickCount() == 2 && index >= 0) {
              opener.accept(series.get(index));
            }
          }
        });
    text.setFont(text.getFont().deriveFont(Font.BOLD));
    add(text, BorderLayout.NORTH);
    add(list, BorderLayout.CENTER);
    updateText();
    updateSeries();
  }

  /** Refreshes the text: the study's date and description, and the received count if any. */
  public void updateText() {
    String label = study.toString();
    if (study.getTagValue(RECEIVED_IMAGES) instanceof Integer received) {
      label += " — " + received + " received"; // NON-NLS
    }
    text.setText(label);
  }

  /** Shows the study's current series. */
  void updateSeries() {
    series.clear();
    for (MediaSeriesGroup item : model.getChildren(study)) {
      if (item instanceof DicomSeries s) {
        series.addElement(s);
      }
    }
  }
}
