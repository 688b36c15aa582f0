package org.almelin.dicom.receive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.api.explorer.DataExplorerView;
import org.almelin.core.api.gui.util.GuiExecutor;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.api.media.data.MediaSeriesGroupNode;
import org.almelin.core.api.service.BundlePreferences;
import org.almelin.core.ui.editor.SeriesViewerFactory;
import org.almelin.core.ui.editor.TabFocusPolicy;
import org.almelin.core.ui.editor.ViewerOpenOptions;
import org.almelin.core.ui.editor.ViewerPlacement;
import org.almelin.core.ui.editor.ViewerPluginBuilder;
import org.almelin.core.util.PropertiesUtil;
import org.almelin.dicom.codec.DicomSeries;
import org.almelin.dicom.codec.TagD;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.HangingProtocols;
import org.almelin.dicom.explorer.LoadLocalDicom;
import org.almelin.dicom.explorer.PluginOpeningStrategy;
import org.almelin.dicom.explorer.index.StudiesHome;
import org.almelin.dicom.explorer.library.StoreNaming;
import org.almelin.dicom.explorer.library.StoredInstance;
import org.almelin.dicom.explorer.library.StoredStudy;
import org.almelin.dicom.explorer.library.StudyLibrary;
import org.almelin.dicom.explorer.library.StudyStore;
import org.almelin.dicom.explorer.main.DicomExplorer;
import org.almelin.dicom.explorer.main.StudyPane;

/**
 * Owns the running {@link DicomReceiver} and its settings. It restarts the receiver when the
 * settings change, loads received instances into the explorer in batches and reports arrivals and
 * problems to the user.
 */
@Component(immediate = true, service = ReceiveService.class)
public class ReceiveService implements ReceiveListener {
  private static final Logger LOGGER = LoggerFactory.getLogger(ReceiveService.class);

  private static final String SETTINGS_FILE = "receive.properties";

  /** Received instances are loaded into the explorer at most this often. */
  private static final long BATCH_INTERVAL_MS = 1000;

  /** A given kind of trouble is announced on screen at most this often. */
  private static final long PROBLEM_REPEAT_MS = 60_000;

  /**
   * Set only after the executors and timer exist, and cleared first in deactivate, so get() never
   * returns a service whose executors are already shut down.
   */
  private static volatile ReceiveService instance;

  private final Object batchLock = new Object();
  /**
   * Guarded by batchLock. Insertion order keeps studies in first-arrival order for the batch load
   * and the arrival messages.
   */
  private final Map<String, List<File>> pendingByStudy = new LinkedHashMap<>();

  /** Instances received so far, per study, for the arrival message. */
  private final Map<String, Integer> receivedByStudy = new LinkedHashMap<>();

  /**
   * Guarded by its own monitor because onProblem can be called from several threads at once.
   */
  private final Map<ReceiveProblem, Long> lastProblemTime = new EnumMap<>(ReceiveProblem.class);
  private ScheduledExecutorService batchTimer;
  /**
   * Single thread, so restarts run one at a time in submission order and a stop can never
   * interleave with another start.
   */
  private ExecutorService lifecycle;

  private Path settingsFile;
  private volatile ReceiveSettings settings = ReceiveSettings.defaults();
  private volatile DicomReceiver receiver;
  /** Messages key of the last start failure, or {@code null} while the receiver can run. */
  private volatile String startError;

  /** The service instance, or empty while the bundle is not started. */
  public static Optional<ReceiveService> get() {
    return Optional.ofNullable(instance);
  }

  @Activate
  protected void activate(ComponentContext context) {
    settingsFile = BundlePreferences.getFileInDataFolder(context.getBundleContext(), SETTINGS_FILE);
    Properties properties = new Properties();
    // A missing or unreadable file leaves the properties empty, which fromProperties turns into
    // the defaults.
    if (Files.isReadable(settingsFile)) {
      PropertiesUtil.loadProperties(settingsFile, properties);
    }
    settings = ReceiveSettings.fromProperties(properties);
    batchTimer =
        Executors.newSingleThreadScheduledExecutor(daemon("dicom-receive-batch")); // NON-NLS
    lifecycle = Executors.newSingleThreadExecutor(daemon("dicom-receive-lifecycle")); // NON-NLS
    // A fixed delay means a slow batch postpones the next run instead of stacking runs. The first
    // run happens one interval after activation.
    batchTimer.scheduleWithFixedDelay(
        this::loadPending, BATCH_INTERVAL_MS, BATCH_INTERVAL_MS, TimeUnit.MILLISECONDS);
    // Published before the first restart is queued, so the instance == this check in
    // restartAndRefresh passes.
    instance = this;
    StudiesHome.registerReceive(Messages.getString("receive.title"), this::statusLine);
    lifecycle.execute(this::restartAndRefresh);
  }

