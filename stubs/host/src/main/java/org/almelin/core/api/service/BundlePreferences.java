package org.almelin.core.api.service;

import java.nio.file.Path;
import org.almelin.core.api.gui.util.AppProperties;
import org.osgi.framework.BundleContext;

/** Stand-in for the viewer host's per-plug-in storage: files in the data folder. */
public final class BundlePreferences {

  private BundlePreferences() {}

  /** The file of that name in the data folder; {@code context} may be {@code null}. */
  public static Path getFileInDataFolder(BundleContext context, String name) {
    return AppProperties.dataFolder().resolve(name);
  }
}
