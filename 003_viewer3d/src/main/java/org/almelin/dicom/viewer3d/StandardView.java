package org.almelin.dicom.viewer3d;

import java.awt.event.KeyEvent;
import java.util.Optional;

import org.almelin.dicom.viewer3d.geometry.CameraView;

/**
 * The six canonical anatomical views bound to the digit keys (anterior=1 … inferior=6), each with
 * its letter, message key and camera orientation.
 */
public enum StandardView {

  /**
   * Digits must stay unique, because ofDigit returns the first match.
   */
  ANTERIOR(1, "A", "view.anterior", CameraView.FRONT),
  POSTERIOR(2, "P", "view.posterior", CameraView.BACK),
  LEFT(3, "L", "view.left", CameraView.LEFT),
  RIGHT(4, "R", "view.right", CameraView.RIGHT),
  SUPERIOR(5, "S", "view.superior", CameraView.TOP),
  INFERIOR(6, "I", "view.inferior", CameraView.BOTTOM);

  private final int digit;
  private final String letter;
  private final String messageKey;
  private final CameraView cameraView;

  StandardView(int digit, String letter, String messageKey, CameraView cameraView) {
    this.digit = digit;
    this.letter = letter;
    this.messageKey = messageKey;
    this.cameraView = cameraView;
  }

  public int digit() {
    return digit;
  }

  public String letter() {
    return letter;
  }

  public String messageKey() {
    return messageKey;
  }

  public CameraView cameraView() {
    return cameraView;
  }

  /**
   * @return the view bound to the pressed key — the digit row and the numpad both
   */
  public static Optional<StandardView> ofKey(int keyCode) {
    int digit;
    if (keyCode >= KeyEvent.VK_1 && keyCode <= KeyEvent.VK_6) {
      // AWT digit codes are contiguous, so VK_3 - VK_0 gives 3. Numpad codes work the same way,
      // e.g. VK_NUMPAD4 - VK_NUMPAD0 gives 4.
      digit = keyCode - KeyEvent.VK_0;
    } else if (keyCode >= KeyEvent.VK_NUMPAD1 && keyCode <= KeyEvent.VK_NUMPAD6) {
      digit = keyCode - KeyEvent.VK_NUMPAD0;
    } else {
      return Optional.empty();
    }
    return ofDigit(digit);
  }

  /**
   * Returns empty for any digit outside 1–6, such as 0 or 7.
   */
  public static Optional<StandardView> ofDigit(int digit) {
    for (StandardView v : values()) {
      if (v.digit == digit) {
        return Optional.of(v);
      }
    }
    return Optional.empty();
  }
}
