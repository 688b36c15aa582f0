package org.almelin.core.api.gui;

import java.util.Hashtable;
import org.almelin.core.api.gui.util.AbstractItemDialogPage;

/** Stand-in for the viewer host's factory of a page of the Preferences dialog. */
public interface PreferencesPageFactory {

  AbstractItemDialogPage createInstance(Hashtable<String, Object> properties);

  boolean isComponentCreatedByThisFactory(Insertable component);
}
