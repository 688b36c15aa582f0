package org.almelin.dicom.explorer.main;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import org.almelin.core.api.explorer.DataExplorerView;
import org.almelin.core.api.gui.util.GuiExecutor;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.api.media.data.MediaSeriesGroupNode;
import org.almelin.core.ui.editor.SeriesViewerFactory;
import org.almelin.core.ui.editor.ViewerOpenOptions;
import org.almelin.core.ui.editor.ViewerPluginBuilder;
import org.almelin.dicom.codec.DicomSeries;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.index.StudiesHome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the viewer host's DICOM explorer: the status cards, a patient chooser and the
 * chosen patient's studies with their series.
 */
public class DicomExplorer extends JPanel implements DataExplorerView {
  private static final Logger LOGGER = LoggerFactory.getLogger(DicomExplorer.class);

  public static final String NAME = "DICOM Explorer"; // NON-NLS

  private final DicomModel model;
  private final PaneManager paneManager = new PaneManager();
  private final JComboBox<MediaSeriesGroup> patients = new JComboBox<>();
  private final JPanel studies = new JPanel();
  private boolean refreshing;

  public DicomExplorer(DicomModel model) {
    super(new BorderLayout());
    this.model = model;
    studies.setLayout(new BoxLayout(studies, BoxLayout.Y_AXIS));
    JPanel top = new JPanel(new BorderLayout());
    top.add(StudiesHome.getCardPanel(), BorderLayout.NORTH);
    top.add(patients, BorderLayout.SOUTH);
    JPanel holder = new JPanel(new BorderLayout());
    holder.add(studies, BorderLayout.NORTH);
    add(top, BorderLayout.NORTH);
    add(new JScrollPane(holder), BorderLayout.CENTER);
    patients.addActionListener(e -> showStudies());
    model.addModelListener(() -> GuiExecutor.execute(this::refresh));
    refresh();
  }

  @Override
  public String getUIName() {
    return NAME;
  }

  public DicomModel getDataExplorerModel() {
    return model;
  }

  public PaneManager getPaneManager() {
    return paneManager;
  }

  /** Shows the patient's studies. */
  public void selectPatient(MediaSeriesGroup patient) {
    patients.setSelectedItem(patient);
  }

  /** Takes in the model's patients and studies. */
  private void refresh() {
    MediaSeriesGroup selected = (MediaSeriesGroup) patients.getSelectedItem();
    List<MediaSeriesGroup> all = new ArrayList<>(model.getChildren(MediaSeriesGroupNode.rootNode));
    refreshing = true;
    patients.removeAllItems();
    all.forEach(patients::addItem);
    patients.setSelectedItem(all.contains(selected) ? selected : all.isEmpty() ? null : all.get(0));
    refreshing = false;
    Map<MediaSeriesGroup, StudyPane> panes = new HashMap<>();
    for (MediaSeriesGroup patient : all) {
      for (MediaSeriesGroup study : model.getChildren(patient)) {
        StudyPane pane = paneManager.panes.get(study);
        if (pane == null) {
          pane = new StudyPane(study, model, this::open);
        } else {
          pane.updateText();
          pane.updateSeries();
        }
        panes.put(study, pane);
      }
    }
    paneManager.panes = panes;
    showStudies();
  }

  private void showStudies() {
    if (refreshing) {
      return;
    }
    studies.removeAll();
    Object patient = patients.getSelectedItem();
    if (patient instanceof MediaSeriesGroup group) {
      for (MediaSeriesGroup study : model.getChildren(group)) {
        StudyPane pane = paneManager.getStudyPane(study);
        if (pane != null) {
          studies.add(pane);
        }
      }
    }
    studies.revalidate();
    studies.repaint();
  }

  /** Opens the series with the viewer factory registered for its type. */
  private void open(DicomSeries series) {
    SeriesViewerFactory factory = GuiUtils.getUICore().getViewerFactory(series.getMimeType());
    if (factory == null) {
      LOGGER.info("No viewer for {}", series.getMimeType()); // NON-NLS
      return;
    }
    new ViewerPluginBuilder(factory, List.of(series), model, ViewerOpenOptions.builder().build())
        .open();
  }

  /** The study panes of the explorer. */
  public static final class PaneManager {
    private volatile Map<MediaSeriesGroup, StudyPane> panes = Map.of();

    /** The study's pane, or {@code null} when the explorer does not show the study. */
    public StudyPane getStudyPane(MediaSeriesGroup study) {
      return panes.get(study);
    }
  }
}
