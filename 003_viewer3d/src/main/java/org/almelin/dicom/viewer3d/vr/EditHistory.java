package org.almelin.dicom.viewer3d.vr;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

/**
 * Undo/redo stack of the edits applied to the volume.
 *
 * <p>An entry is self-contained: it reverses (or replays) itself. The stack is capped at {@link
 * #MAX_STEPS} entries.
 *
 * <p>Listeners ({@link #addListener}) are notified of every change of the stack.
 */
public final class EditHistory {

  /** Edits kept in the undo stack; beyond that, the oldest ones are discarded. */
  public static final int MAX_STEPS = 32;

  /** A reversible, self-contained edit. */
  public interface Edit {

    /** Reverses the edit. */
    boolean undo();

    /** Replays the edit. */
    boolean redo();

    /** Whether the edit can't run right now; it stays on top of its stack meanwhile. */
    default boolean blocked() {
      return false;
    }
  }

  /** Crop state an edit can move to or from: whether the crop is enabled, and its box. */
  public record CropState(boolean enabled, CropBox box) {}

  private final Deque<Edit> undo = new ArrayDeque<>();
  private final Deque<Edit> redo = new ArrayDeque<>();
  private final List<Runnable> listeners = new ArrayList<>();

  /** Subscribes to the stack changes: runs on any push, undo, redo or clear. */
  public void addListener(Runnable listener) {
    listeners.add(listener);
  }

  public void removeListener(Runnable listener) {
    listeners.remove(listener);
  }

  private void changed() {
    // Iterating a copy lets a listener add or remove listeners while being notified.
    for (Runnable listener : List.copyOf(listeners)) {
      listener.run();
    }
  }

  /** Records an edit: clears the redo stack and caps the undo stack. */
  public void push(Edit edit) {
    // push puts the edit at the front: peek and poll take the newest entry, and removeLast drops
    // the oldest.
    undo.push(edit);
    if (undo.size() > MAX_STEPS) {
      undo.removeLast();
    }

    // A new edit makes the undone branch unreachable.
    redo.clear();
    changed();
  }

  public boolean canUndo() {
    return !undo.isEmpty() && !undo.peek().blocked();
  }

  public boolean canRedo() {
    return !redo.isEmpty() && !redo.peek().blocked();
  }

  /** Number of steps the undo stack holds. */
  public int undoSteps() {
    return undo.size();
  }

  /** Number of steps the redo stack holds. */
  public int redoSteps() {
    return redo.size();
  }

  /** Undoes the last edit. @return true if something was undone. */
  public boolean undo() {
    Edit edit;
    // An edit whose undo reports no change is discarded, not moved to redo, so one call may drop
    // several entries.
    while ((edit = undo.peek()) != null) {
      if (edit.blocked()) {
        // Blocked: leave it on the stack.
        return false;
      }

      undo.poll();
      if (edit.undo()) {
        redo.push(edit);
        changed();
        return true;
      }

      // Nothing changed: drop it and try the next step.
    }

    // Fires even when nothing was undone, because entries may have been dropped on the way.
    changed();
    return false;
  }

  /** Redoes the last undone edit. @return true if something was redone. */
  public boolean redo() {
    Edit edit;
    while ((edit = redo.peek()) != null) {
      if (edit.blocked()) {
        return false;
      }

      redo.poll();
      if (edit.redo()) {
        undo.push(edit);
        changed();
        return true;
      }
    }

    changed();
    return false;
  }

  public void clear() {
    undo.clear();
    redo.clear();
    changed();
  }

  /** A mask cut, undone and redone through the mask. */
  public static Edit cut(KeptMask mask) {
    return new Edit() {
      @Override
      public boolean undo() {
        // Delegates to the mask's own undo order, which must stay in the same order as this stack.
        return mask.undo();
      }

      @Override
      public boolean redo() {
        return mask.redo();
      }
    };
  }

  /**
   * A crop change: swaps between two crop states.
   *
   * @param apply applies a state to the view
   */
  public static Edit crop(
      CropState before, CropState after, Consumer<CropState> apply) {
    return new Edit() {
      @Override
      public boolean undo() {
        // Always reports a change, so a crop entry is never discarded.
        apply.accept(before);
        return true;
      }

      @Override
      public boolean redo() {
        apply.accept(after);
        return true;
      }
    };
  }

  /**
   * Several edits undone and redone as one (undone in reverse order); blocked while any of them is
   * blocked.
   */
  public static Edit group(List<Edit> edits) {
    // Copied: later changes to the given list don't affect the entry.
    List<Edit> steps = List.copyOf(edits);
    return new Edit() {
      @Override
      public boolean undo() {
        boolean any = false;
        for (Edit edit : steps.reversed()) {
          // Every step runs even if an earlier one changed nothing (|= doesn't short-circuit); one
          // change is enough to count.
          any |= edit.undo();
        }

        return any;
      }

      @Override
      public boolean redo() {
        boolean any = false;
        for (Edit edit : steps) {
          any |= edit.redo();
        }

        return any;
      }

      @Override
      public boolean blocked() {
        return steps.stream().anyMatch(Edit::blocked);
      }
    };
  }

  /** Collects the edits of one user operation; commits them as a single entry. */
  public static final class Group {

    private final List<Edit> edits = new ArrayList<>();

    public Group add(Edit edit) {
      edits.add(edit);
      return this;
    }

    public boolean isEmpty() {
      return edits.isEmpty();
    }

    /** One edit, or a {@link EditHistory#group} when several were added. */
    public Edit build() {
      // An empty group builds an entry whose undo and redo return false, so undo() would discard
      // it; check isEmpty first.
      return edits.size() == 1 ? edits.getFirst() : group(edits);
    }
  }
}
