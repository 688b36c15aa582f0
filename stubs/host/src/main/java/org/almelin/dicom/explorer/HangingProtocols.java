package org.almelin.dicom.explorer;

/** Stand-in for the viewer host's hanging protocols; only the choice of what opens on load. */
public final class HangingProtocols {

  private HangingProtocols() {}

  /** What a load opens in a viewer. */
  public enum OpeningViewer {
    /** Nothing opens. */
    NONE,
    /** The first series loaded opens with the viewer factory registered for its type. */
    ONE_PATIENT
  }
}
