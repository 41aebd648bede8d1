package com.galrevex.sdk;

/**
 * The VPCredential class describes a credential that has been linked to an account. This class will contain information about the reader, credential and venue. This class will also contain logic to determine its own status based on a time and credential expiration date.
 *
 */
public class VPCredential
{

    /**
     * Defines the number of seconds after the unix epoch for a massive time into the future
     */
    public static final int DATE_MAX = 2145916800;
    /**
     * Credential status constant that defines when the credential status is unknown
     */
    public static final int UNKNOWN = -1;
    /**
     * Credential status constant that defines when the credential is currently active
     */
    public static final int ACTIVE = 1;
    /**
     * Credential status constant that defines when the credential is currently inactive
     */
    public static final int INACTIVE = 2;
    /**
     * Credential status constant that defines when the credential is currently expired
     */
    public static final int EXPIRED = 3;
    /**
     * Public String that describes the reader or hotspot serial number
     */
    public String serial_number;
    /**
     * The endtime of the credential when the credential is in the {@link #ACTIVE} state
     */
    public long endtime;
    /**
     * The starttime of the credential when the credential is in the {@link #ACTIVE} state
     */
    public long starttime;
    /**
     * The time when the credential will expire from the web service
     */
    public long expires;
    /**
     * The enddate of the credential (not specific to the point when the credential turns inactive). This will most likely be far out in time for most credentials.
     */
    public long enddate;
    /**
     * The period of the credential
     */
    public int period;
    /**
     * The display name of a reader or hotspot
     */
    public String name;
    /**
     * The current note attached to this credential
     */
    public String note;
    /**
     * The phone number of the site's contact on the account webservice
     */
    public String phone;
    /**
     * The name of the site's contact on the account webservice
     */
    public String contact;
    /**
     * The name of the reader for the credential
     */
    public String reader;
    /**
     * The credential unique identifier
     */
    public String identifier;
    /**
     * The city of the site of the reader
     */
    public String city;
    /**
     * The state of the site of the reader
     */
    public String state;
    /**
     * The country of the site of the reader
     */
    public String country;
    /**
     * The street1 of the site of the reader
     */
    public String street1;
    /**
     * The street2 of the site of the reader
     */
    public String street2;
    /**
     * The zipcode of the site of the reader
     */
    public String zipcode;
    /**
     * The timezone of the site of the reader
     */
    public String timezone;
    /**
     * The timezone offset of the site of the reader
     */
    public long tzoffset;


    /**
     * Method that determines the current status of a credential based on the value passed
     * @see #UNKNOWN
     * @see #ACTIVE
     * @see #INACTIVE
     * @see #EXPIRED
     * @param seconds_since_epoch The current time in seconds since the unix epoch without milliseconds 
     * @return The unlock status of the credential object
     */
    public int getStatus(long seconds_since_epoch)
    {
        // Order matters: expiry is checked before the start and end window, so an expired
        // credential reports EXPIRED even inside its window.
        try {
            // With no time given, only expires is checked. Values below DATE_MAX count as EXPIRED;
            // the far-future value counts as ACTIVE.
            if(seconds_since_epoch == 0)  // no time was given
            {
                if (this.expires < DATE_MAX) { // check for the far-future date value
                    return EXPIRED;
                } else {
                    return  ACTIVE;
                }
            } else {
                if (seconds_since_epoch > this.expires) {
                    return EXPIRED;
                } else if ((seconds_since_epoch < this.starttime) || (seconds_since_epoch > this.endtime)) {
                    return INACTIVE;
                } else {
                    return ACTIVE;
                }
            }
        }
        catch (Exception e) {
            return VPCredential.UNKNOWN;
        }
    }

}
