package org.almelin.dicom.explorer.library;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomOutputStream;

/**
 * Stand-in for the viewer host's study store: below its root, one folder per study named by its
 * {@link StoreNaming#studyKey} (after the patient's name and {@code _} when names are included),
 * and in it one Part 10 file per instance.
 */
public class StudyStore {
  private static final String EXTENSION = ".dcm"; // NON-NLS
  private static final String PARTIAL = ".part"; // NON-NLS
  private static final char SEPARATOR = '_';
  private static final int MAX_NAME_LENGTH = 48;
  /** Writes of every store go one at a time, so two copies of one instance never race. */
  private static final Object WRITE_LOCK = new Object();

  private final Path root;
  private final boolean includeNameInFileNames;

  StudyStore(Path root, boolean includeNameInFileNames) {
    this.root = root;
    this.includeNameInFileNames = includeNameInFileNames;
  }

  /**
   * Writes one instance as a Part 10 file: file meta information for {@code transferSyntax}, then
   * {@code encoded}, the dataset's bytes as received.
   *
   * @param dataset the decoded dataset, with its study, SOP class and SOP instance UIDs.
   * @return the stored instance, or empty when an identical file is already stored.
   * @throws FileAlreadyExistsException when the instance is already stored with other content.
   */
  public Optional<StoredInstance> store(Attributes dataset, String transferSyntax, byte[] encoded)
      throws IOException {
    String studyUid = dataset.getString(Tag.StudyInstanceUID);
    String key = StoreNaming.studyKey(studyUid);
    ByteArrayOutputStream meta = new ByteArrayOutputStream();
    try (DicomOutputStream out = new DicomOutputStream(meta, transferSyntax)) {
      out.writeFileMetaInformation(dataset.createFileMetaInformation(transferSyntax));
    }
    synchronized (WRITE_LOCK) {
      Path folder = findStudyFolder(key).orElse(root.resolve(folderName(dataset, key)));
      try {
        Files.createDirectories(folder);
      } catch (FileAlreadyExistsException e) {
        throw new NotDirectoryException(e.getFile());
      }
      String name = StoreNaming.safe(dataset.getString(Tag.SOPInstanceUID));
      Path file = folder.resolve(name + EXTENSION);
      Path partial = folder.resolve(name + PARTIAL);
      try {
        try (OutputStream out = Files.newOutputStream(partial)) {
          meta.writeTo(out);
          out.write(encoded);
        }
        if (Files.exists(file)) {
          if (Files.mismatch(partial, file) == -1) {
            return Optional.empty();
          }
          throw new FileAlreadyExistsException(file.toString(), null, "stored with other content"); // NON-NLS
        }
        Files.move(partial, file, StandardCopyOption.ATOMIC_MOVE);
      } finally {
        Files.deleteIfExists(partial);
      }
      return Optional.of(new StoredInstance(file, studyUid));
    }
  }

  /** The study folders below the root, by name; none when the root does not exist yet. */
  public List<StoredStudy> listStudies() throws IOException {
    List<StoredStudy> studies = new ArrayList<>();
    if (!Files.isDirectory(root)) {
      return studies;
    }
    try (DirectoryStream<Path> folders = Files.newDirectoryStream(root, Files::isDirectory)) {
      for (Path folder : folders) {
        int images = 0;
        long size = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*" + EXTENSION)) {
          for (Path file : files) {
            images++;
            size += Files.size(file);
          }
        }
        studies.add(new StoredStudy(keyOf(folder), folder, images, size));
      }
    }
    studies.sort(Comparator.comparing(s -> s.folder().getFileName().toString()));
    return studies;
  }

  /** Deletes the study folder and everything in it. */
  public void deleteStudy(Path folder) throws IOException {
    List<Path> paths;
    try (Stream<Path> walk = Files.walk(folder)) {
      paths = walk.sorted(Comparator.reverseOrder()).toList();
    }
    for (Path path : paths) {
      Files.delete(path);
    }
  }

  private Optional<Path> findStudyFolder(String key) throws IOException {
    if (!Files.isDirectory(root)) {
      return Optional.empty();
    }
    try (DirectoryStream<Path> folders = Files.newDirectoryStream(root, Files::isDirectory)) {
      for (Path folder : folders) {
        if (keyOf(folder).equals(key)) {
          return Optional.of(folder);
        }
      }
    }
    return Optional.empty();
  }

  private String folderName(Attributes dataset, String key) {
    String patient = dataset.getString(Tag.PatientName, "");
    if (!includeNameInFileNames || patient.isBlank()) {
      return key;
    }
    String name = StoreNaming.safe(patient);
    return name.substring(0, Math.min(name.length(), MAX_NAME_LENGTH)).strip() + SEPARATOR + key;
  }

  /** The study key is what follows the last separator, since a key never holds one. */
  private static String keyOf(Path folder) {
    String name = folder.getFileName().toString();
    return name.substring(name.lastIndexOf(SEPARATOR) + 1);
  }
}
