package org.almelin.dicom.receive;

/** Why the receiver could not start; {@link #messageKey()} names the words shown for it. */
public class ReceiveStartException extends Exception {
  private final String messageKey;

  ReceiveStartException(String messageKey, Throwable cause) {
    super(messageKey, cause);
    this.messageKey = messageKey;
  }

  /** The key of the message shown for this failure. */
  public String messageKey() {
    return messageKey;
  }
}
