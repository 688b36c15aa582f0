package org.almelin.core.api.explorer;

/** Stand-in for the viewer host's explorer plug-in, found by name through the UI core. */
public interface DataExplorerView {

  String getUIName();
}
