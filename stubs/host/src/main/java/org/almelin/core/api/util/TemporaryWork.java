package org.almelin.core.api.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the viewer host's register of temporary work: derived results (e.g. a 3D picture)
 * noted against the study they belong to, with a label.
 */
public final class TemporaryWork {
  private static final Map<String, String[]> WORK = new ConcurrentHashMap<>();

  private TemporaryWork() {}

  /** Notes the work {@code key}, owned by {@code ownerValue} (e.g. a study UID), with a label. */
  public static void put(String key, String ownerValue, String label) {
    WORK.put(key, new String[] {ownerValue, label});
  }
}
