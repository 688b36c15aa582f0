package org.almelin.dicom.receive;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;

/** Test helpers: small DICOM files, dcmtk's senders, a free port and waiting. */
final class TestDicom {
  static final String SENDER = "STORESCU";

  private TestDicom() {}

  /** A secondary capture file of a 16 x 16 image; {@code studyUid} null leaves the UID out. */
  static Path write(Path dir, String studyUid, String iuid, String patientId) throws IOException {
    // An 8-bit monochrome secondary capture image of 16 x 16 pixels with 256 zero pixel bytes.
    Attributes ds = new Attributes();
    ds.setString(Tag.SOPClassUID, VR.UI, UID.SecondaryCaptureImageStorage);
    ds.setString(Tag.SOPInstanceUID, VR.UI, iuid);
    if (studyUid != null) {
      ds.setString(Tag.StudyInstanceUID, VR.UI, studyUid);
    }
    // The series UID is the instance UID plus ".1", so each instance written gets its own series.
    ds.setString(Tag.SeriesInstanceUID, VR.UI, iuid + ".1");
    ds.setString(Tag.PatientName, VR.PN, "DOE^JANE");
    ds.setString(Tag.PatientID, VR.LO, patientId);
    ds.setString(Tag.Modality, VR.CS, "OT");
    ds.setInt(Tag.Rows, VR.US, 16);
    ds.setInt(Tag.Columns, VR.US, 16);
    ds.setInt(Tag.SamplesPerPixel, VR.US, 1);
    ds.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
    ds.setInt(Tag.BitsAllocated, VR.US, 8);
    ds.setInt(Tag.BitsStored, VR.US, 8);
    ds.setInt(Tag.HighBit, VR.US, 7);
    ds.setInt(Tag.PixelRepresentation, VR.US, 0);
    ds.setBytes(Tag.PixelData, VR.OB, new byte[256]);
    // The patient ID is part of the name, so the same instance UID with another patient ID writes
    // a separate file.
    Path file = dir.resolve(iuid + "-" + patientId + ".dcm");
    try (OutputStream out = Files.newOutputStream(file);
        DicomOutputStream dos = new DicomOutputStream(out, UID.ExplicitVRLittleEndian)) {
      // Written with file meta information in explicit VR little endian.
      dos.writeDataset(ds.createFileMetaInformation(UID.ExplicitVRLittleEndian), ds);
    }
    return file;
  }

  /** Runs dcmtk's storescu (or echoscu without files) and returns its exit code and output. */
  static String send(String tool, String aet, int port, Path... files)
      throws IOException, InterruptedException {
    List<String> command = new ArrayList<>(
        List.of(tool, "-aet", aet, "-aec", ReceiveSettings.DEFAULT_AE_TITLE, "127.0.0.1",
            Integer.toString(port)));
    for (Path file : files) {
      command.add(file.toString());
    }
    // Standard error is merged into standard output so a single read captures everything the tool
    // prints.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // The output is read before waitFor, so the tool cannot block on a full output pipe.
    String output = new String(process.getInputStream().readAllBytes());
    // The result starts with the exit code, e.g. "0 " when the tool succeeded.
    return process.waitFor() + " " + output;
  }

  static int freePort() throws IOException {
    // Port 0 lets the system pick a free port, which is released again before the number is
    // returned.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls at most 100 times, 100 ms apart, about 10 seconds, and returns without failing if the
    // condition never holds, leaving the caller's assertions to fail.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
  }
}
