/*
 * Converts a placemark's longitude, latitude and altitude to world coordinates and back through a
 * CoordSys. toWC projects longitude and latitude, scales by getToMeter and returns (x, altitude,
 * −y), putting map north along negative z. fromWC undoes the scaling and negation and then
 * unprojects.
 */
package com.talmetra.formats.kmz;

import com.talmetra.coords.CoordSys;
import com.talmetra.coords.CoordSysUtilities;
import com.talmetra.coords.IToFromWorld;
import com.talmetra.coords.ProjectionException;

public class ToFromWorldPlacemark implements IToFromWorld<KML.Placemark>{
	
	private CoordSys coordSys;

	public ToFromWorldPlacemark(CoordSys coordSys) {
		super();
		this.coordSys = coordSys;
	}

	@Override
	public double[] toWC(KML.Placemark pos) throws ProjectionException {
    double[] x = {pos.model.location.lon};
    double[] y = {pos.model.location.lat};
    // z goes to the projection call only; the returned height reads the altitude field again.
    double[] z = {pos.model.location.alt};

    double toMeter = coordSys.getToMeter();
    coordSys.projectLonLatDegHeight(x, y, z);    
    // Example: toMeter 1, projected (100, 200) and altitude 5 give (100, 5, −200).
    return new double[] { x[0] * toMeter, pos.model.location.alt * toMeter, y[0] * -toMeter };
	}

	@Override
	public KML.Placemark fromWC(double[] coord) throws ProjectionException {
		double toMeter = coordSys.getToMeter();
		double[] x = {coord[0] / toMeter};
		// Undoes the z negation from toWC. The altitude is taken from coord[1] divided by toMeter,
		// not from the unprojection.
		double[] y = {coord[2] / -toMeter};
		// z starts at 0 because its unprojected value is not used in the result.
		double[] z = {0};
		coordSys.unproject3DLonLatDegHeight(x, y, z);
		return new KML.Placemark(x[0], y[0], coord[1] / toMeter);
	}

	@Override
	public String toString() {
		return CoordSysUtilities.toString(KML.Placemark.class, coordSys);
	}
}