  @Deactivate
  protected void deactivate() {
    // Cleared first so that a restart still running on the lifecycle thread skips re-registering
    // the card removed below and stops the receiver it started.
    instance = null;
    StudiesHome.registerReceive(null, () -> ""); // drop the Studies Home card, if any
    stopReceiver();
    batchTimer.shutdownNow();
    lifecycle.shutdownNow();
  }

  private static ThreadFactory daemon(String name) {
    return Thread.ofPlatform().name(name).daemon().factory();
  }

  public ReceiveSettings settings() {
    return settings;
  }

  /**
   * Applies {@code newSettings}, persists them and (re)starts the receiver accordingly — off the
   * calling thread. {@code whenDone} runs on the EDT once the attempt finished (success or error).
   * The settings are kept even when the start fails.
   */
  public void apply(ReceiveSettings newSettings, Runnable whenDone) {
    settings = newSettings;
    PropertiesUtil.storeProperties(settingsFile, newSettings.toProperties(), null);
    lifecycle.execute(
        () -> {
          restartAndRefresh();
          // This runs after restart returns, so whenDone sees the new state, including a failure
          // recorded in startError.
          GuiExecutor.execute(whenDone);
        });
  }

  /** Receiver state as one line. */
  public String statusText() {
    // The volatile field is read once so the senders check, the AE title and the port all come
    // from the same settings.
    ReceiveSettings current = settings;
    if (startError != null) {
      return Messages.getString("receive.status.failed").formatted(Messages.getString(startError));
    }
    if (!isRunning()) {
      return Messages.getString("receive.status.off");
    }
    // This is reached only when the receiver runs, so a stopped receiver never reports missing
    // senders.
    if (current.allowedSenders().isEmpty()) {
      return Messages.getString("receive.status.no.senders");
    }
    return Messages.getString("receive.status.running")
        .formatted(current.aeTitle(), current.port());
  }

  private String statusLine() {
    return Messages.getString("receive.title") + ": " + statusText();
  }

  public boolean isRunning() {
    // A local copy is needed because stopReceiver may null the field between the null check and
    // the call.
    DicomReceiver active = receiver;
    return active != null && active.isRunning();
  }

  /** Why the last start failed, as a messages key — empty when the receiver can run. */
  public Optional<String> startError() {
    return Optional.ofNullable(startError);
  }

  /** The local archive the current settings write to. */
  public StudyStore store() {
    return StudyLibrary.getInstance()
        .useRoot(settings.storageFolder(), settings.includeNameInFileNames());
  }

  private void restartAndRefresh() {
    restart();
    // Once deactivate has cleared instance, re-registering here would bring back the card it
    // removed, and a receiver started after its stopReceiver would keep listening: stop it here.
    if (instance == this) {
      StudiesHome.registerReceive(Messages.getString("receive.title"), this::statusLine);
    } else {
      stopReceiver();
    }
  }

  /**
   * Stops any running receiver and starts a fresh one if the settings are enabled. A start error is
   * both announced on screen and remembered for {@link #statusText()}.
   */
  private void restart() {
    stopReceiver();
    // Reset before the enabled check, so turning the receiver off also clears an old failure.
    startError = null;
    if (!settings.enabled()) {
      return;
    }
    DicomReceiver newReceiver = new DicomReceiver(settings, this, store());
    try {
      newReceiver.start();
      // The field is assigned only after a successful start, so isRunning never sees a receiver
      // that failed to start.
      receiver = newReceiver;
    } catch (ReceiveStartException e) {
      startError = e.messageKey();
      ReceiveToast.showMessage(Messages.getString(e.messageKey()));
    }
  }

  private void stopReceiver() {
    DicomReceiver active = receiver;
    // The field is cleared before stopping, so isRunning already reports off while stop is in
    // progress.
    receiver = null;
    if (active != null) {
      active.stop();
    }
  }

