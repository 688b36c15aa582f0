/*
 * Replacement for dcm4che's Tag, written from the DICOM standard (Part 5/6/10) for the members
 * this project calls.
 */
package org.dcm4che3.data;

/**
 * Data element tags of the DICOM data dictionary (Part 6) as {@code (group << 16) | element}. The
 * {@code ...DateAndTime} constants pair a DA tag (high 32 bits) with its TM tag (low 32 bits).
 */
public final class Tag {
  /**
   * Only the few tags this project uses are defined here, grouped by DICOM group in ascending
   * order, whereas dcm4che's Tag class holds constants for the whole standard data dictionary.
   */
  public static final int FileMetaInformationGroupLength = 0x00020000;
  public static final int FileMetaInformationVersion = 0x00020001;
  public static final int MediaStorageSOPClassUID = 0x00020002;
  public static final int MediaStorageSOPInstanceUID = 0x00020003;
  public static final int TransferSyntaxUID = 0x00020010;
  public static final int ImplementationClassUID = 0x00020012;
  public static final int ImplementationVersionName = 0x00020013;

  public static final int SpecificCharacterSet = 0x00080005;
  public static final int ImageType = 0x00080008;
  public static final int SOPClassUID = 0x00080016;
  public static final int SOPInstanceUID = 0x00080018;
  public static final int StudyDate = 0x00080020;
  public static final int StudyTime = 0x00080030;
  public static final int AccessionNumber = 0x00080050;
  public static final int Modality = 0x00080060;
  public static final int ConversionType = 0x00080064;
  public static final int Manufacturer = 0x00080070;
  public static final int ReferringPhysicianName = 0x00080090;
  public static final int StudyDescription = 0x00081030;
  public static final int SeriesDescription = 0x0008103E;
  public static final int ReferencedSeriesSequence = 0x00081115;
  public static final int ReferencedInstanceSequence = 0x0008114A;
  public static final int ReferencedSOPClassUID = 0x00081150;
  public static final int ReferencedSOPInstanceUID = 0x00081155;
  public static final int DerivationDescription = 0x00082111;

  public static final int PatientName = 0x00100010;
  public static final int PatientID = 0x00100020;
  public static final int IssuerOfPatientID = 0x00100021;
  public static final int PatientBirthDate = 0x00100030;
  public static final int PatientSex = 0x00100040;

  public static final int SliceThickness = 0x00180050;
  public static final int SpacingBetweenSlices = 0x00180088;

  public static final int StudyInstanceUID = 0x0020000D;
  public static final int SeriesInstanceUID = 0x0020000E;
  public static final int StudyID = 0x00200010;
  public static final int SeriesNumber = 0x00200011;
  public static final int InstanceNumber = 0x00200013;
  public static final int PatientOrientation = 0x00200020;
  public static final int ImagePositionPatient = 0x00200032;
  public static final int ImageOrientationPatient = 0x00200037;
  public static final int ImageComments = 0x00204000;

  public static final int SamplesPerPixel = 0x00280002;
  public static final int PhotometricInterpretation = 0x00280004;
  public static final int PlanarConfiguration = 0x00280006;
  public static final int NumberOfFrames = 0x00280008;
  public static final int Rows = 0x00280010;
  public static final int Columns = 0x00280011;
  public static final int PixelSpacing = 0x00280030;
  public static final int BitsAllocated = 0x00280100;
  public static final int BitsStored = 0x00280101;
  public static final int HighBit = 0x00280102;
  public static final int PixelRepresentation = 0x00280103;
  public static final int BurnedInAnnotation = 0x00280301;
  public static final int RescaleIntercept = 0x00281052;
  public static final int RescaleSlope = 0x00281053;
  public static final int LossyImageCompression = 0x00282110;

  public static final int PixelData = 0x7FE00010;

  public static final int Item = 0xFFFEE000;
  public static final int ItemDelimitationItem = 0xFFFEE00D;
  public static final int SequenceDelimitationItem = 0xFFFEE0DD;

  public static final long InstanceCreationDateAndTime = 0x0008001200080013L;
  public static final long SeriesDateAndTime = 0x0008002100080031L;
  public static final long ContentDateAndTime = 0x0008002300080033L;

  private Tag() {}
}
