package org.almelin.launcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the component runtime of the viewer host: calls a component's protected {@code
 * activate(ComponentContext)} and, at exit, its {@code deactivate()}.
 */
public final class Components {
  private static final Logger LOGGER = LoggerFactory.getLogger(Components.class);
  private static final List<Object> ACTIVE = new CopyOnWriteArrayList<>();

  private Components() {}

  /** Activates the component with a context whose calls all answer null (no bundle context). */
  static void activate(Object component) {
    ComponentContext context =
        (ComponentContext)
            Proxy.newProxyInstance(
                Components.class.getClassLoader(),
                new Class<?>[] {ComponentContext.class},
                (proxy, method, args) -> null);
    invoke(component, "activate", ComponentContext.class, context); // NON-NLS
    ACTIVE.add(component);
  }

  /** Deactivates the activated components, the last one first. */
  static void deactivateAll() {
    for (Object component : ACTIVE.reversed()) {
      invoke(component, "deactivate", null, null); // NON-NLS
    }
    ACTIVE.clear();
  }

  private static void invoke(Object component, String name, Class<?> type, Object arg) {
    for (Class<?> c = component.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Method method = type == null ? c.getDeclaredMethod(name) : c.getDeclaredMethod(name, type);
        method.setAccessible(true);
        if (type == null) {
          method.invoke(component);
        } else {
          method.invoke(component, arg);
        }
        return;
      } catch (NoSuchMethodException e) {
        // look in the superclass
      } catch (IllegalAccessException | InvocationTargetException e) {
        LOGGER.error("Cannot {} {}", name, component.getClass().getName(), e); // NON-NLS
        return;
      }
    }
  }
}
