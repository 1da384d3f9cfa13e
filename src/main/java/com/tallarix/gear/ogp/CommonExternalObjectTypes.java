package com.tallarix.gear.ogp;

/**
 * Definition of external object types common to many embedded devices.
 */
public interface CommonExternalObjectTypes {

  /** Constraint XML file. */
  int EO_EXTERNAL_CONSTRAINT = 1;

  /** Constraint XML file. */
  String S_EO_EXTERNAL_CONSTRAINT = "constraint";

  /** Arbitrary data file. */
  int EO_DATA_FILE = 2;

  /** Arbitrary data file. */
  String S_EO_DATA_FILE = "data-file";

  /** Internal only, not known to any client. */
  int EO_IMAGE_DATA = 3;

  /** Internal only, not known to any client. */
  String S_EO_IMAGE_DATA = "image-data";

  /** The Default Diagram XML. */
  int EO_OGLML_DESCRIPTOR = 4;

  /** The Default Diagram XML. */
  String S_EO_OGLML_DESCRIPTOR = "xml";

  /** Basic Data File. */
  int EO_SIMPLE_FILE = 5;

  /** Basic Data File. */
  String S_EO_SIMPLE_FILE = "file";

  /** Internal data file for binary constraints. */
  int EO_EXTERNAL_CONSTRAINT_BINARY_INTERNAL_ONLY = 240;

  /**
   * Internal data file for binary constraints; not transmitted or stored to
   * disk.
   */
  String S_EO_EXTERNAL_CONSTRAINT_BINARY_INTERNAL_ONLY =
                                                       "constraint_binary";

}
