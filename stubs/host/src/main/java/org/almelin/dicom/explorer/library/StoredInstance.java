package org.almelin.dicom.explorer.library;

import java.nio.file.Path;

/**
 * Stand-in for the viewer host's record of one instance written into the study library.
 *
 * @param file the Part 10 file.
 * @param studyUid the instance's Study Instance UID.
 */
public record StoredInstance(Path file, String studyUid) {}
