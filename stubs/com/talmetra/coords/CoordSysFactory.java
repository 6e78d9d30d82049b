// Stands in for the host application's com.talmetra.coords.CoordSysFactory.
package com.talmetra.coords;

public class CoordSysFactory {
	/** The WGS84 UTM zone system (metres) that holds the given point. */
	public static CoordSys getUTM_CSforLonLat(double lon, double lat) {
		int zone = Math.max(1, Math.min(60, (int) Math.floor((lon + 180) / 6) + 1));
		boolean south = lat < 0;
		return new CoordSys("WGS 84 / UTM zone " + zone + (south ? "S" : "N"), "+proj=utm +zone=" + zone + (south ? " +south" : "") + " +datum=WGS84 +units=m +no_defs");
	}
}
