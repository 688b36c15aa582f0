package org.almelin.core.ui.editor.image;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Stand-in for the viewer host's review row: a plain row of buttons built from a
 * {@link ReviewRowSpec}. Its tools set the left mouse action; its borrowed commands press the
 * toolbar control whose client property {@code "ao.toolId"} matches; what no toolbar holds is
 * left out. The row wraps onto more lines when it is wider than its parent.
 */
@SuppressWarnings("serial")
public class ReviewToolRow extends JPanel {
  /** The client property naming a control's command. */
  private static final String TOOL_ID = "ao.toolId"; // NON-NLS

  /** The part of the row a toolbar's commands go to. */
  public enum Section {
    VOLUME,
    IMAGE
  }

  public ReviewToolRow(ReviewRowSpec spec, ImageViewerEventManager<?> eventManager,
      List<? extends Container> toolbars) {
    super(new FlowLayout(FlowLayout.LEADING, 0, 0));
    List<? extends Container> named =
        toolbars.stream().filter(t -> spec.toolbars().contains(t.getName())).toList();
    for (List<String> group : spec.groups()) {
      if (getComponentCount() > 0) {
        add(Box.createHorizontalStrut(12));
      }
      for (String key : group) {
        spec.tools().stream().filter(t -> t.overlayKey().equals(key)).findFirst().ifPresent(t -> {
          JButton button = new JButton(label(key));
          button.addActionListener(e -> eventManager.changeLeftMouseAction(t.command()));
          add(button);
        });
        ReviewRowSpec.Borrow borrow = "ao.share".equals(key) ? spec.share() : spec.borrows().get(key);
        if (borrow != null) {
          for (String command : borrow.commands()) {
            named.stream().filter(t -> borrow.toolbars().contains(t.getName()))
                .map(t -> find(t, command)).flatMap(Optional::stream).findFirst()
                .ifPresent(this::addBorrowed);
          }
        }
      }
    }
  }

  /** As tall as the lines the buttons take at the parent's width. */
  @Override
  public Dimension getPreferredSize() {
    int width = getParent() == null ? 0 : getParent().getWidth();
    if (width <= 0) {
      return super.getPreferredSize();
    }
    int x = 0;
    int y = 0;
    int lineHeight = 0;
    for (Component c : getComponents()) {
      Dimension d = c.getPreferredSize();
      if (x > 0 && x + d.width > width) {
        y += lineHeight;
        x = 0;
        lineHeight = 0;
      }
      x += d.width;
      lineHeight = Math.max(lineHeight, d.height);
    }
    return new Dimension(width, y + lineHeight);
  }

  private static String label(String key) {
    String name = key.startsWith("ao.") ? key.substring(3) : key;
    return name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
  }

  private static Optional<JComponent> find(Container parent, String command) {
    for (Component c : parent.getComponents()) {
      if (c instanceof JComponent jc && command.equals(jc.getClientProperty(TOOL_ID))) {
        return Optional.of(jc);
      }
      if (c instanceof Container child) {
        Optional<JComponent> found = find(child, command);
        if (found.isPresent()) {
          return found;
        }
      }
    }
    return Optional.empty();
  }

  private void addBorrowed(JComponent control) {
    JButton button = new JButton(Objects.toString(control.getClientProperty("ao.label"), ""));
    if (control instanceof AbstractButton source) {
      if (button.getText().isEmpty()) {
        button.setText(source.getText());
        button.setIcon(button.getText().isEmpty() ? source.getIcon() : null);
      }
      button.addActionListener(e -> source.doClick());
    } else if (control instanceof JComboBox<?> combo) {
      button.setText(String.valueOf(combo.getSelectedItem()) + " \u25be");
      button.addActionListener(e -> {
        JPopupMenu menu = new JPopupMenu();
        for (int i = 0; i < combo.getItemCount(); i++) {
          int index = i;
          JMenuItem item = new JMenuItem(String.valueOf(combo.getItemAt(i)));
          item.addActionListener(a -> combo.setSelectedIndex(index));
          menu.add(item);
        }
        menu.show(button, 0, button.getHeight());
      });
      combo.addActionListener(e -> button.setText(combo.getSelectedItem() + " \u25be"));
    }
    button.setToolTipText(control.getToolTipText());
    add(button);
  }
}
