/*
 * Runs a DICOM C-STORE and C-ECHO listener on a TCP port, bound to all local addresses or to one
 * local address. start checks the storage folder, binds the port and starts an accept thread that
 * gives each connection its own daemon thread running serve. serve checks the calling sender, then
 * the called AE title, then the number of concurrent connections, before accepting Verification
 * and storage SOP classes. Each instance received then goes to store, which parses it, checks its
 * UIDs and free disk space, and writes it. The connection counter and the set of open associations
 * are shared by those threads, and stop aborts every association in that set.
 */
package org.almelin.dicom.receive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.dicom.explorer.library.StudyStore;

/**
 * A DICOM storage receiver (C-STORE and C-ECHO service class provider). It accepts associations
 * from the allowed senders addressed to its AE title, writes each instance through the {@link
 * StudyStore} and reports what it stored and what it refused to its {@link ReceiveListener}.
 */
public class DicomReceiver {
  private static final Logger LOGGER = LoggerFactory.getLogger(DicomReceiver.class);

  /** The root under which the storage SOP classes' UIDs lie. */
  private static final String STORAGE_SOP_CLASSES = "1.2.840.10008.5.1.4.1.1."; // NON-NLS
  /** A silent peer is dropped after this long. */
  private static final int READ_TIMEOUT_MS = 60_000;
  /**
   * Length of the queue, passed to bind, for connections the accept loop has not yet taken.
   */
  private static final int BACKLOG = 50;

  private final ReceiveSettings settings;
  private final ReceiveListener listener;
  private final StudyStore store;
  /**
   * Counts the connections being served, rejected ones included, since serve adds one on entry and
   * takes it back in its finally block.
   */
  private final AtomicInteger associations = new AtomicInteger();
  /**
   * The associations that stop aborts; association threads add and remove them concurrently, hence
   * a concurrent set.
   */
  private final Set<Association> open = ConcurrentHashMap.newKeySet();
  /**
   * Volatile because start writes it while the accept thread, stop and isRunning read it from
   * other threads.
   */
  private volatile ServerSocket server;
  private volatile Thread acceptor;

  public DicomReceiver(ReceiveSettings settings, ReceiveListener listener, StudyStore store) {
    this.settings = settings;
    this.listener = listener;
    this.store = store;
  }

  /** Opens the storage folder and the listening port, then accepts associations in the background. */
  public void start() throws ReceiveStartException {
    try {
      Files.createDirectories(settings.storageFolder());
    } catch (IOException e) {
      throw new ReceiveStartException("receive.start.folder", e); // NON-NLS
    }
    // createDirectories succeeds on an existing read-only folder, so writability needs its own
    // check.
    if (!Files.isWritable(settings.storageFolder())) {
      throw new ReceiveStartException("receive.start.folder", null); // NON-NLS
    }
    // A null address makes the bind below listen on every local address.
    InetAddress address = null;
    if (!settings.listenAddress().isEmpty()) {
      Optional<InetAddress> local = AllowedSender.parseIp(settings.listenAddress());
      try {
        // The address must parse as an IP literal and belong to a local network interface;
        // getByInetAddress answers null for an address no interface has.
        if (local.isEmpty() || NetworkInterface.getByInetAddress(local.get()) == null) {
          throw new ReceiveStartException("receive.start.address", null); // NON-NLS
        }
      } catch (IOException e) {
        throw new ReceiveStartException("receive.start.address", e); // NON-NLS
      }
      address = local.get();
    }
    try {
      ServerSocket socket = new ServerSocket();
      // Lets a restart bind the port again while connections from the previous run are still
      // closing.
      socket.setReuseAddress(true);
      socket.bind(new InetSocketAddress(address, settings.port()), BACKLOG);
      // Assigned only once the bind succeeded, so isRunning stays false after a failed start.
      server = socket;
    } catch (IOException e) {
      throw new ReceiveStartException("receive.start.port", e); // NON-NLS
    }
    LOGGER.info("DICOM receiver {} listening on port {}", settings.aeTitle(), settings.port()); // NON-NLS
    // Started after server is set, because acceptLoop reads server once when it begins.
    acceptor = Thread.ofPlatform().name("dicom-receive-accept").daemon() // NON-NLS
        .start(this::acceptLoop);
  }

  /**
   * Closes the port and aborts the open associations. It returns once the accept thread has left
   * {@code accept()}, as the port is freed only then and a restart may bind it right after.
   */
  public void stop() {
    ServerSocket socket = server;
    if (socket != null) {
      try {
        // Closing the socket makes the blocked accept() throw, which ends acceptLoop.
        socket.close();
      } catch (IOException e) {
        LOGGER.warn("Cannot close the DICOM port: {}", e.getMessage()); // NON-NLS
      }
    }
    // Aborting ends each association's serve call, so its thread runs its finally block and leaves
    // the set.
    open.forEach(Association::abort);
    Thread thread = acceptor;
    if (thread != null) {
      try {
        thread.join();
      } catch (InterruptedException e) {
        // Restores the interrupt flag so the caller still sees the interrupt.
        Thread.currentThread().interrupt();
      }
    }
  }

  public boolean isRunning() {
    ServerSocket socket = server;
    return socket != null && !socket.isClosed();
  }

