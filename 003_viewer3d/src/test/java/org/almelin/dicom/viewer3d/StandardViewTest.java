package org.almelin.dicom.viewer3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.Optional;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The standard views: their keys and the orientation of each in the volume's patient frame. */
class StandardViewTest {

  @Test
  void digitsAndNumpadSelectTheViews() {
    assertEquals(Optional.of(StandardView.ANTERIOR), StandardView.ofKey(KeyEvent.VK_1));
    assertEquals(Optional.of(StandardView.INFERIOR), StandardView.ofKey(KeyEvent.VK_6));
    assertEquals(Optional.of(StandardView.LEFT), StandardView.ofKey(KeyEvent.VK_NUMPAD3));
    assertTrue(StandardView.ofKey(KeyEvent.VK_0).isEmpty());
    assertTrue(StandardView.ofKey(KeyEvent.VK_7).isEmpty());
    assertTrue(StandardView.ofKey(KeyEvent.VK_NUMPAD0).isEmpty());
  }

  @Test
  void eachViewLooksFromItsSide() {
    // World axes of axial images: x to the patient's left, y posterior, z superior.
    Vector3d[] towardsViewer = {new Vector3d(0, -1, 0), new Vector3d(0, 1, 0), new Vector3d(1, 0, 0),
        new Vector3d(-1, 0, 0), new Vector3d(0, 0, 1), new Vector3d(0, 0, -1)};
    for (StandardView v : StandardView.values()) {
      Vector3d seen = v.cameraView().rotation().transform(new Vector3d(towardsViewer[v.ordinal()]));
      assertEquals(1, seen.z, 1e-9, v.name());
      if (v.ordinal() < 4) {
        assertEquals(1, v.cameraView().rotation().transform(new Vector3d(0, 0, 1)).y, 1e-9, v + " has superior up");
      }
    }
  }
}
