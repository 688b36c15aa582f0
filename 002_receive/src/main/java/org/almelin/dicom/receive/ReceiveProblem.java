package org.almelin.dicom.receive;

/**
 * What refused a file or a connection. The words shown for it are not kept here; {@link
 * #messageKey()} names them.
 */
public enum ReceiveProblem {
  /**
   * Each constant carries its message key. The key, not the constant name, selects the words
   * shown, so the key must exist among the messages.
   */
  DISK_FULL("receive.problem.disk.full"),
  FOLDER_NOT_WRITABLE("receive.problem.folder"),
  FILE_TOO_LARGE("receive.problem.too.large"),
  NOT_DICOM("receive.problem.not.dicom"),
  CONFLICT("receive.problem.conflict"),
  SENDER_REJECTED("receive.problem.sender");

  private final String messageKey;

  ReceiveProblem(String messageKey) {
    this.messageKey = messageKey;
  }

  /** The key of the message shown for this problem. */
  public String messageKey() {
    return messageKey;
  }
}
