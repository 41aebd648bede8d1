/*
 * Holds a user's name, country, phone, password, bluetooth flag and sms code, turns them into a
 * request parameter map, and checks which fields are present for each kind of account request. A
 * string field counts as missing when it is null or zero-length, and each check method tests its
 * own set of fields.
 */
package com.galrevex.sdk;

import android.text.TextUtils;

import java.util.HashMap;

public class VPUser {

	public String first;
	public String last;
	public String country;
	public String phone;
	public String password;
    public int bluetooth;
    public String sms;

	public VPUser() {}

	public VPUser(String first, String last, String country, String phone, String password, int bluetooth, String sms) {
        this.first = first;
        this.last = last;
        this.country = country;
        this.phone = phone;
        this.password = password;
        this.bluetooth = bluetooth;
        this.sms = sms;
	}

    public VPUser(VPUser user) {
        this.first = user.first;
        this.last = user.last;
        this.country = user.country;
        this.phone = user.phone;
        this.password = user.password;
        this.bluetooth = user.bluetooth;
        this.sms = user.sms;
    }

	/**
	 * Only non-empty string fields are added, and phone goes under the "username" key; sms is
	 * never included. Bluetooth is always added, boxed as an Integer, so with phone "123", an
	 * empty password and bluetooth 1 the map is {username=123, bluetooth=1}.
	 */
	public HashMap getUserParams() {
		HashMap paramsHash = new HashMap();
		if (!TextUtils.isEmpty(this.phone)) {
			paramsHash.put("username", this.phone);
		}
		if (!TextUtils.isEmpty(this.password)) {
			paramsHash.put("password", this.password);
		}
		if (!TextUtils.isEmpty(this.country)) {
			paramsHash.put("country", this.country);
		}
		if (!TextUtils.isEmpty(this.first)) {
			paramsHash.put("first_name", this.first);
		}
		if (!TextUtils.isEmpty(this.last)) {
			paramsHash.put("last_name", this.last);
		}
        paramsHash.put("bluetooth", this.bluetooth);
		return paramsHash;
	}

    /**
     * Sign-in needs both phone and password; either missing gives false.
     */
    public boolean hasValidAuthParams() {
        boolean ok = true;
        if (this.phone == null || TextUtils.isEmpty(this.phone)) {
            ok = false;
        }
        if (this.password == null || TextUtils.isEmpty(this.password)) {
            ok = false;
        }
        return ok;
    }

    /**
     * Same as the sign-in check, but also needs the sms code.
     */
    public boolean hasValidVerifyParams() {
        boolean ok = true;
        if (this.phone == null || TextUtils.isEmpty(this.phone)) {
            ok = false;
        }
        if (this.password == null || TextUtils.isEmpty(this.password)) {
            ok = false;
        }
        if (this.sms == null || TextUtils.isEmpty(this.sms)) {
            ok = false;
        }
        return ok;
    }

    /**
     * Only the phone is needed here.
     */
    public boolean hasValidResetParams() {
        boolean ok = true;
        if (this.phone == null || TextUtils.isEmpty(this.phone)) {
            ok = false;
        }
        return ok;
    }

    /**
     * Needs all five string fields; sms and bluetooth are not checked.
     */
    public boolean hasValidAddParams() {
        boolean ok = true;
        if (this.phone == null || TextUtils.isEmpty(this.phone)) {
            ok = false;
        }
        if (this.password == null || TextUtils.isEmpty(this.password)) {
            ok = false;
        }
        if (this.country == null || TextUtils.isEmpty(this.country)) {
            ok = false;
        }
        if (this.first == null || TextUtils.isEmpty(this.first)) {
            ok = false;
        }
        if (this.last == null || TextUtils.isEmpty(this.last)) {
            ok = false;
        }
        return ok;
    }

    /**
     * Only 0 and 1 pass, so 2 or -1 gives false.
     */
    public boolean hasValidBluetooth() {
        boolean ok = true;
        if (this.bluetooth != 1 && this.bluetooth != 0) {
            ok = false;
        }
        return ok;
    }

}