  @Override
  public void onStored(StoredInstance instance) {
    // Queued for the next batch load into the explorer.
    synchronized (batchLock) {
      pendingByStudy.computeIfAbsent(instance.studyUid(), k -> new ArrayList<>()).add(instance.file().toFile());
    }
  }

  @Override
  public void onProblem(ReceiveProblem problem, String detail) {
    long now = System.currentTimeMillis();
    synchronized (lastProblemTime) {
      Long last = lastProblemTime.get(problem);
      // This throttles per kind of problem. For example, with a report shown at 0 ms, another at
      // 59 999 ms is dropped and one at 60 000 ms is shown. The time is updated only when a report
      // is shown, so a steady stream appears once a minute.
      if (last != null && now - last < PROBLEM_REPEAT_MS) {
        return;
      }
      lastProblemTime.put(problem, now);
    }
    // Called outside the lock because showMessage only queues work onto the EDT.
    ReceiveToast.showMessage(Messages.getString(problem.messageKey()).formatted(detail));
  }

  /** The DICOM explorer view, or empty when it is not available. */
  private Optional<DicomExplorer> explorer() {
    DataExplorerView view = GuiUtils.getUICore().getExplorerPlugin(DicomExplorer.NAME);
    return view instanceof DicomExplorer explorer ? Optional.of(explorer) : Optional.empty();
  }

  /** Periodic task: loads the queued instances and reports each affected study. */
  private void loadPending() {
    try {
      loadPendingBatch();
    } catch (RuntimeException e) {
      // An exception would cancel the scheduled task.
      LOGGER.error(
          "Cannot add received images to the explorer: {}", e.getClass().getName()); // NON-NLS
    }
  }

  private void loadPendingBatch() {
    Optional<DicomExplorer> explorer = explorer();
    // The check runs before the queue is taken, so without an explorer the instances stay queued
    // for the next tick.
    if (explorer.isEmpty()) {
      return;
    }
    Map<String, List<File>> batch;
    synchronized (batchLock) {
      if (pendingByStudy.isEmpty()) {
        return; // no new instance: the timer wakes up every second and must not enqueue for nothing
      }
      // Copy and clear under the lock so onStored can keep queuing while this batch loads.
      batch = new LinkedHashMap<>(pendingByStudy);
      pendingByStudy.clear();
    }
    File[] files = batch.values().stream().flatMap(Collection::stream).toArray(File[]::new);
    LOGGER.info("Received {} images in {} studies", files.length, batch.size()); // NON-NLS
    DicomExplorer view = explorer.get();
    DicomModel.LOADING_EXECUTOR.execute(
        () -> {
          load(files, view.getDataExplorerModel());
          // The instances are only in the model once the executor has run them.
          batch.forEach((study, list) -> countArrival(view, study, list.size()));
        });
  }

  /** Imports the files into the model synchronously on the calling thread. */
  private static void load(File[] files, DicomModel model) {
    PluginOpeningStrategy strategy =
        new PluginOpeningStrategy(HangingProtocols.OpeningViewer.NONE, false);
    strategy.setFullImportSession(false);
    new LoadLocalDicom(files, false, model, strategy).run();
  }

  /**
   * Accumulates the received instances of the study and reports the total. Nothing is shown when
   * the model does not know the study.
   */
  private void countArrival(DicomExplorer view, String studyUid, int count) {
    int total;
    synchronized (receivedByStudy) {
      // This is a running total per study. For example, batches of 3 and then 2 give 5. It is
      // counted even when the model lacks the study, so a later message includes these instances.
      total = receivedByStudy.merge(studyUid, count, Integer::sum);
    }
    DicomModel model = view.getDataExplorerModel();
    MediaSeriesGroup study = model.getStudyNode(studyUid);
    if (study == null) {
      return;
    }
    MediaSeriesGroup patient = model.getParent(study, DicomModel.patient);
    GuiExecutor.execute(
        () -> {
          // Tags and Swing components are updated only on the EDT.
          study.setTag(StudyPane.RECEIVED_IMAGES, total);
          StudyPane pane = view.getPaneManager().getStudyPane(study);
          if (pane != null) {
            pane.updateText();
          }
          ReceiveToast.showArrival(
              Messages.getString("receive.toast.received").formatted(total, patient),
              () -> show(view, study));
        });
  }

