/*
 * Registers a declarative services component that makes the receiver's preference page: each
 * createInstance call builds a new ReceivePrefView, and a component counts as made here exactly
 * when it is that type.
 */
package org.almelin.dicom.receive;

import java.util.Hashtable;

import org.osgi.service.component.annotations.Component;
import org.almelin.core.api.gui.Insertable;
import org.almelin.core.api.gui.PreferencesPageFactory;
import org.almelin.core.api.gui.util.AbstractItemDialogPage;

@Component(service = PreferencesPageFactory.class)
public class ReceivePrefFactory implements PreferencesPageFactory {

  @Override
  public AbstractItemDialogPage createInstance(Hashtable<String, Object> properties) {
    return new ReceivePrefView();
  }

  @Override
  public boolean isComponentCreatedByThisFactory(Insertable component) {
    return component instanceof ReceivePrefView;
  }
}
