package org.almelin.core.api.explorer.model;

/** Stand-in for the viewer host's explorer model: what holds the loaded patients. */
public interface DataExplorerModel {}
