/*
 * Turns the newest cached fix among the enabled providers into one address string, without
 * requesting a fresh fix. getAddressString gets the fix from getLastLocation and reverse-geocodes
 * it, in the Chinese locale, into at most one Address. It prefers that Address's first line;
 * otherwise it joins the admin area, locality and sub-locality.
 */
package com.elvarix.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.Locale;

/**
 * The address of the device's last known location.
 */
public class GeoUtil {

	/** The address line of the newest last known location; "" when there is none. */
	public static String getAddressString(Context context) {
		Location location = getLastLocation(context);
		if (location == null || !Geocoder.isPresent()) {
			return "";
		}
		try {
			List<Address> addresses = new Geocoder(context, Locale.CHINA)
					.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses == null || addresses.isEmpty()) {
				return "";
			}
			Address address = addresses.get(0);
			// An Address with no lines has a max index of -1. In that case the text is built from
			// the area fields below, skipping any that are null.
			if (address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null) {
				return address.getAddressLine(0);
			}
			StringBuilder sb = new StringBuilder();
			for (String part : new String[] { address.getAdminArea(), address.getLocality(), address.getSubLocality() }) {
				if (part != null) {
					sb.append(part);
				}
			}
			return sb.toString();
		} catch (Exception e) {
			Lg.e("getAddressString: " + e);
			return "";
		}
	}

	private static Location getLastLocation(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		Location best = null;
		try {
			for (String provider : lm.getProviders(true)) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			// Without location permission the loop stops here, and any fix already found is still
			// returned.
			Lg.e("getLastLocation: " + e);
		}
		return best;
	}
}
