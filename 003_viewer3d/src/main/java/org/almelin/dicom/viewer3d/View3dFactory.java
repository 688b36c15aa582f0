/*
 * Registered as an OSGi SeriesViewerFactory service, it accepts only the DICOM series MIME type.
 * Each createSeriesViewer call ignores its properties and builds a new View3dContainer titled with
 * the bundle's "3d.viewer" text.
 */
package org.almelin.dicom.viewer3d;

import java.util.Map;

import org.almelin.core.ui.editor.SeriesViewer;
import org.almelin.core.ui.editor.SeriesViewerFactory;
import org.almelin.dicom.codec.DicomMediaIO;
import org.osgi.service.component.annotations.Component;

/** Offers the 3D viewer for DICOM image series. */
@Component(service = SeriesViewerFactory.class)
public class View3dFactory implements SeriesViewerFactory {

  @Override
  public String getUIName() {
    return Messages.getString("3d.viewer");
  }

  @Override
  public boolean canReadMimeType(String mimeType) {
    return DicomMediaIO.SERIES_MIMETYPE.equals(mimeType);
  }

  @Override
  public SeriesViewer<?> createSeriesViewer(Map<String, Object> properties) {
    return new View3dContainer(getUIName());
  }
}
