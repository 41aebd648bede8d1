/*
 * Holds reader, PIN and site data for one credential, filled from parallel JSON arrays in which
 * keys.get(j) names values.get(j). Each setter scans the keys, copies matching values into fields
 * and ignores unknown keys. getCredential then copies a subset into a public VPCredential.
 */
package com.galrevex.sdk;

import org.json.JSONArray;
import org.json.JSONException;

class InternalGalreVex
{
    // Root Values
    public String serial_number;
    protected String reader_type;
    protected String reader_app_key;
    public String reader;
    protected String multi_output;
    public int period;
    protected String rollover_time;
    protected int revocation_window;

    // PIN Values
    protected String prevPIN;
    /**
     * Filled from the key PIN; VPBtcManager sends its bytes as the Bluetooth pairing PIN.
     */
    protected String currPIN;
    protected String nextPIN;
    protected String note;
    /**
     * expires comes from the key expires and pin_expires from PIN_expiration; getCredential puts
     * them into VPCredential.enddate and VPCredential.expires respectively.
     */
    public long expires;
    public long endtime;
    public long starttime;
    /**
     * Written both by setPinValues for key state and by setSiteValues for key State, so whichever
     * of the two runs later wins.
     */
    public String state;
    protected String pin_id;
    public long pin_expires;

    // Site Values
    public String name;
    public String phone;
    protected String lat;
    protected String lon;
    public String street1;
    public String street2;
    public String city;
    public String country;
    public String zipcode;
    public String timezone;
    public long tzoffset;
    public String contact;

    /**
     * Keys are matched exactly and case-sensitively. A JSONException, such as values being shorter
     * than keys or a value that cannot be read as the requested type, is swallowed and stops the
     * loop, so fields matched so far keep their new values and later ones keep their old ones.
     */
    protected void setRootValues(JSONArray keys, JSONArray values) {
        try {
            for (int j = 0; j < keys.length(); j++) {
                if (keys.getString(j).equals("reader")) {
                    reader = values.getString(j);
                }else if (keys.getString(j).equals("serial_number")) {
                    serial_number = values.getString(j);
                }else if (keys.getString(j).equals("period")) {
                    period = values.getInt(j);
                }else if (keys.getString(j).equals("reader_app_key")) {
                    reader_app_key = values.getString(j);
                }else if (keys.getString(j).equals("reader_type")) {
                    reader_type = values.getString(j);
                }else if (keys.getString(j).equals("multi_output")) {
                    multi_output = values.getString(j);
                }else if (keys.getString(j).equals("rollover_time")) {
                    rollover_time = values.getString(j);
                }else if (keys.getString(j).equals("revocation_window")) {
                    revocation_window = values.getInt(j);
                }
            }
        } catch (JSONException e) {}
    }

    /**
     * Same pattern as setRootValues: the key PIN fills currPIN and PIN_id fills pin_id. A key
     * repeated in the array overwrites the earlier value.
     */
    protected void setPinValues(JSONArray keys, JSONArray values) {
        try {
            for (int j = 0; j < keys.length(); j++) {
                if (keys.getString(j).equals("nextPIN")) {
                    nextPIN = values.getString(j);
                }else if (keys.getString(j).equals("PIN")) {
                    currPIN = values.getString(j);
                }else if (keys.getString(j).equals("prevPIN")) {
                    prevPIN = values.getString(j);
                }else if (keys.getString(j).equals("expires")) {
                    expires = values.getLong(j);
                }else if (keys.getString(j).equals("endtime")) {
                    endtime = values.getLong(j);
                }else if (keys.getString(j).equals("starttime")) {
                    starttime = values.getLong(j);
                }else if (keys.getString(j).equals("note")) {
                    note = values.getString(j);
                }else if (keys.getString(j).equals("state")) {
                    state = values.getString(j);
                }else if (keys.getString(j).equals("PIN_id")) {
                    pin_id = values.getString(j);
                }else if (keys.getString(j).equals("PIN_expiration")) {
                    pin_expires = values.getLong(j);
                }
            }
        } catch (JSONException e) {}
    }

    /**
     * The address keys start with capitals (Country, Zip_Code, State, City, Street1, Street2)
     * while the others are lowercase, and each match is exact.
     */
    protected void setSiteValues(JSONArray keys, JSONArray values) {
        try {
            for (int j = 0; j < keys.length(); j++) {
                if (keys.getString(j).equals("phone")) {
                    // org.json's NULL sentinel equals null, so a JSON null here becomes an empty
                    // string instead of being read with getString.
                    phone = (values.get(j).equals(null)) ? "" : values.getString(j);
                }else if (keys.getString(j).equals("tzoffset")) {
                    tzoffset = values.getLong(j);
                }else if (keys.getString(j).equals("contact")) {
                    contact = values.getString(j);
                }else if (keys.getString(j).equals("timezone")) {
                    timezone = values.getString(j);
                }else if (keys.getString(j).equals("lon")) {
                    lon = values.getString(j);
                }else if (keys.getString(j).equals("lat")) {
                    lat = values.getString(j);
                }else if (keys.getString(j).equals("Country")) {
                    country = (values.get(j).equals(null)) ? "" : values.getString(j);
                }else if (keys.getString(j).equals("Zip_Code")) {
                    zipcode = (values.get(j).equals(null))  ? "" : values.getString(j);
                }else if (keys.getString(j).equals("State")) {
                    state = (values.get(j).equals(null))  ? "" : values.getString(j);
                }else if (keys.getString(j).equals("City")) {
                    city = (values.get(j).equals(null))  ? "" : values.getString(j);
                }else if (keys.getString(j).equals("Street1")) {
                    street1 = (values.get(j).equals(null))  ? "" : values.getString(j);
                }else if (keys.getString(j).equals("Street2")) {
                    street2 = (values.get(j).equals(null))  ? "" : values.getString(j);
                }else if (keys.getString(j).equals("name")) {
                    name = values.getString(j);
                }
            }
        } catch (JSONException e) {}
    }

    /**
     * Builds a new VPCredential on each call. The names cross over: pin_id becomes identifier,
     * expires becomes enddate, and pin_expires becomes expires, which is the value
     * VPCredential.getStatus tests. reader_type, reader_app_key, multi_output, rollover_time,
     * revocation_window, the three PINs, lat and lon are not copied. Fields never set stay null or
     * 0.
     */
    protected VPCredential getCredential()
    {
        VPCredential cred           = new VPCredential();
        cred.serial_number          = this.serial_number;
        cred.identifier             = this.pin_id;
        cred.name                   = this.name;
        cred.note                   = this.note;
        cred.city                   = this.city;
        cred.country                = this.country;
        cred.enddate                = this.expires;
        cred.endtime                = this.endtime;
        cred.expires                = this.pin_expires;
        cred.period                 = this.period;
        cred.phone                  = this.phone;
        cred.contact                = this.contact;
        cred.reader                 = this.reader;
        cred.starttime              = this.starttime;
        cred.state                  = this.state;
        cred.street1                = this.street1;
        cred.street2                = this.street2;
        cred.timezone               = this.timezone;
        cred.tzoffset               = this.tzoffset;
        cred.zipcode                = this.zipcode;
        return cred;
    }
}
