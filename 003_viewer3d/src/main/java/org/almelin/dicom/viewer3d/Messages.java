package org.almelin.dicom.viewer3d;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The 3D viewer's user texts, from its {@code messages} bundle. */
public final class Messages {
  private static final String BUNDLE_NAME = "org.almelin.dicom.viewer3d.messages"; // NON-NLS
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private Messages() {}

  /** The text of a key, or {@code !key!} when the bundle lacks it. */
  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }
}
