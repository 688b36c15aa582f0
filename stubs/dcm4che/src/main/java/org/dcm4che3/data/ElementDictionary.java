/*
 * Replacement for dcm4che's ElementDictionary, written from the DICOM standard (Part 5/6/10) for
 * the members this project calls.
 */
package org.dcm4che3.data;

/** The VRs of the tags in {@link Tag}, as the Part 6 data dictionary gives them. */
public abstract class ElementDictionary {
  private ElementDictionary() {}

  /**
   * The dictionary VR of a tag; group lengths (gggg,0000) are UL, unknown and private tags UN.
   *
   * @param privateCreator ignored: no private dictionaries are known
   */
  public static VR vrOf(int tag, String privateCreator) {
    return switch (tag) {
      case Tag.MediaStorageSOPClassUID, Tag.MediaStorageSOPInstanceUID, Tag.TransferSyntaxUID,
          Tag.ImplementationClassUID, Tag.SOPClassUID, Tag.SOPInstanceUID,
          Tag.ReferencedSOPClassUID, Tag.ReferencedSOPInstanceUID, Tag.StudyInstanceUID,
          Tag.SeriesInstanceUID -> VR.UI;
      case Tag.SamplesPerPixel, Tag.PlanarConfiguration, Tag.Rows, Tag.Columns,
          Tag.BitsAllocated, Tag.BitsStored, Tag.HighBit, Tag.PixelRepresentation -> VR.US;
      case Tag.Manufacturer, Tag.StudyDescription, Tag.SeriesDescription, Tag.PatientID,
          Tag.IssuerOfPatientID -> VR.LO;
      case Tag.FileMetaInformationVersion -> VR.OB;
      case Tag.ImplementationVersionName, Tag.AccessionNumber, Tag.StudyID -> VR.SH;
      case Tag.SpecificCharacterSet, Tag.ImageType, Tag.Modality, Tag.ConversionType,
          Tag.PatientSex, Tag.PatientOrientation, Tag.PhotometricInterpretation,
          Tag.BurnedInAnnotation, Tag.LossyImageCompression -> VR.CS;
      case Tag.StudyDate, Tag.PatientBirthDate -> VR.DA;
      case Tag.StudyTime -> VR.TM;
      case Tag.ReferringPhysicianName, Tag.PatientName -> VR.PN;
      case Tag.ReferencedSeriesSequence, Tag.ReferencedInstanceSequence -> VR.SQ;
      case Tag.DerivationDescription -> VR.ST;
      case Tag.ImageComments -> VR.LT;
      case Tag.SliceThickness, Tag.SpacingBetweenSlices, Tag.ImagePositionPatient,
          Tag.ImageOrientationPatient, Tag.PixelSpacing, Tag.RescaleIntercept,
          Tag.RescaleSlope -> VR.DS;
      case Tag.SeriesNumber, Tag.InstanceNumber, Tag.NumberOfFrames -> VR.IS;
      case Tag.PixelData -> VR.OW;
      default -> (tag & 0xFFFF) == 0 ? VR.UL : VR.UN;
    };
  }
}
