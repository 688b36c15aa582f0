package org.almelin.dicom.explorer.library;

import java.nio.file.Path;

/**
 * Stand-in for the viewer host's record of one study folder of the study library.
 *
 * @param studyKey the {@link StoreNaming#studyKey} of the study's UID.
 * @param folder the study's folder.
 * @param images how many instance files the folder holds.
 * @param sizeBytes their total size.
 */
public record StoredStudy(String studyKey, Path folder, int images, long sizeBytes) {}
