package org.almelin.core.api.gui.util;

/**
 * Stand-in for the viewer host's action key: a command id and a title; the type parameter is the
 * type of the action state registered for it. Equality is identity.
 *
 * @param <T> the action state type
 */
public class Feature<T> {
  private final String title;
  private final String command;

  public Feature(String title, String command) {
    this.title = title;
    this.command = command;
  }

  public String cmd() {
    return command;
  }

  public String getTitle() {
    return title;
  }

  @Override
  public String toString() {
    return title;
  }
}
