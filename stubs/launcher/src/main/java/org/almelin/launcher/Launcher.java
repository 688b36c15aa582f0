package org.almelin.launcher;

import com.formdev.flatlaf.FlatLightLaf;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import org.almelin.core.api.gui.PreferencesPageFactory;
import org.almelin.core.api.gui.util.AbstractItemDialogPage;
import org.almelin.core.api.gui.util.AppProperties;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.api.gui.util.UiCore;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.HangingProtocols.OpeningViewer;
import org.almelin.dicom.explorer.LoadLocalDicom;
import org.almelin.dicom.explorer.PluginOpeningStrategy;
import org.almelin.dicom.explorer.main.DicomExplorer;
import org.almelin.dicom.receive.ReceivePrefFactory;
import org.almelin.dicom.receive.ReceiveService;
import org.almelin.dicom.viewer3d.View3dFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the start of the viewer host: a main window with the DICOM explorer and the tab
 * area of the viewers, File → Open, Preferences and Exit; it registers the plug-ins' components
 * and loads the files and folders given on the command line.
 */
public final class Launcher {
  private static final Logger LOGGER = LoggerFactory.getLogger(Launcher.class);

  private Launcher() {}

  public static void main(String[] paths) {
    LOGGER.info("Data folder: {}", AppProperties.dataFolder()); // NON-NLS
    FlatLightLaf.setup();
    SwingUtilities.invokeLater(() -> start(paths));
  }

  private static void start(String[] paths) {
    UiCore ui = GuiUtils.getUICore();
    DicomModel model = new DicomModel();
    DicomExplorer explorer = new DicomExplorer(model);
    ui.addExplorerPlugin(explorer);

    JFrame frame = new JFrame(AppProperties.ALMELIN_NAME);
    ui.setApplicationWindow(frame);
    JMenu file = new JMenu("File"); // NON-NLS
    JMenuItem open = new JMenuItem("Open…"); // NON-NLS
    open.addActionListener(e -> openFiles(frame, model));
    JMenuItem preferences = new JMenuItem("Preferences…"); // NON-NLS
    preferences.addActionListener(e -> showPreferences(frame));
    JMenuItem exit = new JMenuItem("Exit"); // NON-NLS
    exit.addActionListener(e -> exit(frame));
    file.add(open);
    file.add(preferences);
    file.addSeparator();
    file.add(exit);
    JMenuBar bar = new JMenuBar();
    bar.add(file);
    frame.setJMenuBar(bar);
    explorer.setPreferredSize(new Dimension(320, 600));
    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, explorer, ui.getViewerArea());
    frame.add(split, BorderLayout.CENTER);
    frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(
        new WindowAdapter() {
          @Override
          public void windowClosing(WindowEvent e) {
            exit(frame);
          }
        });
    frame.setSize(1280, 800);
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);

    // The plug-ins' components, registered as the host's component runtime would.
    ui.addSeriesViewerFactory(new View3dFactory());
    // Components.activate stands in for an OSGi Declarative Services runtime, but does less. DS
    // activates a component once its references are satisfied and hands it a working
    // ComponentContext whose getBundleContext gives the bundle's context. This stub instead
    // activates the component here, at once. It passes a proxy context that answers null to every
    // call, so any code in activate that reads the context gets null.
    Components.activate(new ReceiveService());
    ui.addPreferencesPageFactory(new ReceivePrefFactory());

    if (paths.length > 0) {
      File[] files = Arrays.stream(paths).map(File::new).toArray(File[]::new);
      load(files, model, OpeningViewer.ONE_PATIENT);
    }
  }

  private static void load(File[] files, DicomModel model, OpeningViewer opening) {
    DicomModel.LOADING_EXECUTOR.execute(
        new LoadLocalDicom(files, true, model, new PluginOpeningStrategy(opening, true)));
  }

  private static void openFiles(JFrame frame, DicomModel model) {
    JFileChooser chooser = new JFileChooser();
    chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    chooser.setMultiSelectionEnabled(true);
    if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
      load(chooser.getSelectedFiles(), model, OpeningViewer.NONE);
    }
  }

  /** A dialog with the page of each registered factory. */
  private static void showPreferences(JFrame frame) {
    JDialog dialog = new JDialog(frame, "Preferences", true); // NON-NLS
    List<AbstractItemDialogPage> pages =
        GuiUtils.getUICore().getPreferencesPageFactories().stream()
            .map((PreferencesPageFactory f) -> f.createInstance(new Hashtable<>()))
            .sorted(Comparator.comparingInt(AbstractItemDialogPage::getComponentPosition))
            .toList();
    JTabbedPane tabs = new JTabbedPane();
    for (AbstractItemDialogPage page : pages) {
      // A page taller than the dialog scrolls.
      JScrollPane scroll = new JScrollPane(page);
      scroll.getVerticalScrollBar().setUnitIncrement(16);
      tabs.addTab(page.getTitle(), scroll);
    }
    JButton restore = new JButton("Restore defaults"); // NON-NLS
    JButton apply = new JButton("Apply"); // NON-NLS
    JButton ok = new JButton("OK"); // NON-NLS
    JButton cancel = new JButton("Cancel"); // NON-NLS
    restore.addActionListener(e -> selected(tabs, pages).resetToDefaultValues());
    apply.addActionListener(e -> selected(tabs, pages).closeAdditionalWindow());
    ok.addActionListener(
        e -> {
          pages.forEach(AbstractItemDialogPage::closeAdditionalWindow);
          dialog.dispose();
        });
    cancel.addActionListener(e -> dialog.dispose());
    Runnable buttons =
        () -> {
          AbstractItemDialogPage page = selected(tabs, pages);
          restore.setVisible(page != null && flag(page, "show.restore")); // NON-NLS
          apply.setVisible(page != null && flag(page, "show.apply")); // NON-NLS
        };
    tabs.addChangeListener(e -> buttons.run());
    buttons.run();
    JPanel south = new JPanel(new FlowLayout(FlowLayout.TRAILING));
    List.of(restore, apply, ok, cancel).forEach(south::add);
    if (pages.isEmpty()) {
      dialog.add(new JLabel("No preferences page", SwingConstants.CENTER), BorderLayout.CENTER);
    } else {
      dialog.add(tabs, BorderLayout.CENTER);
    }
    dialog.add(south, BorderLayout.SOUTH);
    dialog.setSize(760, 620);
    dialog.setLocationRelativeTo(frame);
    dialog.setVisible(true);
  }

  private static AbstractItemDialogPage selected(
      JTabbedPane tabs, List<AbstractItemDialogPage> pages) {
    int index = tabs.getSelectedIndex();
    return index < 0 ? null : pages.get(index);
  }

  private static boolean flag(AbstractItemDialogPage page, String key) {
    return Boolean.parseBoolean(page.getProperties().getProperty(key));
  }

  private static void exit(JFrame frame) {
    Components.deactivateAll();
    GuiUtils.getUICore().saveLocalPersistence();
    frame.dispose();
    System.exit(0);
  }
}
