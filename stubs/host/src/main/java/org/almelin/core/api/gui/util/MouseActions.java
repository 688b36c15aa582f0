package org.almelin.core.api.gui.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the viewer host's mouse actions: the action command bound to each button. */
public class MouseActions {
  public static final String LEFT = "left"; // NON-NLS
  public static final String MIDDLE = "middle"; // NON-NLS
  public static final String RIGHT = "right"; // NON-NLS

  private final Map<String, String> actions = new ConcurrentHashMap<>();

  /** The command bound to a button ({@link #LEFT}, {@link #MIDDLE}, {@link #RIGHT}), or null. */
  public String getAction(String button) {
    return actions.get(button);
  }

  public void setAction(String button, String command) {
    actions.put(button, command);
  }
}
