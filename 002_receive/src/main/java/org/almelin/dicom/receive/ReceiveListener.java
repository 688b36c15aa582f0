package org.almelin.dicom.receive;

import org.almelin.dicom.explorer.library.StoredInstance;

/** Tells the GUI about what the receiver is doing. */
public interface ReceiveListener {

  /** Called for each stored instance. */
  void onStored(StoredInstance instance);

  /**
   * Called on every refused instance.
   *
   * @param detail technical detail about what happened.
   */
  void onProblem(ReceiveProblem problem, String detail);
}
