package org.almelin.core.api.gui;

/** Stand-in for the viewer host's pluggable UI part, such as a preferences page. */
public interface Insertable {}
