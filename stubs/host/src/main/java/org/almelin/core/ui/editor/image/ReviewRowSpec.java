package org.almelin.core.ui.editor.image;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the viewer host's review row description: which overlay tools and which borrowed
 * toolbar commands a viewer's review row shows, in which groups.
 *
 * @param tools overlay keys bound to left mouse action commands
 * @param groups the overlay keys of each group of the row, in order
 * @param toolbars names of the toolbars commands may be borrowed from
 * @param borrows overlay key to the toolbar commands it borrows
 * @param share the commands of the row's share item (key {@code "ao.share"})
 * @param sections toolbar name to the row section it belongs to (not used by this stand-in)
 * @param hideToolbars not used by this stand-in
 * @param tabCommands commands shown as tool tabs (not used by this stand-in)
 */
public record ReviewRowSpec(
    List<Tool> tools,
    List<List<String>> groups,
    Set<String> toolbars,
    Map<String, Borrow> borrows,
    Borrow share,
    Map<String, ReviewToolRow.Section> sections,
    boolean hideToolbars,
    Set<String> tabCommands) {

  /** An overlay key bound to a left mouse action command (and an optional second command). */
  public record Tool(String overlayKey, String command, String secondCommand) {}

  /** Commands borrowed from toolbars: the {@code ao.toolId} of their controls. */
  public record Borrow(Set<String> toolbars, List<String> commands) {
    public static Borrow of(String toolbar, String... commands) {
      return new Borrow(Set.of(toolbar), List.of(commands));
    }
  }
}
