package org.almelin.dicom.receive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import org.almelin.dicom.explorer.library.StoredInstance;
import org.almelin.dicom.explorer.library.StudyLibrary;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The receiver's refusals, each through dcmtk's storescu or echoscu. */
class DicomReceiverTest implements ReceiveListener {
  @TempDir Path temp;
  private final List<StoredInstance> stored = new CopyOnWriteArrayList<>();
  private final List<String> problems = new CopyOnWriteArrayList<>();
  private DicomReceiver receiver;
  private int port;

  @Override
  public void onStored(StoredInstance instance) {
    stored.add(instance);
  }

  @Override
  public void onProblem(ReceiveProblem problem, String detail) {
    problems.add(problem + " " + detail);
  }

  private Path library() {
    return temp.resolve("library");
  }

  private DicomReceiver start(int maxAssociations, long maxBytes, String listen)
      throws Exception {
    // A new free port on every start lets a test restart the receiver without waiting for the old
    // port to be released.
    port = TestDicom.freePort();
    ReceiveSettings settings = new ReceiveSettings(true, ReceiveSettings.DEFAULT_AE_TITLE, port,
        listen, List.of(new AllowedSender(TestDicom.SENDER, "127.0.0.1")), library(),
        maxAssociations, maxBytes, false);
    receiver = new DicomReceiver(settings, this, StudyLibrary.getInstance().useRoot(library(), false));
    receiver.start();
    return receiver;
  }

  private String store(Path file) throws Exception {
    return TestDicom.send("storescu", TestDicom.SENDER, port, file);
  }

  @AfterEach
  void stop() {
    if (receiver != null) {
      receiver.stop();
    }
  }

  @Test
  void unlistedSenderIsRejectedAndReported() throws Exception {
    start(4, 1 << 20, "");
    // OTHER is not in the allowed list, so the association is refused and nothing reaches the
    // library.
    String out = TestDicom.send("storescu", "OTHER", port, TestDicom.write(temp, "1.2.3", "1.2.3.1", "P"));
    assertTrue(out.contains("Calling AE Title Not Recognized"), out);
    TestDicom.await(() -> !problems.isEmpty());
    // The detail is the calling AE title and the peer address joined by @.
    assertEquals(List.of("SENDER_REJECTED OTHER@127.0.0.1"), problems);
    assertTrue(Files.notExists(library().resolve("1.2.3")));
  }

  @Test
  void tooLargeAndUnidentifiedInstancesAreRefused() throws Exception {
    start(4, 200, "");
    // A refused instance makes storescu end with a nonzero exit code, so the output does not start
    // with "0 ".
    assertFalse(store(TestDicom.write(temp, "1.2.3", "1.2.3.1", "P")).startsWith("0 "));
    // The 256 pixel bytes alone exceed the 200-byte limit.
    assertTrue(problems.getFirst().startsWith("FILE_TOO_LARGE 1.2.3.1,"), problems.toString());
    receiver.stop();
    // problems keeps the entries from the first run, so the next check reads the last one.
    start(4, 1 << 20, "");
    // A null study UID leaves StudyInstanceUID out, so the instance is reported as NOT_DICOM.
    assertFalse(store(TestDicom.write(temp, null, "1.2.3.2", "P")).startsWith("0 "));
    assertTrue(problems.getLast().startsWith("NOT_DICOM 1.2.3.2"), problems.toString());
    assertTrue(stored.isEmpty());
  }

  @Test
  void identicalResendIsAcceptedOnceAndOtherContentConflicts() throws Exception {
    start(4, 1 << 20, "");
    Path file = TestDicom.write(temp, "1.2.3", "1.2.3.1", "P");
    store(file);
    // An identical resend adds no second stored report and no problem.
    store(file);
    assertEquals(1, stored.size());
    assertTrue(problems.isEmpty(), problems.toString());
    byte[] kept = Files.readAllBytes(stored.getFirst().file());

    // The same UIDs with another patient ID give different content, which is refused as a conflict
    // while the kept file stays unchanged and alone in its folder.
    store(TestDicom.write(temp, "1.2.3", "1.2.3.1", "OTHER"));
    assertEquals(List.of("CONFLICT 1.2.3.1"), problems);
    assertArrayEquals(kept, Files.readAllBytes(stored.getFirst().file()));
    try (Stream<Path> files = Files.list(stored.getFirst().file().getParent())) {
      assertEquals(1, files.count());
    }
  }

  @Test
  void unwritableFolderIsReported() throws Exception {
    start(4, 1 << 20, "");
    // start created the library folder and it is still empty, so it can be deleted and replaced by
    // a regular file, making the next write fail.
    Files.delete(library());
    Files.writeString(library(), "not a folder");
    store(TestDicom.write(temp, "1.2.3", "1.2.3.1", "P"));
    assertTrue(problems.getFirst().startsWith("FOLDER_NOT_WRITABLE"), problems.toString());
  }

  @Test
  void associationsBeyondTheLimitAreRejected() throws Exception {
    start(1, 1 << 20, "");
    // The idle connection counts toward the limit of 1 as soon as serve begins, so echoscu's
    // connection is the second and is rejected as transient.
    try (Socket idle = new Socket("127.0.0.1", port)) {
      Thread.sleep(200);
      String out = TestDicom.send("echoscu", TestDicom.SENDER, port);
      assertTrue(out.contains("Rejected Transient"), out);
    }
    // Gives the receiver time to notice the closed idle connection and lower its count before the
    // next echo.
    Thread.sleep(200);
    assertTrue(TestDicom.send("echoscu", TestDicom.SENDER, port).startsWith("0 "));
  }

  @Test
  void startFailsOnUnusableFolderOrForeignAddress() throws IOException {
    // A regular file where the folder should be makes createDirectories fail.
    Files.writeString(library(), "not a folder");
    ReceiveStartException folder = assertThrows(ReceiveStartException.class, () -> start(4, 1, ""));
    assertEquals("receive.start.folder", folder.messageKey());
    Files.delete(library());
    // No local interface has this address, so start refuses it before opening the port.
    ReceiveStartException address =
        assertThrows(ReceiveStartException.class, () -> start(4, 1, "192.0.2.1"));
    assertEquals("receive.start.address", address.messageKey());
  }
}
