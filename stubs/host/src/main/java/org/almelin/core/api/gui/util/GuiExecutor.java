package org.almelin.core.api.gui.util;

import java.lang.reflect.InvocationTargetException;
import javax.swing.SwingUtilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for the viewer host's helpers that run work on the Swing event thread. */
public final class GuiExecutor {
  private static final Logger LOGGER = LoggerFactory.getLogger(GuiExecutor.class);

  private GuiExecutor() {}

  /** Runs at once when on the event thread, else queues it there. */
  public static void execute(Runnable task) {
    if (SwingUtilities.isEventDispatchThread()) {
      task.run();
    } else {
      SwingUtilities.invokeLater(task);
    }
  }

  /** Runs on the event thread and waits for the end; an interruption stops the wait. */
  public static void invokeAndWait(Runnable task) {
    if (SwingUtilities.isEventDispatchThread()) {
      task.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(task);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (InvocationTargetException e) {
      LOGGER.error("Task failed on the event thread", e.getCause()); // NON-NLS
    }
  }
}
