/*
 * Tests ReceiveService end to end, joined to a DICOM explorer whose model is shared by every test.
 * activate writes enabled settings to receive.properties in a temporary data folder, points the
 * almelin.data system property at it, activates a new service and waits until it runs or reports a
 * start error. Images are sent with dcmtk tools, and the tests then read the explorer model, the
 * library listing, the status text, the saved settings and the labels of Swing windows. Each test
 * deactivates its service afterwards.
 */
package org.almelin.dicom.receive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.util.PropertiesUtil;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.library.StoredStudy;
import org.almelin.dicom.explorer.main.DicomExplorer;
import org.almelin.dicom.explorer.main.StudyPane;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.service.component.ComponentContext;

/** The receiver's jobs through ReceiveService, joined to the explorer as the launcher joins them. */
class ReceiveServiceTest {
  /**
   * Static, so it outlives each test; the tests use distinct study UIDs so that study nodes from
   * earlier tests do not get in the way.
   */
  private static final DicomModel MODEL = new DicomModel();
  /**
   * Every method called on this context answers null.
   */
  private static final ComponentContext CONTEXT = (ComponentContext) Proxy.newProxyInstance(
      ReceiveServiceTest.class.getClassLoader(), new Class<?>[] {ComponentContext.class},
      (proxy, method, args) -> null);
  @TempDir Path data;
  private ReceiveService service;
  private int port;

  @BeforeAll
  static void registerExplorer() {
    // Registered once for the whole class, so received studies reach MODEL.
    GuiUtils.getUICore().addExplorerPlugin(new DicomExplorer(MODEL));
  }

  /** Writes enabled settings in a fresh data folder and activates the service on them. */
  private void activate() throws Exception {
    // Set before activation so the service reads and writes its settings in this test's folder.
    System.setProperty("almelin.data", data.toString());
    // A port already set is kept, which lets the failed-start test choose a port that is taken.
    if (port == 0) {
      port = TestDicom.freePort();
    }
    ReceiveSettings settings = new ReceiveSettings(true, ReceiveSettings.DEFAULT_AE_TITLE, port,
        "", List.of(new AllowedSender(TestDicom.SENDER, "127.0.0.1")),
        data.resolve("library"), 4, 1 << 20, true);
    try (OutputStream out = Files.newOutputStream(data.resolve("receive.properties"))) {
      settings.toProperties().store(out, null);
    }
    service = new ReceiveService();
    service.activate(CONTEXT);
    // Activation continues in the background, so the test waits for either outcome.
    TestDicom.await(() -> service.isRunning() || service.startError().isPresent());
  }

  @AfterEach
  void deactivate() {
    service.deactivate();
  }

  private Integer receivedImages(String studyUid) {
    MediaSeriesGroup study = MODEL.getStudyNode(studyUid);
    // Null when the model has no node for the study yet.
    return study == null ? null : (Integer) study.getTagValue(StudyPane.RECEIVED_IMAGES);
  }

  @Test
  void receivedImagesLandInTheLibraryAndTheExplorer() throws Exception {
    activate();
    assertEquals("running as AOVIEWER on port " + port, service.statusText());
    String out = TestDicom.send("storescu", TestDicom.SENDER, port,
        TestDicom.write(data, "1.2.7", "1.2.7.1", "P"), TestDicom.write(data, "1.2.7", "1.2.7.2", "P"));
    assertTrue(out.startsWith("0 "), out);
    // The explorer count updates asynchronously, so the test polls for 2.
    TestDicom.await(() -> Integer.valueOf(2).equals(receivedImages("1.2.7")));
    assertEquals(2, receivedImages("1.2.7"));
    StoredStudy study = service.store().listStudies().getFirst();
    // The folder name joins the patient name DOE^JANE, written with a dash, and the study UID.
    assertEquals("DOE-JANE_1.2.7", study.folder().getFileName().toString());
    assertEquals(2, study.images());
  }

  @Test
  void deleteStudiesClosesThemAndRemovesTheirFolders() throws Exception {
    activate();
    TestDicom.send("storescu", TestDicom.SENDER, port, TestDicom.write(data, "1.2.8", "1.2.8.1", "P"));
    TestDicom.await(() -> receivedImages("1.2.8") != null);
    List<StoredStudy> studies = service.store().listStudies();
    CompletableFuture<Boolean> done = new CompletableFuture<>();
    // The callback receives whether the deletion succeeded.
    service.deleteStudies(studies, done::complete);
    assertTrue(done.get(10, TimeUnit.SECONDS));
    assertTrue(Files.notExists(studies.getFirst().folder()));
    assertNull(MODEL.getStudyNode("1.2.8"));
  }

