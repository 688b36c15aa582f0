package org.almelin.core.api.gui.util;

import java.awt.FlowLayout;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import org.almelin.core.api.explorer.DataExplorerView;
import org.almelin.core.api.gui.PreferencesPageFactory;
import org.almelin.core.api.service.WProperties;
import org.almelin.core.ui.editor.SeriesViewer;
import org.almelin.core.ui.editor.SeriesViewerFactory;
import org.almelin.core.ui.editor.ViewerOpenOptions;
import org.almelin.core.util.PropertiesUtil;

/**
 * Stand-in for the viewer host's UI core: the registered explorers, viewer factories and
 * preferences pages, the main window, the local settings and the tab area of the viewers.
 */
public final class UiCore {
  private static final String PERSISTENCE_FILE = "persistence.properties"; // NON-NLS

  private final Map<String, DataExplorerView> explorers = new ConcurrentHashMap<>();
  private final List<SeriesViewerFactory> viewerFactories = new CopyOnWriteArrayList<>();
  private final List<PreferencesPageFactory> pageFactories = new CopyOnWriteArrayList<>();
  private volatile Window applicationWindow;
  private WProperties localPersistence;
  private JTabbedPane viewerArea;

  UiCore() {}

  public DataExplorerView getExplorerPlugin(String name) {
    return name == null ? null : explorers.get(name);
  }

  public void addExplorerPlugin(DataExplorerView view) {
    explorers.put(view.getUIName(), view);
  }

  /** The first registered factory that reads the mime type, or {@code null}. */
  public SeriesViewerFactory getViewerFactory(String mimeType) {
    return viewerFactories.stream()
        .filter(f -> f.canReadMimeType(mimeType))
        .findFirst()
        .orElse(null);
  }

  public void addSeriesViewerFactory(SeriesViewerFactory factory) {
    viewerFactories.add(factory);
  }

  public void addPreferencesPageFactory(PreferencesPageFactory factory) {
    pageFactories.add(factory);
  }

  public List<PreferencesPageFactory> getPreferencesPageFactories() {
    return List.copyOf(pageFactories);
  }

  /** The main window, or {@code null} before it is shown. */
  public Window getApplicationWindow() {
    return applicationWindow;
  }

  public void setApplicationWindow(Window window) {
    applicationWindow = window;
  }

  /** The settings kept in the data folder across runs; see {@link #saveLocalPersistence()}. */
  public synchronized WProperties getLocalPersistence() {
    if (localPersistence == null) {
      localPersistence = new WProperties();
      Path file = AppProperties.dataFolder().resolve(PERSISTENCE_FILE);
      if (Files.isReadable(file)) {
        PropertiesUtil.loadProperties(file, localPersistence);
      }
    }
    return localPersistence;
  }

  public synchronized void saveLocalPersistence() {
    if (localPersistence != null) {
      PropertiesUtil.storeProperties(
          AppProperties.dataFolder().resolve(PERSISTENCE_FILE), localPersistence, null);
    }
  }

  /** The tab area where the viewers open. */
  public synchronized JTabbedPane getViewerArea() {
    if (viewerArea == null) {
      viewerArea = new JTabbedPane();
    }
    return viewerArea;
  }

  /** Shows the viewer in a new closable tab; closing the tab closes the viewer. */
  public void openViewer(SeriesViewer<?> viewer, ViewerOpenOptions options) {
    GuiExecutor.execute(
        () -> {
          JTabbedPane tabs = getViewerArea();
          JComponent component = viewer.getComponent();
          tabs.addTab(viewer.getName(), component);
          JButton close = new JButton("×"); // NON-NLS
          close.setBorderPainted(false);
          close.setContentAreaFilled(false);
          close.addActionListener(
              e -> {
                tabs.remove(component);
                viewer.close();
              });
          JPanel tab = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
          tab.setOpaque(false);
          tab.add(new JLabel(viewer.getName()));
          tab.add(close);
          tabs.setTabComponentAt(tabs.indexOfComponent(component), tab);
          if (options == null || options.tabFocusPolicy().select()) {
            tabs.setSelectedComponent(component);
          }
        });
  }
}