  private void acceptLoop() {
    // Read once, so this loop serves only the socket that was current when it started.
    ServerSocket socket = server;
    while (!socket.isClosed()) {
      try {
        // No limit is applied here; serve rejects connections beyond maxAssociations instead.
        Socket peer = socket.accept();
        Thread.ofPlatform().name("dicom-receive-association").daemon() // NON-NLS
            .start(() -> serve(peer));
      } catch (IOException e) {
        // Once stop closed the socket the exception is the normal way out, so only other failures
        // are logged.
        if (!socket.isClosed()) {
          LOGGER.warn("Cannot accept a DICOM connection: {}", e.getMessage()); // NON-NLS
        }
      }
    }
  }

  private void serve(Socket peer) {
    // The count includes this connection; with maxAssociations 1, a first connection gets 1 and is
    // served, and a second one arriving meanwhile gets 2 and is rejected as transient.
    int count = associations.incrementAndGet();
    Association association = null;
    try {
      peer.setSoTimeout(READ_TIMEOUT_MS);
      association = new Association(peer);
      // Added before the checks, so stop can abort a connection that is still being negotiated.
      open.add(association);
      String calling = association.getCallingAET();
      InetAddress remote = peer.getInetAddress();
      // Checks run in order: sender, called AE title, then the limit; only a refused sender is
      // reported to the listener, the other refusals are only logged.
      if (settings.allowedSenders().stream().noneMatch(s -> s.matches(calling, remote))) {
        association.reject(Association.RESULT_REJECTED_PERMANENT,
            Association.SOURCE_SERVICE_USER, Association.REASON_CALLING_AET_NOT_RECOGNIZED);
        problem(ReceiveProblem.SENDER_REJECTED, calling + "@" + remote.getHostAddress());
      } else if (!settings.aeTitle().equals(association.getCalledAET())) {
        association.reject(Association.RESULT_REJECTED_PERMANENT,
            Association.SOURCE_SERVICE_USER, Association.REASON_CALLED_AET_NOT_RECOGNIZED);
        LOGGER.warn("Rejected {}: called AE title {}", calling, association.getCalledAET()); // NON-NLS
      } else if (count > settings.maxAssociations()) {
        association.reject(Association.RESULT_REJECTED_TRANSIENT,
            Association.SOURCE_SERVICE_PROVIDER_PRES, Association.REASON_LOCAL_LIMIT_EXCEEDED);
        LOGGER.warn("Rejected {}: {} associations at once", calling, count); // NON-NLS
      } else {
        association.accept(
            uid -> UID.Verification.equals(uid) || uid.startsWith(STORAGE_SOP_CLASSES));
        // Blocks until the association ends, calling store once per instance received.
        association.serve(this::store, settings.maxFileSizeBytes());
      }
    } catch (IOException e) {
      LOGGER.warn("DICOM association ended: {}", e.toString()); // NON-NLS
    } finally {
      // Runs for rejected connections and failed ones too, so the count always falls back.
      associations.decrementAndGet();
      if (association != null) {
        open.remove(association);
        association.close();
      } else {
        try {
          peer.close();
        } catch (IOException e) {
          // already gone
        }
      }
    }
  }

  /** Stores one received instance and answers the C-STORE status. */
  private int store(String cuid, String iuid, String tsuid, byte[] data, long length) {
    // A null array means the instance exceeded the size limit; length then gives its reported
    // size.
    if (data == null) {
      problem(ReceiveProblem.FILE_TOO_LARGE, "%s, %d bytes, limit %d" // NON-NLS
          .formatted(iuid, length, settings.maxFileSizeBytes()));
      return Status.OutOfResources;
    }
    Attributes dataset;
    try (DicomInputStream in = new DicomInputStream(new ByteArrayInputStream(data), tsuid)) {
      dataset = in.readDataset();
    } catch (IOException e) {
      problem(ReceiveProblem.NOT_DICOM, iuid + ", " + e.getMessage());
      return Status.CannotUnderstand;
    }
    // The first missing UID is named by group and element, e.g. StudyInstanceUID 0x0020000D gives
    // (0020,000D).
    for (int tag : new int[] {Tag.StudyInstanceUID, Tag.SeriesInstanceUID, Tag.SOPInstanceUID,
        Tag.SOPClassUID}) {
      if (dataset.getString(tag) == null) {
        problem(ReceiveProblem.NOT_DICOM, "%s, no (%04X,%04X)" // NON-NLS
            .formatted(iuid, tag >>> 16, tag & 0xFFFF));
        return Status.DataSetDoesNotMatchSOPClassError;
      }
    }
    try {
      // Refuses when the folder's file store has fewer usable bytes than the received instance.
      if (Files.getFileStore(settings.storageFolder()).getUsableSpace() < data.length) {
        problem(ReceiveProblem.DISK_FULL, settings.storageFolder().toString());
        return Status.OutOfResources;
      }
      // An empty result still answers Success; the resend test expects two identical sends to give
      // a single stored report.
      store.store(dataset, tsuid, data).ifPresent(listener::onStored);
      return Status.Success;
    } catch (FileAlreadyExistsException e) {
      problem(ReceiveProblem.CONFLICT, iuid);
      return Status.DuplicateSOPinstance;
    } catch (IOException e) {
      problem(ReceiveProblem.FOLDER_NOT_WRITABLE, settings.storageFolder() + ", " + e);
      return Status.ProcessingFailure;
    }
  }

  private void problem(ReceiveProblem problem, String detail) {
    LOGGER.warn("{}: {}", problem, detail); // NON-NLS
    listener.onProblem(problem, detail);
  }
}