  private static void show(DicomExplorer view, MediaSeriesGroup study) {
    DicomModel model = view.getDataExplorerModel();
    MediaSeriesGroup patient = model.getParent(study, DicomModel.patient);
    // The study may have been removed from the model since the arrival, for example by
    // deleteStudies.
    if (patient == null) {
      return;
    }
    view.selectPatient(patient);
    // Opens only the first visible series that has a viewer factory, then stops.
    for (MediaSeriesGroup item : model.getChildren(study)) {
      if (item instanceof DicomSeries series && !DicomModel.isHiddenModality(series)) {
        SeriesViewerFactory factory = GuiUtils.getUICore().getViewerFactory(series.getMimeType());
        if (factory != null) {
          ViewerOpenOptions options =
              ViewerOpenOptions.builder()
                  .placement(ViewerPlacement.newTab())
                  .tabFocusPolicy(TabFocusPolicy.foreground())
                  .build();
          new ViewerPluginBuilder(factory, List.of(series), model, options).open();
          return;
        }
      }
    }
  }

  /** Loads the study's stored folder into the explorer and opens the study in a viewer. */
  public void showStudyFolder(StoredStudy received) {
    Optional<DicomExplorer> explorer = explorer();
    if (explorer.isEmpty()) {
      return;
    }
    DicomExplorer view = explorer.get();
    DicomModel model = view.getDataExplorerModel();
    DicomModel.LOADING_EXECUTOR.execute(
        () -> {
          load(new File[] {received.folder().toFile()}, model);
          // The study is only in the model once the executor has run.
          findStudy(model, received.studyKey())
              .ifPresent(study -> GuiExecutor.execute(() -> show(view, study)));
        });
  }

  private static Optional<MediaSeriesGroup> findStudy(DicomModel model, String studyKey) {
    for (MediaSeriesGroup patient : model.getChildren(MediaSeriesGroupNode.rootNode)) {
      for (MediaSeriesGroup study : model.getChildren(patient)) {
        Object uid = study.getTagValue(TagD.getUID(TagD.Level.STUDY));
        // Matched through StoreNaming.studyKey because a StoredStudy carries the key, not the raw
        // UID.
        if (uid instanceof String text && studyKey.equals(StoreNaming.studyKey(text))) {
          return Optional.of(study);
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Deletes {@code studies} from the local archive on the loading executor, after closing them in
   * the explorer. {@code whenDone} receives on the EDT whether every folder was deleted.
   */
  public void deleteStudies(List<StoredStudy> studies, Consumer<Boolean> whenDone) {
    // Store and explorer are captured on the calling thread, so a settings change before the task
    // runs does not redirect the deletion.
    StudyStore store = store();
    Optional<DicomExplorer> explorer = explorer();
    DicomModel.LOADING_EXECUTOR.execute(
        () -> {
          boolean deleted = true;
          for (StoredStudy study : studies) {
            // Dropped from the queue first so a pending batch does not reload the study after its
            // folder is deleted.
            forgetArrivals(study.studyKey());
            explorer.ifPresent(view -> closeStudy(view.getDataExplorerModel(), study.studyKey()));
            try {
              store.deleteStudy(study.folder());
            } catch (IOException e) {
              deleted = false;
              LOGGER.warn("Cannot delete a study folder: {}", e.getClass().getSimpleName()); // NON-NLS
            }
          }
          // The lambda needs an effectively final copy of the flag.
          boolean result = deleted;
          GuiExecutor.execute(() -> whenDone.accept(result));
        });
  }

  /** Removes the study from the model, if it is loaded. */
  private static void closeStudy(DicomModel model, String studyKey) {
    findStudy(model, studyKey)
        .ifPresent(
            study ->
                GuiExecutor.invokeAndWait(
                    () -> {
                      model.removeStudy(study);
                    }));
  }

  /** A deleted study should not report its next arrival with the old total. */
  private void forgetArrivals(String studyKey) {
    synchronized (batchLock) {
      // Keys here are study UIDs, so they are compared through the same key function as the stored
      // study.
      pendingByStudy.keySet().removeIf(uid -> studyKey.equals(StoreNaming.studyKey(uid)));
    }
    synchronized (receivedByStudy) {
      receivedByStudy.keySet().removeIf(uid -> studyKey.equals(StoreNaming.studyKey(uid)));
    }
  }
}
