/* Replacement for dcm4che's Association (network module), written from DICOM PS3.7 and PS3.8. */
package org.dcm4che3.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import org.dcm4che3.data.UID;

/**
 * Replacement for dcm4che's Association, acceptor side only, written from DICOM PS3.8 (upper layer
 * protocol) and PS3.7 (DIMSE): one association on an accepted socket. The constructor reads the
 * A-ASSOCIATE-RQ; the caller then rejects it or accepts it and serves C-ECHO and C-STORE requests
 * until the peer releases or aborts.
 */
public class Association implements Closeable {
  public static final int RESULT_REJECTED_PERMANENT = 1;
  public static final int RESULT_REJECTED_TRANSIENT = 2;
  public static final int SOURCE_SERVICE_USER = 1;
  public static final int SOURCE_SERVICE_PROVIDER_PRES = 3;
  public static final int REASON_CALLING_AET_NOT_RECOGNIZED = 3;
  public static final int REASON_CALLED_AET_NOT_RECOGNIZED = 7;
  /** Reason 2 of source 3 (service-provider, presentation related). */
  public static final int REASON_LOCAL_LIMIT_EXCEEDED = 2;

  private static final int A_ASSOCIATE_RQ = 1;
  private static final int A_ASSOCIATE_AC = 2;
  private static final int A_ASSOCIATE_RJ = 3;
  private static final int P_DATA_TF = 4;
  private static final int A_RELEASE_RQ = 5;
  private static final int A_RELEASE_RP = 6;
  private static final int A_ABORT = 7;

  private static final String APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";
  private static final String IMPLEMENTATION_CLASS_UID =
      "2.25.178640319211094741263480451245925371146";
  private static final int MAX_PDU_LENGTH = 65536;

  private static final int C_STORE_RQ = 0x0001;
  private static final int C_ECHO_RQ = 0x0030;
  private static final int RESPONSE = 0x8000;
  private static final int NO_DATASET = 0x0101;
  // command elements, all in group 0000
  private static final int COMMAND_GROUP_LENGTH = 0x0000;
  private static final int AFFECTED_SOP_CLASS_UID = 0x0002;
  private static final int COMMAND_FIELD = 0x0100;
  private static final int MESSAGE_ID = 0x0110;
  private static final int MESSAGE_ID_RESPONDED_TO = 0x0120;
  private static final int COMMAND_DATASET_TYPE = 0x0800;
  private static final int STATUS = 0x0900;
  private static final int AFFECTED_SOP_INSTANCE_UID = 0x1000;

  /** What the application does with each received instance. */
  @FunctionalInterface
  public interface StoreHandler {
    /**
     * Stores one instance and returns the status to answer (see {@link Status}).
     *
     * @param dataset the dataset bytes as received, in {@code transferSyntax}; {@code null} when
     *     they passed the size limit given to {@link #serve} and were discarded.
     * @param length the dataset's length in bytes.
     */
    int store(String sopClassUid, String sopInstanceUid, String transferSyntax, byte[] dataset,
        long length);
  }

  private record PresentationContext(int id, String abstractSyntax, List<String> transferSyntaxes) {}

  private final Socket socket;
  private final DataInputStream in;
  private final DataOutputStream out;
  private final byte[] calledRaw = new byte[16];
  private final byte[] callingRaw = new byte[16];
  private final List<PresentationContext> proposed = new ArrayList<>();
  /** Accepted presentation context id -> its transfer syntax. */
  private final Map<Integer, String> accepted = new HashMap<>();

  /** Reads the A-ASSOCIATE-RQ from the socket; throws when the peer sends anything else. */
  public Association(Socket socket) throws IOException {
    this.socket = socket;
    this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    int type = in.read();
    in.readUnsignedByte();
    ByteBuffer rq = ByteBuffer.wrap(in.readNBytes(in.readInt()));
    if (type != A_ASSOCIATE_RQ || rq.remaining() < 68) {
      throw new IOException("Not an A-ASSOCIATE-RQ: PDU type " + type); // NON-NLS
    }
    rq.position(4); // protocol version and reserved
    rq.get(calledRaw).get(callingRaw).position(rq.position() + 32);
    while (rq.remaining() >= 4) {
      int itemType = rq.get() & 0xFF;
      rq.get();
      ByteBuffer item = slice(rq, rq.getShort() & 0xFFFF);
      if (itemType == 0x20) {
        int id = item.get() & 0xFF;
        item.position(4);
        String abstractSyntax = null;
        List<String> transferSyntaxes = new ArrayList<>();
        while (item.remaining() >= 4) {
          int subType = item.get() & 0xFF;
          item.get();
          String uid = text(slice(item, item.getShort() & 0xFFFF));
          if (subType == 0x30) {
            abstractSyntax = uid;
          } else if (subType == 0x40) {
            transferSyntaxes.add(uid);
          }
        }
        proposed.add(new PresentationContext(id, abstractSyntax, transferSyntaxes));
      }
    }
  }

