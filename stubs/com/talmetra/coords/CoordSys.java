// Stands in for the host application's com.talmetra.coords.CoordSys.
package com.talmetra.coords;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/** A projected coordinate system, given by proj parameters and handed to proj4j. */
public class CoordSys {
	private static final CRSFactory CRS = new CRSFactory();
	private static final CoordinateReferenceSystem WGS84 = CRS.createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs");

	private final String name;
	private final CoordinateReferenceSystem crs;
	private final CoordinateTransform toCS, fromCS;

	public CoordSys(String name, String params) {
		this.name = name;
		crs = CRS.createFromParameters(name, params);
		toCS = new CoordinateTransformFactory().createTransform(WGS84, crs);
		fromCS = new CoordinateTransformFactory().createTransform(crs, WGS84);
	}

	/** Metres per unit of this system. */
	public double getToMeter() {
		return 1 / crs.getProjection().getFromMetres();
	}

	/** In place: longitude, latitude (degrees) and height to projected x, y; the height stays. */
	public void projectLonLatDegHeight(double[] x, double[] y, double[] z) throws ProjectionException {
		transform(toCS, x, y);
	}

	/** In place: projected x, y to longitude, latitude (degrees); the height stays. */
	public void unproject3DLonLatDegHeight(double[] x, double[] y, double[] z) throws ProjectionException {
		transform(fromCS, x, y);
	}

	private static void transform(CoordinateTransform t, double[] x, double[] y) throws ProjectionException {
		ProjCoordinate out = new ProjCoordinate();
		for (int i = 0; i < x.length; i++) {
			try {
				t.transform(new ProjCoordinate(x[i], y[i]), out);
			} catch (RuntimeException e) {
				throw new ProjectionException("cannot project (" + x[i] + ", " + y[i] + ")", e);
			}
			if (Double.isNaN(out.x) || Double.isNaN(out.y))
				throw new ProjectionException("cannot project (" + x[i] + ", " + y[i] + ")", null);
			x[i] = out.x;
			y[i] = out.y;
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
