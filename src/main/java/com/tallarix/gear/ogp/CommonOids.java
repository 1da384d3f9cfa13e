package com.tallarix.gear.ogp;

/**
 * Definition of standard and reserved OIDs common to many embedded
 * devices.
 */
public interface CommonOids {

  /** Full product name. */
  int PRODUCT_NAME = 0x0105;

  /** Main CPU software version. */
  int MAIN_SOFTWARE = 0x010B;

  /** Main CPU firmware version. */
  int MAIN_FIRMWARE = 0x010C;

  /** Local CPU software version. */
  int OPTION_SOFTWARE = 0x010D;

  /** Local CPU firmware version. */
  int OPTION_FIRMWARE = 0x010E;

  /** 1 card is locked down, remote admin lost when international. */
  int CARD_LOCKED = 0x0601;

  /** Override the name for DashBoard. */
  int NAME_OVERRIDE = 0xFF01;

  /** URL to use for firmware upload. */
  int UPLOAD_URL = 0xFF02;

  /** Check OID 0x010E on this card is larger after upload. */
  int CONNECT_VERIFY = 0xFF03;

  /** OID to write to localize power log messages. */
  int FRAME_ID = 0xFF04;

  /** Backwards compatible mode.  All new cards should be false/0. */
  int BACKWARDS_COMPATIBLE = 0xFF05;

  /** OID to use for inter-slot set OID command delay, milliseconds. */
  int RESTORE_SET_DELAY = 0xFF06;

  /** OID to signal restore beginning (bulk data wipe). */
  int RESTORE_START = 0xFF07;

  /** OID to signal restore end (reboot signal). */
  int RESTORE_STOP = 0xFF08;

  /**
   * OID to indicate cards must append slot IDs before storing data from
   * a restore.
   */
  int RESTORE_APPEND_ID = 0xFF09;

  /**
   * OID to allow alternate firmware upload IDs for boards that cannot be
   * updated under frame control (SWX).
   */
  int UPLOAD_ALTERNATE_IDS = 0xFF0A;

  /**
   * OID with a bitmask indicating various display options:
   * leave slot names visible (hide==0)
   */
  int DISPLAY_OPTIONS = 0xFF0B;

  /** Bit index to hide slot names from the host software. */
  int DISPLAY_OPTIONS_INDEX_HIDDEN = 0;

  /**
   * Bit index to signal hiding of the saved slot names from the host
   * software.
   */
  int DISPLAY_OPTIONS_INDEX_HIDE_SLOT_NAMES = 1;

  /**
   * OID for DriverWorks: device type identifier. Defined for all cards.
   */
  int DEVICE_ICON = 0xFF0C;

  /**
   * OID for DriverWorks: device index file URL. Defined for all cards.
   */
  int DEVICE_INDEX_URL = 0xFF0D;

  /** OID for touchscreen display. */
  int DEVICE_INDEX_URL_TOUCH = 0xFFFD;

  /**
   * OID for DriverWorks, returns the name of the file to download to
   * DashBoard.
   */
  int DEVICE_OGLML_DESCRIPTOR = 0xFF0E;

  /**
   * OID for DriverWorks, returns the touchscreen descriptor to download
   * to DashBoard.
   */
  int DEVICE_OGLML_DESCRIPTOR_TOUCH = 0xFFFE;

  /** OID for DriverWorks: 0==normal socket connection, 1==dedicated. */
  int DEVICE_DEDICATED_CONNECTION = 0xFF0F;

  /**
   * OID for DriverWorks: device alternate IP address, Only enabled if the
   * device specifies a nonzero value.
   */
  int DEVICE_IP_ADDRESS = 0xFF10;

  /**
   * Fan speed request OID, 0% to 100%. Normally autoset by the board, but
   * may be overridden.
   */
  int FAN_SPEED_REQ = 0xFF11;

  /**
   * For DriverWorks. Returns the total slots in this local frame and the
   * occupied slots, if any, in 2 16-bit values.
   */
  int OCCUPIED_SLOTS = 0xFF12;

  /**
   * File extension to upload for firmware updates. Usually ".bin" if
   * not specified.
   */
  int UPLOAD_FILE_EXTENSIONS = 0xFF13;

  /**
   * OID for a datastream of card-specific widget information.
   */
  int WIDGET_DESCRIPTORS = 0xFF14;

  /**
   * For reporting card Ethernet speed requirements:
   *
   * 0 - no known limitations
   *
   * 1 - 100-200 megabit: warn the user in DashBoard only
   *
   * 2 - 500 megabit: warn the user every time the card is seen
   *
   * 3 - 1000 megabit: error out every time the card is seen
   */
  int ETHERNET_SPEED_REQ = 0xFF15;

  /**
   * OID to tell server what class of cards to support. Optional. To use
   * it, clients must explicitly enable in the "cards-classes" table of
   * the configuration file with the "read" attribute.
   */
  int DEVICE_CLASSES = 0xFF16;

  /** Flag to enable auto-wiring by class. Optional. */
  int DEVICE_AUTOWIRE_CLASSES = 0xFF17;

  /** Optional OID to read links when autowiring a card based on class. */
  int DEVICE_ALIAS_TABLE = 0xFF18;