  @Test
  void applyingASettingThatKeepsThePortLeavesTheReceiverRunning() throws Exception {
    activate();
    // Ten applies that change only the size limit, from 2 MiB at i = 1 to 11 MiB at i = 10,
    // keeping the same port.
    for (int i = 1; i <= 10; i++) {
      ReceiveSettings s = service.settings();
      CompletableFuture<Void> done = new CompletableFuture<>();
      service.apply(new ReceiveSettings(true, s.aeTitle(), s.port(), "", s.allowedSenders(),
          s.storageFolder(), s.maxAssociations(), (i + 1L) << 20, true), () -> done.complete(null));
      done.get(10, TimeUnit.SECONDS);
      assertTrue(service.isRunning(), service.statusText());
      String out = TestDicom.send("echoscu", TestDicom.SENDER, port);
      // An answered echo shows the receiver still listens after each apply.
      assertTrue(out.startsWith("0 "), out);
    }
  }

  @Test
  void deactivatingWhileTheReceiverStartsStopsIt() throws Exception {
    activate();
    // The second service reads the same saved settings, so it starts a receiver on the same port.
    service.deactivate();
    service = new ReceiveService();
    service.activate(CONTEXT); // its restart is still starting the receiver
    service.deactivate();
    TestDicom.await(() -> Thread.getAllStackTraces().keySet().stream()
        .noneMatch(t -> t.getName().equals("dicom-receive-lifecycle")));
    // Nothing listens on the port any more, so connecting is refused.
    assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
  }

  @Test
  void aFailedStartShowsInTheStatusAndKeepsTheSettings() throws Exception {
    // The port stays bound by this socket during activation, so the service's bind fails.
    try (ServerSocket taken = new ServerSocket(TestDicom.freePort())) {
      port = taken.getLocalPort();
      activate();
    }
    // The status text gives the port failure, and the configured port is still in the settings.
    assertEquals("failed: The port is in use or cannot be opened.", service.statusText());
    assertEquals(port, service.settings().port());
  }

  @Test
  void thePageListsTheReceivedStudiesAndAppliesRestoredDefaults() throws Exception {
    activate();
    TestDicom.send("storescu", TestDicom.SENDER, port, TestDicom.write(data, "1.2.9", "1.2.9.1", "P"));
    TestDicom.await(() -> receivedImages("1.2.9") != null);
    ReceivePrefView[] page = new ReceivePrefView[1];
    SwingUtilities.invokeAndWait(() -> page[0] = new ReceivePrefView());
    // The page fills its study summary asynchronously, so the test polls its labels.
    TestDicom.await(() -> labels(page[0]).stream().anyMatch(t -> t.startsWith("1 studies, ")));
    assertTrue(labels(page[0]).stream().anyMatch(t -> t.startsWith("1 studies, ")));

    SwingUtilities.invokeAndWait(() -> {
      // After the reset and the close, the test expects the service to stop and both its settings
      // and the saved file to equal the defaults.
      page[0].resetToDefaultValues();
      page[0].closeAdditionalWindow();
    });
    TestDicom.await(() -> !service.isRunning());
    assertEquals(ReceiveSettings.defaults(), service.settings());
    assertEquals(ReceiveSettings.defaults(), ReceiveSettings.fromProperties(
        PropertiesUtil.loadProperties(data.resolve("receive.properties"), new Properties())));
  }

  @Test
  void eachKindOfProblemIsShownOnceAMinute() throws Exception {
    activate();
    JFrame frame = new JFrame();
    SwingUtilities.invokeAndWait(() -> {
      frame.setSize(600, 400);
      frame.setVisible(true);
    });
    // The toast is shown over the application window, so one must be set and visible.
    GuiUtils.getUICore().setApplicationWindow(frame);
    try {
      service.onProblem(ReceiveProblem.DISK_FULL, "first");
      assertTrue(toastText().contains("first"));
      service.onProblem(ReceiveProblem.DISK_FULL, "second");
      assertTrue(toastText().contains("first"));
      service.onProblem(ReceiveProblem.CONFLICT, "third");
      assertTrue(toastText().contains("third"));
    } finally {
      SwingUtilities.invokeAndWait(frame::dispose);
    }
  }

  /** The text of the toast on screen, once the event queue ran the pending work. */
  private static String toastText() throws Exception {
    List<String> texts = new ArrayList<>();
    SwingUtilities.invokeAndWait(() -> {
      for (Window window : Window.getWindows()) {
        if (window instanceof JWindow && window.isShowing()) {
          collect(window, texts);
        }
      }
    });
    return texts.toString();
  }

  /**
   * Reads the labels on the event thread and turns its checked exceptions into unchecked ones so
   * the method can be used inside await conditions.
   */
  private static List<String> labels(Container container) {
    List<String> texts = new ArrayList<>();
    try {
      SwingUtilities.invokeAndWait(() -> collect(container, texts));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    return texts;
  }

  /**
   * A JLabel is itself a Container, so it is matched first and its own children are never visited.
   */
  private static void collect(Container container, List<String> texts) {
    for (Component child : container.getComponents()) {
      if (child instanceof JLabel label) {
        texts.add(label.getText());
      } else if (child instanceof Container inner) {
        collect(inner, texts);
      }
    }
  }
}
