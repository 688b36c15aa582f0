package org.almelin.dicom.receive;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The receiver's user texts, read from its {@code messages.properties}. */
public final class Messages {
  private static final String BUNDLE_NAME = "org.almelin.dicom.receive.messages"; // NON-NLS
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private Messages() {}

  /** The text of {@code key}, or {@code !key!} when the bundle lacks it. */
  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }
}