  /**
   * OID used with classes to signal a card's first power on, to tell a
   * server to auto-configure the other slots.
   */
  int FIRST_BIRTHDAY_FLAG = 0xFF19;

  /**
   * OID for DashBoard Wizard. Card will return wizard file name in a string.
   */
  int WIZARD = 0xFF1A;

  /** OID for touchscreen wizard. */
  int WIZARD_TOUCH = 0xFF1B;

  /** Wizard-created slot names for the frame touchscreen. */
  int MFC_SLOT_NAMES = 0x0803;

  /** Wizard-created slot names for the frame touchscreen. */
  int MFC_SLOT_DATA_SAFE = 0x0802;

  /** Universal Remote Monitoring enable, 0=off, 1=on. */
  int MFC_URM_STATE = 0xFE01;

  /**
   * Master Password for Universal Remote Monitoring. Always returns "".
   */
  int MFC_MASTER_PASSWORD = 0xFE02;

  /** Apply Button for Network Settings. */
  int MFC_NETWORK_APPLY_BUTTON = 0xFE03;

  /** Cancel Button for Network Settings. */
  int MFC_NETWORK_CANCEL_BUTTON = 0xFE04;

  /** The Device Category of the card. */
  int MFC_DEVICE_CATEGORY = 0xFE05;

  /** The name of the Icon appropriate for each kind of card. */
  int MFC_ICON = 0xFE06;

  /** The configuration file to use for touchscreen access. */
  int MFC_CONFIG_SLOT = 0xFE07;

  /** The configuration file to use for touchscreen access. */
  int MFC_CONFIG_URL = 0xFE08;

  /** The index file to use for touchscreen access. */
  int MFC_INDEX_URL = 0xFE09;

  /** Master Password Storage for Universal Remote Monitoring. */
  int MFC_MASTER_PASSWORD_STORAGE = 0xFE0A;

  /**
   * Current state of the Fan Door. 0 is closed, 1 is open fully, other
   * values are "indeterminate".
   */
  int MFC_FAN_DOOR_STATE = 0xFE0B;

  /**
   * Pointer to fan temperature OID from steady pool at regular interval.
   * Write the OID.
   */
  int MFC_FAN_TEMP = 0xFE0C;

  /** Pointer to fan speed OID from steady pool at regular interval. */
  int MFC_FAN_SPEED = 0xFE0D;

  /** Pointer to frame name OID. */
  int MFC_FRAME_NAME = 0xFE0E;

  /** bit0= 0, coupler type; bit0= 1, power budget. */
  int MFC_POWER_CAPABILITY = 0xFE0F;

  /**
   * These are literal copies of the device OID constants above, in declaration order, not
   * references to them, so changing a constant does not change this list and both must be edited
   * together. Fields in an interface are implicitly public, static and final, so every implementer
   * shares this one array. The values 0 and 1 after 0xFF0B sit where DISPLAY_OPTIONS_INDEX_HIDDEN
   * and DISPLAY_OPTIONS_INDEX_HIDE_SLOT_NAMES are declared. Those are bit indexes within
   * DISPLAY_OPTIONS, yet a membership test on this array also treats OIDs 0 and 1 as reserved. The
   * touch variants 0xFFFD and 0xFFFE are placed next to their non-touch partners, so the array is
   * not sorted and must be searched linearly rather than by binary search. The frame controller
   * OIDs (0x0802, 0x0803 and 0xFE01 to 0xFE0F) are not in this list; they are kept in
   * RESERVED_FRAME_OIDS.
   */
  final int[] RESERVED_DEVICE_OIDS = {
      // Common to all local CPU frames:
      0x0105,
      0x010B,
      0x010C,
      0x010D,
      0x010E,
      0x0601,

      // From DriverWorks:
      0xFF01,
      0xFF02,
      0xFF03,
      0xFF04,
      0xFF05,
      0xFF06,
      0xFF07,
      0xFF08,
      0xFF09,
      0xFF0A,
      0xFF0B,
      0,
      1,
      0xFF0C,
      0xFF0D,
      0xFFFD,
      0xFF0E,
      0xFFFE,
      0xFF0F,
      0xFF10,
      0xFF11,
      0xFF12,
      0xFF13,
      0xFF14,
      0xFF15,
      0xFF16,
      0xFF17,
      0xFF18,
      0xFF19,
      0xFF1A,
      0xFF1B, };

  /**
   * OIDs reserved for modular frame controllers: NOTE: if a modular
   * frame CPU is used for a local CPU frame, both sets of host slot
   * OIDs are supported.
   *
   * <p>
   * This utility allows multiple DashBoard apps to communicate with
   * different frames through the same instance of TCP Link. If not used,
   * the OIDs must not be used for application specific purposes.
   */
  final int[] RESERVED_FRAME_OIDS = {
      0x0803,
      0x0802,
      0xFE01,
      0xFE02,
      0xFE03,
      0xFE04,
      0xFE05,
      0xFE06,
      0xFE07,
      0xFE08,
      0xFE09,
      0xFE0A,
      0xFE0B,
      0xFE0C,
      0xFE0D,
      0xFE0E,
      0xFE0F, };

}
