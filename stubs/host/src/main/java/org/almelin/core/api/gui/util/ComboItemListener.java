package org.almelin.core.api.gui.util;

import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComboBox;

/**
 * Stand-in for the viewer host's list action state: a choice among items; bound combo boxes show
 * and set the selected item, and a new choice runs the action.
 *
 * @param <T> the item type
 */
public class ComboItemListener<T> extends BasicActionState {
  private final List<T> items;
  private final Consumer<T> onChange;
  private T selected;

  public ComboItemListener(Feature<? extends ActionState> action, List<T> items, Consumer<T> onChange) {
    super(action);
    this.items = List.copyOf(items);
    this.onChange = onChange;
    this.selected = items.isEmpty() ? null : items.getFirst();
  }

  public List<T> getItems() {
    return items;
  }

  public void setSelectedItem(T item) {
    setSelectedItemWithoutTriggerAction(item);
    if (item != null && isActionEnabled()) {
      onChange.accept(item);
    }
  }

  /** Shows the item in the bound combo boxes without running the action. */
  public void setSelectedItemWithoutTriggerAction(T item) {
    selected = item;
    forEachBound(JComboBox.class, combo -> {
      if (combo.getSelectedItem() != item) {
        combo.setSelectedItem(item);
      }
    });
  }

  @Override
  public boolean registerActionState(Object c) {
    boolean added = super.registerActionState(c);
    if (added && c instanceof JComboBox<?> combo) {
      combo.setSelectedItem(selected);
      combo.addActionListener(e -> {
        int index = combo.getSelectedIndex();
        if (index >= 0 && items.get(index) != selected) {
          setSelectedItem(items.get(index));
        }
      });
    }
    return added;
  }
}
