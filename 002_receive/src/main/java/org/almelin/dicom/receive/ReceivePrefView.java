/*
 * Builds the receiver's preference page in Swing, fills it from the running service's settings or
 * from the defaults, and on close reads the fields back into a ReceiveSettings that is checked and
 * handed to the service only when it differs. Three panels share the widgets held as fields: the
 * settings with a hidden advanced part, an editable table of allowed senders, and a read-only
 * table of received studies. The port test and the study listing run in SwingWorkers, and their
 * done methods update the labels and tables on the event thread. The studies list is kept beside
 * its table model so that selected rows map back to StoredStudy objects.
 */
package org.almelin.dicom.receive;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.api.gui.util.AbstractItemDialogPage;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.util.FileUtil;
import org.almelin.dicom.explorer.library.StoredStudy;
import org.almelin.dicom.explorer.library.StudyStore;

/**
 * Preference page of the DICOM receiver: its settings, the allowed senders and the studies it
 * received.
 */
public class ReceivePrefView extends AbstractItemDialogPage {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReceivePrefView.class);
  private static final int AE_COLUMNS = 16;
  private static final int ADDRESS_COLUMNS = 16;
  private static final int FOLDER_COLUMNS = 32;
  /**
   * Upper bound of the simultaneous associations spinner, whose lower bound is 1.
   */
  private static final int MAX_CONNECTIONS = 64;
  /**
   * Upper bound of the file size spinner in megabytes, 1048576; show clamps larger stored values
   * to it.
   */
  private static final int MAX_FILE_MB = 1024 * 1024;

  private final JCheckBox enabled = new JCheckBox(Messages.getString("receive.enable"));
  private final JTextField aeTitle = new JTextField(AE_COLUMNS);
  /**
   * Ports range from 1 to 65535, starting at the default port.
   */
  private final JSpinner port = new JSpinner(new SpinnerNumberModel(ReceiveSettings.DEFAULT_PORT, 1, 65_535, 1));
  private final JTextField listenAddress = new JTextField(ADDRESS_COLUMNS);
  private final JTextField folder = new JTextField(FOLDER_COLUMNS);
  private final JSpinner maxAssociations =
      new JSpinner(new SpinnerNumberModel(ReceiveSettings.DEFAULT_MAX_ASSOCIATIONS, 1, MAX_CONNECTIONS, 1));
  /**
   * The limit is edited in megabytes, starting at 1024 and stepping by 64; read turns it back into
   * bytes.
   */
  private final JSpinner maxFileMb = new JSpinner(new SpinnerNumberModel(1024, 1, MAX_FILE_MB, 64));
  private final JCheckBox includeName =
      new JCheckBox(Messages.getString("receive.include.name"));

  /**
   * Cells stay editable so senders are typed straight into the table; read turns the non-empty
   * rows back into AllowedSender entries.
   */
  private final DefaultTableModel sendersModel =
      new DefaultTableModel(
          new Object[] {
            Messages.getString("receive.sender.ae"), Messages.getString("receive.sender.ip")
          },
          0);
  private final JTable sendersTable = new JTable(sendersModel);

  private final JLabel status = new JLabel();
  private final JLabel addresses = new JLabel();
  private final JLabel testResult = new JLabel(" ");
  private final JLabel total = new JLabel();
  /**
   * The cells are not editable because the rows only mirror what the store listed.
   */
  private final DefaultTableModel studiesModel =
      new DefaultTableModel(
          new Object[] {
            Messages.getString("receive.studies.folder"),
            Messages.getString("receive.studies.images"),
            Messages.getString("receive.studies.size")
          },
          0) {
        @Override
        public boolean isCellEditable(int row, int column) {
          return false;
        }
      };
  private final JTable studiesTable = new JTable(studiesModel);

  /**
   * Kept in the same order as the rows of studiesModel, so a model row index is also an index into
   * this list.
   */
  private List<StoredStudy> studies = List.of();

  public ReceivePrefView() {
    super(Messages.getString("receive.title"), 608);
    // grouping digits would turn 11112 into 11.112
    port.setEditor(new JSpinner.NumberEditor(port, "#"));
    // The file size spinner gets the same ungrouped format, so a value such as 1024 shows without
    // a separator.
    maxFileMb.setEditor(new JSpinner.NumberEditor(maxFileMb, "#"));

    add(buildSettingsPanel());
    add(GuiUtils.boxVerticalStrut(15));
    add(buildSendersPanel());
    add(GuiUtils.boxVerticalStrut(15));
    add(buildStudiesPanel());
    add(GuiUtils.boxYLastElement(5));

    // show the apply and restore buttons for this page
    getProperties().setProperty("show.apply", Boolean.TRUE.toString());
    getProperties().setProperty("show.restore", Boolean.TRUE.toString());

    // Loads the service's current settings, or the defaults when no service is running, then fills
    // the status labels and starts listing studies in the background.
    show(ReceiveService.get().map(ReceiveService::settings).orElseGet(ReceiveSettings::defaults));
    refreshStatus();
    refreshStudies();
  }

  private JPanel buildSettingsPanel() {
    JPanel panel = GuiUtils.getVerticalBoxLayoutPanel();
    panel.setBorder(GuiUtils.getTitledBorder(Messages.getString("receive.title")));

    panel.add(
        GuiUtils.getFlowLayoutPanel(new JLabel(Messages.getString("receive.setup.hint"))));
    panel.add(GuiUtils.getFlowLayoutPanel(2, 5, enabled));
    panel.add(row("receive.ae.title", aeTitle));
    panel.add(row("receive.port", port));

    // the local addresses a sending machine can use to reach this one
    panel.add(
        GuiUtils.getFlowLayoutPanel(
            new JLabel(Messages.getString("receive.setup.address") + ": "), addresses));

    JButton test = new JButton(Messages.getString("receive.setup.test"));
    test.addActionListener(e -> testConnection());
    panel.add(
        GuiUtils.getFlowLayoutPanel(new JLabel(Messages.getString("receive.status") + ": "), status, test));
    panel.add(GuiUtils.getFlowLayoutPanel(testResult));

    // advanced settings, hidden until asked for
    JPanel advanced = GuiUtils.getVerticalBoxLayoutPanel();
    advanced.add(row("receive.listen.address", listenAddress));
    JButton browse = new JButton(Messages.getString("receive.browse"));
    browse.addActionListener(e -> chooseFolder());
    advanced.add(
        GuiUtils.getFlowLayoutPanel(new JLabel(Messages.getString("receive.folder")), folder, browse));
    advanced.add(row("receive.max.associations", maxAssociations));
    advanced.add(row("receive.max.file", maxFileMb));
    advanced.add(GuiUtils.getFlowLayoutPanel(2, 5, includeName));
    advanced.add(
        GuiUtils.getFlowLayoutPanel(new JLabel(Messages.getString("receive.include.name.hint"))));
    advanced.setVisible(false);

    JToggleButton showAdvanced = new JToggleButton(Messages.getString("receive.setup.advanced"));
    showAdvanced.addActionListener(
        e -> {
          advanced.setVisible(showAdvanced.isSelected());
          // Revalidates the page so its layout makes room for the advanced panel just shown, or
          // gives the space back when it is hidden.
          revalidate();
        });
    panel.add(GuiUtils.getFlowLayoutPanel(showAdvanced));
    panel.add(advanced);
    return panel;
  }

  /** Checks in the background whether something answers on the chosen port of the local machine. */
  private void testConnection() {
    // The port is read on the event thread before the worker starts, because Swing widgets are not
    // meant to be read from the background thread; the same value fills the result message.
    int portToTest = (Integer) port.getValue();
    testResult.setText(Messages.getString("receive.setup.testing"));
    new SwingWorker<Boolean, Void>() {
      @Override
      protected Boolean doInBackground() {
        // Probes the loopback address, so a positive result only shows that something on this
        // machine listens on the port, not that other machines can reach it.
        return ReceiveNetwork.isListening("127.0.0.1", portToTest);
      }

      @Override
      protected void done() {
        boolean listening;
        try {
          // get returns the worker's result, or throws when doInBackground failed or the wait was
          // interrupted.
          listening = get();
        } catch (Exception e) {
          // the test itself failing is a negative result shown plainly, not a crash
          if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
          }
          listening = false;
        }
        // The chosen message is formatted with the tested port, so for port 11112 that number
        // appears in the text.
        testResult.setText(Messages.getString(listening ? "receive.setup.ok" : "receive.setup.none")
            .formatted(portToTest));
      }
    }.execute();
  }

  private static JPanel row(String labelKey, JComponent field) {
    return GuiUtils.getFlowLayoutPanel(
        new JLabel(Messages.getString(labelKey)), field);
  }

  private JPanel buildSendersPanel() {
    JPanel panel = GuiUtils.getVerticalBoxLayoutPanel();
    panel.setBorder(GuiUtils.getTitledBorder(Messages.getString("receive.senders")));

    JScrollPane scroll = new JScrollPane(sendersTable);
    scroll.setPreferredSize(GuiUtils.getDimension(420, 90));
    panel.add(scroll);

    JButton add = new JButton(Messages.getString("receive.add"));
    // Adds an empty row for the user to fill; read skips rows whose cells are both left empty.
    add.addActionListener(e -> sendersModel.addRow(new Object[] {"", ""}));
    JButton remove = new JButton(Messages.getString("receive.remove"));
    remove.addActionListener(e -> removeSelectedSenders());
    panel.add(GuiUtils.getFlowLayoutPanel(add, remove));
    return panel;
  }

  private JPanel buildStudiesPanel() {
    JPanel panel = GuiUtils.getVerticalBoxLayoutPanel();
    panel.setBorder(GuiUtils.getTitledBorder(Messages.getString("receive.studies")));
    panel.add(GuiUtils.getFlowLayoutPanel(total));

    JScrollPane scroll = new JScrollPane(studiesTable);
    scroll.setPreferredSize(GuiUtils.getDimension(420, 130));
    panel.add(scroll);

    JButton show = new JButton(Messages.getString("receive.show"));
    show.addActionListener(e -> showSelected());
    JButton open = new JButton(Messages.getString("receive.open.folder"));
    open.addActionListener(e -> openFolder());
    JButton refresh = new JButton(Messages.getString("receive.refresh"));
    refresh.addActionListener(e -> refreshStudies());
    panel.add(GuiUtils.getFlowLayoutPanel(show, open, refresh));
    return panel;
  }

  /**
   * Copies every setting into its widget and rebuilds the senders table from scratch, so calling
   * it again, as the restore button does, discards unsaved edits.
   */
  private void show(ReceiveSettings s) {
    enabled.setSelected(s.enabled());
    aeTitle.setText(s.aeTitle());
    port.setValue(s.port());
    listenAddress.setText(s.listenAddress());
    folder.setText(s.storageFolder().toString());
    maxAssociations.setValue(s.maxAssociations());
    // Clamped to the spinner maximum before the int cast, so the value stays within the spinner's
    // range.
    maxFileMb.setValue((int) Math.min(s.maxFileSizeMb(), MAX_FILE_MB));
    includeName.setSelected(s.includeNameInFileNames());

    sendersModel.setRowCount(0);
    for (AllowedSender sender : s.allowedSenders()) {
      sendersModel.addRow(new Object[] {sender.aeTitle(), sender.ipAddress()});
    }
  }

  private ReceiveSettings read() {
    // Ends an edit still open in the senders table so the text being typed reaches the model;
    // without this the last typed cell would be read as its old value.
    if (sendersTable.isEditing()) {
      sendersTable.getCellEditor().stopCellEditing();
    }
    List<AllowedSender> senders = new ArrayList<>();
    for (int i = 0; i < sendersModel.getRowCount(); i++) {
      String ae = String.valueOf(sendersModel.getValueAt(i, 0)).trim();
      String ip = String.valueOf(sendersModel.getValueAt(i, 1)).trim();
      // A row with only one cell filled is still kept, which leaves its validity to be judged
      // later; only rows empty in both cells are dropped.
      if (!ae.isEmpty() || !ip.isEmpty()) {
        senders.add(new AllowedSender(ae, ip));
      }
    }
    // An empty folder field falls back to the default storage folder; Path.of can throw
    // InvalidPathException, which closeAdditionalWindow catches.
    String folderText = folder.getText().trim();
    // The megabytes become bytes with long factors, for example 1024 MB gives 1024 * 1024 * 1024 =
    // 1073741824, a product the long type holds without overflow.
    return new ReceiveSettings(
        enabled.isSelected(),
        aeTitle.getText().trim(),
        (Integer) port.getValue(),
        listenAddress.getText(),
        senders,
        folderText.isEmpty() ? ReceiveSettings.defaultStorageFolder() : Path.of(folderText),
        (Integer) maxAssociations.getValue(),
        ((Integer) maxFileMb.getValue()) * 1024L * 1024L,
        includeName.isSelected());
  }

  /**
   * Applies the settings when they changed, and reports invalid ones instead of applying them.
   */
  @Override
  public void closeAdditionalWindow() {
    // Without a running service there is nothing to apply to, so the page closes without saving.
    Optional<ReceiveService> service = ReceiveService.get();
    if (service.isEmpty()) {
      return;
    }
    ReceiveSettings settings;
    try {
      settings = read();
    } catch (InvalidPathException e) {
      // the folder text is not a usable path
      showError(Messages.getString("receive.start.folder"));
      return;
    }
    // firstError yields a message key, which is looked up before it is shown.
    Optional<String> error = settings.firstError();
    if (error.isPresent()) {
      showError(Messages.getString(error.get()));
      return;
    }
    // Unchanged settings are not passed to apply; the callback given to it refreshes the status
    // label and the studies table.
    if (!settings.equals(service.get().settings())) {
      service.get().apply(settings, () -> {
        refreshStatus();
        refreshStudies();
      });
    }
  }

  @Override
  public void resetToDefaultValues() {
    // Only refills the widgets; nothing is applied until the page is closed.
    show(ReceiveSettings.defaults());
  }

  private void refreshStatus() {
    // Without a service the status reads as off; the local addresses are listed again on each
    // call.
    status.setText(ReceiveService.get().map(ReceiveService::statusText).orElseGet(() -> Messages.getString("receive.status.off")));
    List<String> found = ReceiveNetwork.localAddresses();
    addresses.setText(found.isEmpty() ? Messages.getString("receive.setup.no.address") : String.join(", ", found));
  }

  private void refreshStudies() {
    Optional<ReceiveService> service = ReceiveService.get();
    if (service.isEmpty()) {
      return;
    }
    // The store is fetched on the event thread, and only the listing runs in the background.
    StudyStore store = service.get().store();
    new SwingWorker<List<StoredStudy>, Void>() {
      @Override
      protected List<StoredStudy> doInBackground() throws IOException {
        return store.listStudies();
      }

      @Override
      protected void done() {
        try {
          // done runs on the event thread, so the table model is changed there and not in
          // doInBackground.
          showStudies(get());
        } catch (Exception e) {
          // restore the interrupt flag
          if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
          }
          // Only the exception class name is logged, and the table is emptied so that it shows no
          // stale rows.
          LOGGER.warn("Cannot list the received studies: {}", e.getClass().getSimpleName());
          showStudies(List.of());
        }
      }
    }.execute();
  }

  private void showStudies(List<StoredStudy> list) {
    studies = list;
    studiesModel.setRowCount(0);
    // Running byte total for the label, summed from each study's own size, which each row also
    // shows in readable form.
    long bytes = 0;
    for (StoredStudy study : list) {
      bytes += study.sizeBytes();
      studiesModel.addRow(
          new Object[] {
            study.folder().getFileName().toString(),
            study.images(),
            FileUtil.humanReadableByte(study.sizeBytes(), false)
          });
    }
    total.setText(
        Messages.getString("receive.studies.total")
            .formatted(list.size(), FileUtil.humanReadableByte(bytes, false)));
  }

  private List<StoredStudy> selectedStudies() {
    List<StoredStudy> selected = new ArrayList<>();
    for (int row : studiesTable.getSelectedRows()) {
      // convertRowIndexToModel maps a view row to its model row, which is also its index in
      // studies.
      selected.add(studies.get(studiesTable.convertRowIndexToModel(row)));
    }
    return selected;
  }

  private void showSelected() {
    // Each selected study goes to the service's showStudyFolder; nothing happens without a service
    // or a selection.
    ReceiveService.get().ifPresent(s -> selectedStudies().forEach(s::showStudyFolder));
  }

  private void openFolder() {
    List<StoredStudy> selected = selectedStudies();
    ReceiveService.get()
        .ifPresent(
            s ->
                GuiUtils.openSystemExplorer(
                    this, selected.isEmpty() ? s.settings().storageFolder() : selected.getFirst().folder()));
  }

  private void removeSelectedSenders() {
    int[] rows = sendersTable.getSelectedRows();
    // Removes from the last selected row backward, so that each removal leaves the indexes of the
    // rows still to remove unchanged.
    for (int i = rows.length - 1; i >= 0; i--) {
      sendersModel.removeRow(sendersTable.convertRowIndexToModel(rows[i]));
    }
  }

  private void chooseFolder() {
    // The chooser starts at the folder currently typed in the field.
    JFileChooser chooser = new JFileChooser(folder.getText());
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      // The chosen path only fills the field; it is checked and applied when the page closes.
      folder.setText(chooser.getSelectedFile().getPath());
    }
  }

  private void showError(String message) {
    // Shows a modal error dialog titled with the page title.
    JOptionPane.showMessageDialog(
        this, message, Messages.getString("receive.title"), JOptionPane.ERROR_MESSAGE);
  }
}