  public String getCallingAET() {
    return new String(callingRaw, StandardCharsets.US_ASCII).trim();
  }

  public String getCalledAET() {
    return new String(calledRaw, StandardCharsets.US_ASCII).trim();
  }

  /** Answers A-ASSOCIATE-RJ with the given result, source and reason (PS3.8 9.3.4), and closes. */
  public void reject(int result, int source, int reason) throws IOException {
    try {
      writePdu(A_ASSOCIATE_RJ, new byte[] {0, (byte) result, (byte) source, (byte) reason});
    } finally {
      close();
    }
  }

  /**
   * Answers A-ASSOCIATE-AC. A presentation context is accepted when {@code abstractSyntaxes}
   * takes its abstract syntax, with explicit VR little endian if proposed, else implicit VR little
   * endian, else the first transfer syntax proposed.
   */
  public void accept(Predicate<String> abstractSyntaxes) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream ac = new DataOutputStream(body);
    ac.writeShort(1); // protocol version
    ac.writeShort(0);
    ac.write(calledRaw);
    ac.write(callingRaw);
    ac.write(new byte[32]);
    writeItem(ac, 0x10, ascii(APPLICATION_CONTEXT));
    for (PresentationContext pc : proposed) {
      List<String> offered = pc.transferSyntaxes();
      String ts =
          offered.contains(UID.ExplicitVRLittleEndian) ? UID.ExplicitVRLittleEndian
              : offered.contains(UID.ImplicitVRLittleEndian) ? UID.ImplicitVRLittleEndian
              : offered.isEmpty() ? UID.ImplicitVRLittleEndian : offered.getFirst();
      // results: 0 acceptance, 3 abstract syntax not supported, 4 transfer syntaxes not supported
      int result = pc.abstractSyntax() == null || !abstractSyntaxes.test(pc.abstractSyntax()) ? 3
          : offered.isEmpty() ? 4 : 0;
      if (result == 0) {
        accepted.put(pc.id(), ts);
      }
      ByteArrayOutputStream item = new ByteArrayOutputStream();
      item.write(new byte[] {(byte) pc.id(), 0, (byte) result, 0});
      writeItem(new DataOutputStream(item), 0x40, ascii(ts));
      writeItem(ac, 0x21, item.toByteArray());
    }
    ByteArrayOutputStream user = new ByteArrayOutputStream();
    DataOutputStream userOut = new DataOutputStream(user);
    writeItem(userOut, 0x51, ByteBuffer.allocate(4).putInt(MAX_PDU_LENGTH).array());
    writeItem(userOut, 0x52, ascii(IMPLEMENTATION_CLASS_UID));
    writeItem(ac, 0x50, user.toByteArray());
    writePdu(A_ASSOCIATE_AC, body.toByteArray());
  }

  /**
   * Serves DIMSE requests until the peer releases (answered with A-RELEASE-RP) or aborts. Datasets
   * longer than {@code maxDatasetLength} are read and dropped, and reach the handler as
   * {@code null}.
   */
  public void serve(StoreHandler handler, long maxDatasetLength) throws IOException {
    long limit = Math.min(maxDatasetLength, Integer.MAX_VALUE - 16);
    ByteArrayOutputStream command = new ByteArrayOutputStream();
    ByteArrayOutputStream dataset = new ByteArrayOutputStream();
    Map<Integer, byte[]> pending = null; // a command whose dataset is still coming
    long datasetLength = 0;
    try {
      while (true) {
        int type = in.read();
        if (type < 0) {
          throw new IOException("Connection closed without release"); // NON-NLS
        }
        in.readUnsignedByte();
        long pduLength = in.readInt() & 0xFFFFFFFFL;
        if (type == A_RELEASE_RQ) {
          in.skipNBytes(pduLength);
          writePdu(A_RELEASE_RP, new byte[4]);
          return;
        }
        if (type == A_ABORT) {
          return;
        }
        if (type != P_DATA_TF) {
          abort();
          throw new IOException("Unexpected PDU type " + type); // NON-NLS
        }
        while (pduLength > 0) {
          int itemLength = in.readInt();
          int pcId = in.readUnsignedByte();
          int header = in.readUnsignedByte();
          int valueLength = itemLength - 2;
          pduLength -= 4L + itemLength;
          boolean last = (header & 2) != 0;
          if ((header & 1) != 0) {
            command.write(in.readNBytes(valueLength));
            if (last) {
              Map<Integer, byte[]> cmd = parseCommand(command.toByteArray());
              command.reset();
              if (us(cmd, COMMAND_DATASET_TYPE) == NO_DATASET) {
                dispatch(pcId, cmd, null, 0, handler);
              } else {
                pending = cmd;
                dataset.reset();
                datasetLength = 0;
              }
            }
          } else if (pending == null) {
            abort();
            throw new IOException("Dataset without a command"); // NON-NLS
          } else {
            datasetLength += valueLength;
            if (datasetLength <= limit) {
              dataset.write(in.readNBytes(valueLength));
            } else {
              dataset.reset();
              in.skipNBytes(valueLength);
            }
            if (last) {
              byte[] data = datasetLength <= limit ? dataset.toByteArray() : null;
              dataset.reset();
              dispatch(pcId, pending, data, datasetLength, handler);
              pending = null;
            }
          }
        }
      }
    } finally {
      close();
    }
  }

  private void dispatch(
      int pcId, Map<Integer, byte[]> cmd, byte[] data, long length, StoreHandler handler)
      throws IOException {
    int field = us(cmd, COMMAND_FIELD);
    String cuid = ui(cmd, AFFECTED_SOP_CLASS_UID);
    String iuid = ui(cmd, AFFECTED_SOP_INSTANCE_UID);
    int status;
    if (field == C_ECHO_RQ) {
      status = Status.Success;
    } else if (field == C_STORE_RQ && accepted.containsKey(pcId)) {
      status = handler.store(cuid, iuid, accepted.get(pcId), data, length);
    } else {
      abort();
      throw new IOException("Unsupported DIMSE command 0x" + Integer.toHexString(field)); // NON-NLS
    }
    ByteArrayOutputStream rsp = new ByteArrayOutputStream();
    putElement(rsp, AFFECTED_SOP_CLASS_UID, ascii(cuid));
    putElement(rsp, COMMAND_FIELD, le16(field | RESPONSE));
    putElement(rsp, MESSAGE_ID_RESPONDED_TO, le16(us(cmd, MESSAGE_ID)));
    putElement(rsp, COMMAND_DATASET_TYPE, le16(NO_DATASET));
    putElement(rsp, STATUS, le16(status));
    if (field == C_STORE_RQ) {
      putElement(rsp, AFFECTED_SOP_INSTANCE_UID, ascii(iuid));
    }
    ByteArrayOutputStream pdv = new ByteArrayOutputStream();
    pdv.write(new byte[] {(byte) pcId, 3}); // command, last fragment
    putElement(pdv, COMMAND_GROUP_LENGTH, ByteBuffer.allocate(4)
        .order(ByteOrder.LITTLE_ENDIAN).putInt(rsp.size()).array());
    rsp.writeTo(pdv);
    ByteBuffer item = ByteBuffer.allocate(4 + pdv.size()).putInt(pdv.size()).put(pdv.toByteArray());
    writePdu(P_DATA_TF, item.array());
  }

  /** Sends A-ABORT (service-user initiated) and closes; errors are ignored. */
  public void abort() {
    try {
      writePdu(A_ABORT, new byte[4]);
    } catch (IOException e) {
      // the peer is gone already
    }
    close();
  }

  @Override
  public void close() {
    try {
      socket.close();
    } catch (IOException e) {
      // nothing left to release
    }
  }

  private void writePdu(int type, byte[] body) throws IOException {
    synchronized (out) {
      out.writeByte(type);
      out.writeByte(0);
      out.writeInt(body.length);
      out.write(body);
      out.flush();
    }
  }

  private static void writeItem(DataOutputStream target, int type, byte[] value)
      throws IOException {
    target.writeByte(type);
    target.writeByte(0);
    target.writeShort(value.length);
    target.write(value);
  }

  /** Command sets are implicit VR little endian: tag, 32-bit length, value. */
  private static Map<Integer, byte[]> parseCommand(byte[] bytes) {
    ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    Map<Integer, byte[]> elements = new HashMap<>();
    while (buffer.remaining() >= 8) {
      buffer.getShort(); // group 0000
      int element = buffer.getShort() & 0xFFFF;
      byte[] value = new byte[Math.min(buffer.getInt(), buffer.remaining())];
      buffer.get(value);
      elements.put(element, value);
    }
    return elements;
  }

  private static void putElement(ByteArrayOutputStream target, int element, byte[] value) {
    byte[] padded = value.length % 2 == 0 ? value : Arrays.copyOf(value, value.length + 1);
    target.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        .putShort((short) 0).putShort((short) element).putInt(padded.length).array());
    target.writeBytes(padded);
  }

  private static int us(Map<Integer, byte[]> cmd, int element) {
    byte[] value = cmd.get(element);
    return value == null || value.length < 2 ? -1 : (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
  }

  private static String ui(Map<Integer, byte[]> cmd, int element) {
    byte[] value = cmd.get(element);
    return value == null ? "" : text(ByteBuffer.wrap(value));
  }

  private static byte[] le16(int value) {
    return new byte[] {(byte) value, (byte) (value >> 8)};
  }

  private static byte[] ascii(String text) {
    return text.getBytes(StandardCharsets.US_ASCII);
  }

  private static String text(ByteBuffer buffer) {
    byte[] bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    return new String(bytes, StandardCharsets.US_ASCII).replace("\0", "").trim();
  }

  private static ByteBuffer slice(ByteBuffer buffer, int length) {
    ByteBuffer part = buffer.slice(buffer.position(), Math.min(length, buffer.remaining()));
    buffer.position(buffer.position() + part.remaining());
    return part;
  }
}
