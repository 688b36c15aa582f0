/*
 * Holds the receiver configuration as an immutable record and converts it to and from a flat
 * Properties map. fromProperties starts from defaults() and uses those values for missing or
 * unparsable keys, so a damaged file still yields a record. toProperties writes the same keys
 * back, with the file size in whole megabytes. Construction does not validate anything; only
 * firstError checks the fields, in a fixed order, and it reports just the first one that fails.
 */
package org.almelin.dicom.receive;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.almelin.dicom.explorer.library.StudyLibrary;

/**
 * Immutable configuration of the DICOM receiver. Persisted as a properties file in the bundle data
 * folder.
 */
public record ReceiveSettings(
    boolean enabled,
    String aeTitle,
    int port,
    String listenAddress,
    List<AllowedSender> allowedSenders,
    Path storageFolder,
    int maxAssociations,
    long maxFileSizeBytes,
    boolean includeNameInFileNames) {

  public static final String DEFAULT_AE_TITLE = "AOVIEWER";
  public static final int DEFAULT_PORT = 11112;
  public static final int DEFAULT_MAX_ASSOCIATIONS = 4;
  public static final long DEFAULT_MAX_FILE_MB = 1024;

  /**
   * Converts between the stored megabyte count and maxFileSizeBytes; 1024 * 1024 = 1048576 fits an
   * int and is widened to long on use.
   */
  private static final long MEGABYTE = 1024 * 1024;
  private static final int MAX_AE_LENGTH = 16; // DICOM caps the application entity title at 16

  private static final String KEY_ENABLED = "enabled";
  private static final String KEY_AE_TITLE = "ae.title";
  private static final String KEY_PORT = "port";
  private static final String KEY_LISTEN = "listen.address";
  private static final String KEY_SENDERS = "allowed.senders";
  private static final String KEY_FOLDER = "storage.folder";
  private static final String KEY_MAX_ASSOCIATIONS = "max.associations";
  private static final String KEY_MAX_FILE_MB = "max.file.mb";
  private static final String KEY_INCLUDE_NAME = "filename.include.name";

  private static final String SENDER_SEPARATOR = ";";

  /**
   * List.copyOf throws on a null list or a null element, so a record never holds an editable or
   * null sender list. A null listen address becomes "", which firstError accepts without parsing.
   */
  public ReceiveSettings {
    allowedSenders = List.copyOf(allowedSenders);
    listenAddress = listenAddress == null ? "" : listenAddress.trim();
  }

  public static ReceiveSettings defaults() {
    return new ReceiveSettings(
        false, // off by default: enabling it opens a listening port
        DEFAULT_AE_TITLE,
        DEFAULT_PORT,
        "",
        List.of(),
        defaultStorageFolder(),
        DEFAULT_MAX_ASSOCIATIONS,
        DEFAULT_MAX_FILE_MB * MEGABYTE,
        true);
  }

  /** The default root of the local study library. */
  public static Path defaultStorageFolder() {
    return StudyLibrary.defaultRoot();
  }

  /**
   * Integer division rounds down: 1.5 MB of bytes gives 1, and any limit under one megabyte gives
   * 0.
   */
  public long maxFileSizeMb() {
    return maxFileSizeBytes / MEGABYTE;
  }

  public static ReceiveSettings fromProperties(Properties properties) {
    ReceiveSettings defaultValues = defaults();
    List<AllowedSender> senders = new ArrayList<>();
    // Items that AllowedSender.decode returns empty for are dropped rather than reported, so a bad
    // entry silently disappears from the list.
    for (String item : properties.getProperty(KEY_SENDERS, "").split(SENDER_SEPARATOR)) {
      AllowedSender.decode(item).ifPresent(senders::add);
    }
    String folder = properties.getProperty(KEY_FOLDER, "");
    // The boolean fallbacks, false for enabled and true for file names, match defaults(). The file
    // size is an int of megabytes multiplied by the long MEGABYTE, so the result is a long: 2048
    // MB gives 2147483648 bytes without overflow. Negative numbers pass through here and are only
    // rejected by firstError.
    return new ReceiveSettings(
        Boolean.parseBoolean(properties.getProperty(KEY_ENABLED, "false")),
        properties.getProperty(KEY_AE_TITLE, defaultValues.aeTitle()).trim(),
        parseInt(properties.getProperty(KEY_PORT), defaultValues.port()),
        properties.getProperty(KEY_LISTEN, ""),
        senders,
        folder.isBlank() ? defaultValues.storageFolder() : Path.of(folder),
        parseInt(properties.getProperty(KEY_MAX_ASSOCIATIONS), defaultValues.maxAssociations()),
        parseInt(properties.getProperty(KEY_MAX_FILE_MB), (int) defaultValues.maxFileSizeMb())
            * MEGABYTE,
        Boolean.parseBoolean(properties.getProperty(KEY_INCLUDE_NAME, "true")));
  }

  public Properties toProperties() {
    Properties properties = new Properties();
    properties.setProperty(KEY_ENABLED, Boolean.toString(enabled));
    properties.setProperty(KEY_AE_TITLE, aeTitle);
    properties.setProperty(KEY_PORT, Integer.toString(port));
    properties.setProperty(KEY_LISTEN, listenAddress);
    properties.setProperty(
        KEY_SENDERS,
        allowedSenders.stream().map(AllowedSender::encode).collect(Collectors.joining(SENDER_SEPARATOR)));
    properties.setProperty(KEY_FOLDER, storageFolder.toString());
    properties.setProperty(KEY_MAX_ASSOCIATIONS, Integer.toString(maxAssociations));
    // Stored in megabytes, so a loaded and re-saved record drops any remainder below one megabyte.
    properties.setProperty(KEY_MAX_FILE_MB, Long.toString(maxFileSizeMb()));
    properties.setProperty(KEY_INCLUDE_NAME, Boolean.toString(includeNameInFileNames));
    return properties;
  }

  /** Returns the messages key of the first invalid field, empty when the settings are usable. */
  public Optional<String> firstError() {
    if (!isValidAeTitle(aeTitle)) {
      return Optional.of("receive.error.ae.title"); // NON-NLS
    }
    if (port < 1 || port > 65535) {
      return Optional.of("receive.error.port"); // NON-NLS
    }
    if (!listenAddress.isEmpty() && AllowedSender.parseIp(listenAddress).isEmpty()) {
      return Optional.of("receive.error.listen.address"); // NON-NLS
    }
    if (!allowedSenders.stream().allMatch(AllowedSender::isValid)) {
      return Optional.of("receive.error.sender"); // NON-NLS
    }
    // A stored max.file.mb of 0 loads as 0 bytes and fails here, as does a max.associations of 0.
    if (maxAssociations < 1 || maxFileSizeBytes < MEGABYTE) {
      return Optional.of("receive.error.limits"); // NON-NLS
    }
    return Optional.empty();
  }

  /**
   * The title must be printable ASCII without backslash or semicolon, and must have no leading or
   * trailing space. "AO VIEW" passes, " AO" fails the trim check, and a 17-character title fails
   * the length check.
   */
  static boolean isValidAeTitle(String aet) {
    return aet != null
        && !aet.isBlank()
        && aet.length() <= MAX_AE_LENGTH
        && aet.equals(aet.trim())
        && aet.chars().allMatch(c -> c >= 0x20 && c < 0x7F && c != '\\' && c != ';');
  }

  /**
   * Null or non-numeric text gives the fallback; " 11112 " is trimmed and parses to 11112.
   */
  private static int parseInt(String value, int fallback) {
    try {
      return value == null ? fallback : Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }
}
