// Stands in for the host application's com.talmetra.cemodel.StreetWidthUtils.
package com.talmetra.cemodel;

import org.corebounce.collections.FloatList;

/**
 * Street widths: one value per edge (absolute edge index), kept in an attribute map as the attribute KEY + index of
 * the shape. Read back as an array up to the last edge that has a width; edges without one read 0 (no street).
 * Writing NaN removes the width of that edge.
 */
public class StreetWidthUtils {
	static final String KEY = "/ce/streetWidth/";

	private static CEObjectAttributeMap map(CEGeometry shape) {
		return shape.getModel().getAttributeMap();
	}

	public static boolean hasStreetWidths(CEGeometry shape, CEObjectAttributeMap map) {
		for (String k : map.keys(shape))
			if (k.startsWith(KEY))
				return true;
		return false;
	}

	/** Never null; empty when the shape has no widths. */
	public static double[] getStreetWidths(CEGeometry shape, CEObjectAttributeMap map) {
		int n = 0;
		for (String k : map.keys(shape))
			if (k.startsWith(KEY))
				n = Math.max(n, Integer.parseInt(k.substring(KEY.length())) + 1);
		double[] w = new double[n];
		for (int i = 0; i < n; i++) {
			Object v = map.get(shape, KEY + i);
			w[i] = v instanceof Number d ? d.doubleValue() : 0;
		}
		return w;
	}

	public static double[] getStreetWidths(CEGeometry shape) {
		return getStreetWidths(shape, map(shape));
	}

	public static void addStreetWidthNoUpdate(CEGeometry shape, int edge, float width, CEObjectAttributeMap map) {
		if (Float.isNaN(width))
			map.remove(shape, KEY + edge);
		else
			map.putNoUpdate(shape, KEY + edge, (double) width);
	}

	/** Sets the width of edge i to widths[i] (NaN = none); other edges keep theirs. */
	public static void addStreetWidths(CEGeometry shape, double[] widths, CEObjectAttributeMap map) {
		if (widths == null)
			return;
		for (int i = 0; i < widths.length; i++)
			if (Double.isNaN(widths[i]))
				map.remove(shape, KEY + i);
			else
				map.putNoUpdate(shape, KEY + i, widths[i]);
	}

	public static void addStreetWidths(CEGeometry shape, double[] widths) {
		addStreetWidths(shape, widths, map(shape));
	}

	public static void addStreetWidthsNoUpdate(CEGeometry shape, FloatList widths, CEObjectAttributeMap map) {
		for (int i = 0; i < widths.size(); i++)
			addStreetWidthNoUpdate(shape, i, widths.get(i), map);
	}

	/** Replaces all widths of the shape. */
	public static void updateStreetWidths(CEGeometry shape, double[] widths) {
		removeStreetWidths(shape);
		addStreetWidths(shape, widths);
	}

	public static void removeStreetWidthsNoUpdate(CEGeometry shape, CEObjectAttributeMap map) {
		for (String k : map.keys(shape))
			if (k.startsWith(KEY))
				map.remove(shape, k);
	}

	public static void removeStreetWidths(CEGeometry shape, CEObjectAttributeMap map) {
		removeStreetWidthsNoUpdate(shape, map);
	}

	public static void removeStreetWidths(CEGeometry shape) {
		removeStreetWidths(shape, map(shape));
	}
}
