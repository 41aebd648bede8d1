package com.galrevex.sdk;

/**
 * A VPReader is a container for a reader found in bluetooth LE.
 *
 */
public class VPReader {

    /** Data indicates the status of the reader is unknown*/
    public static final int READER_STATUS_UNKNOWN            = -1;
    /** Data indicates that the device has no data for this status*/
    public static final int READER_STATUS_NO                 = 0;
    /** Data indicates that the device has data for this status*/
    public static final int READER_STATUS_YES                = 1;
    /** Bad Unlock Status */
    public static final int READER_STATUS_BAD_UNLOCK               = 1 << 7; // Bad Unlock
    /** Access Audits Present on Reader */
    public static final int READER_STATUS_HAS_AUDITS                = 1 << 6; // Audits Present
    /** Trigger Input is On */
    public static final int READER_STATUS_TRIGGER_ON               = 1 << 5;   // Trigger On
    /** Wiegand output has been sent */
    public static final int READER_STATUS_WIEGAND_SENT             = 1 << 4; // Wiegand Output
    /** Unused bit */
    public static final int READER_STATUS_UNUSED                   = 1 << 2; // Unused
    /** Door is propped */
    public static final int READER_STATUS_DOOR_PROPPED              = 1 << 3; // Door Propped
    /** Door switch input is closed */
    public static final int READER_STATUS_DOOR_CLOSED               = 1 << 0;  // Door Closed.
    /** Locking output on the reader is active */
    public static final int READER_STATUS_DOOR_LOCKED               = 1 << 1; // Door Locked

    /** Indicates the timestamp of the data in milliseconds since the unix epoch */
    public long timestamp;
    /** The serial number of the reader*/
    public String serial_number;
    /** The firmware version string that is represented */
    public String firmware_version;
    /** The signal strength of the radio wave in DB */
    public int strength;
    /** The current signal strength trigger of the reader in DB */
    public int threshold;
    /** The current status of the reader. Use the function {@link #getStatus(int)} to determine the status using the bits in the bitmask. Value will be {@link #READER_STATUS_UNKNOWN} if the status is not known.*/
    public int status;
    /** The current contents of the status characteristic raw data. Can be used for diagnostics but in general the function {@link #getStatus(int)} and parsed data should be used to determine the status of a door*/
    public String rawstatus;
    /** Whether the reader has audits present. Use the value {@link #READER_STATUS_HAS_AUDITS} in the {@link #getStatus(int)} call to check for this bit. */
    public boolean hasAudits;

    public boolean hasMessages;

    /**
     * status starts as READER_STATUS_UNKNOWN until it is assigned. timestamp is taken at
     * construction.
     */
    public VPReader(String serial, String version, int strength, int threshold)
    {
        this.serial_number      = serial;
        this.firmware_version   = version;
        this.strength           = strength;
        this.threshold          = threshold;
        this.status             = READER_STATUS_UNKNOWN;
        this.timestamp          = System.currentTimeMillis();
    }

    /***********************************************************
     * PERFORM STATUS CHECKS
     **********************************************************/
    /**
     * Method that checks for a bit in the status bitmask and return if the bit is high
     * @see #READER_STATUS_UNKNOWN
     * @see #READER_STATUS_NO
     * @see #READER_STATUS_YES
     * @see #READER_STATUS_BAD_UNLOCK
     * @see #READER_STATUS_HAS_AUDITS
     * @see #READER_STATUS_TRIGGER_ON
     * @see #READER_STATUS_WIEGAND_SENT
     * @see #READER_STATUS_UNUSED
     * @see #READER_STATUS_DOOR_PROPPED
     * @see #READER_STATUS_DOOR_CLOSED
     * @see #READER_STATUS_DOOR_LOCKED
     * @param mask The bit to check in the getStatus bitmask
     * @return {@link #READER_STATUS_UNKNOWN} on error {@link #READER_STATUS_NO} if a bit is not set {@link #READER_STATUS_YES} if a bit is set
     */
    public int getStatus(int mask)
    {
        // The unknown check must come first: -1 has every bit set, so without it any mask would
        // report YES.
        if(this.status != VPReader.READER_STATUS_UNKNOWN)
        {
            // Every bit of the mask must be set. A combined mask gives YES only if all its bits
            // are high, and mask 0 always gives YES.
            boolean is_set = ((this.status & mask) == mask);
            if(is_set)
            {
                return VPReader.READER_STATUS_YES;
            }
            else
            {
                return VPReader.READER_STATUS_NO;
            }
        }
        else
        {
            return VPReader.READER_STATUS_UNKNOWN;
        }
    }
}
