package org.almelin.dicom.viewer3d.vr;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.viewer3d.View3dContainer;
import org.almelin.dicom.viewer3d.View3dFactory;

/** The tests' Swing helpers, and the 3D viewer opened as the launcher opens it. */
public final class Gui3d {

  private Gui3d() {}

  /** Runs the task on the EDT (at once when already on it); returns its result or throws its failure. */
  public static <T> T onEdt(Callable<T> task) throws Exception {
    if (SwingUtilities.isEventDispatchThread()) {
      return task.call();
    }
    FutureTask<T> future = new FutureTask<>(task);
    SwingUtilities.invokeAndWait(future);
    try {
      return future.get();
    } catch (ExecutionException e) {
      if (e.getCause() instanceof Exception cause) {
        throw cause;
      }
      throw (Error) e.getCause();
    }
  }

  public static <T> Optional<T> find(Component c, Class<T> type) {
    return find(c, type, t -> true);
  }

  /** The first component of {@code type} in the tree of {@code c}, {@code c} included, passing {@code test}. */
  public static <T> Optional<T> find(Component c, Class<T> type, Predicate<T> test) {
    if (type.isInstance(c) && test.test(type.cast(c))) {
      return Optional.of(type.cast(c));
    }
    if (c instanceof Container parent) {
      for (Component child : parent.getComponents()) {
        Optional<T> found = find(child, type, test);
        if (found.isPresent()) {
          return found;
        }
      }
    }
    return Optional.empty();
  }

  /** The viewer the factory makes, showing {@code series}; on the EDT. */
  public static View3dContainer viewer(MediaSeries<DicomImageElement> series) {
    View3dContainer viewer = (View3dContainer) new View3dFactory().createSeriesViewer(Map.of());
    viewer.addSeries(series);
    return viewer;
  }

  /** Shows the series in the factory's viewer, in a frame of the given size, and waits for its first picture. */
  public static View3d show(MediaSeries<DicomImageElement> series, int width, int height) throws Exception {
    View3d view = onEdt(() -> {
      View3dContainer viewer = viewer(series);
      JFrame frame = new JFrame();
      frame.add(viewer.getComponent());
      frame.setSize(width, height);
      frame.setVisible(true);
      return find(viewer, View3d.class).orElseThrow();
    });
    long end = System.currentTimeMillis() + 60_000;
    while (!view.hasValidContent() && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    return view;
  }

  /** Shows a synthetic CT written under {@code dir}, which also holds the host's data folder. */
  public static View3d showCt(Path dir, int slices, int width, int height) throws Exception {
    System.setProperty("almelin.data", dir.resolve("data").toString()); // NON-NLS
    return show(SyntheticCt.read(SyntheticCt.write(dir.resolve("ct"), slices)), width, height);
  }

  /** Closes the view's viewer and its frame. */
  public static void close(View3d view) throws Exception {
    onEdt(() -> {
      ((View3dContainer) SwingUtilities.getAncestorOfClass(View3dContainer.class, view)).close();
      SwingUtilities.getWindowAncestor(view).dispose();
      return null;
    });
  }

  public static void key(Component target, int code, int modifiers) throws Exception {
    onEdt(() -> {
      target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED));
      return null;
    });
  }
}
