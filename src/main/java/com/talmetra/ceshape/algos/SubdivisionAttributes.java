/*
 * Holds the user-adjustable parameters of lot subdivision, each exposed to the attribute framework
 * through an @AdaptableField annotation that carries a display name, tooltip, prefix and, for
 * numbers, a min/max range. The display-name constants do double duty: they label the annotated
 * fields and are the keys that setSubdivisionMethod passes to the inherited setEnabled. Choosing a
 * method therefore switches whole groups of fields on or off. Fields whose names are never passed
 * to setEnabled keep their enabled state for every method.
 */
package com.talmetra.ceshape.algos;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;

import org.corebounce.caf.AdaptableField;

public class SubdivisionAttributes extends CEAbstractAlgoAttributes {

	// exposed through the annotated getter/setter below instead of a field annotation
	private SubdivisionType SUBDIVISION_METHOD = SubdivisionType.RECURSIVE;

	/**
	 * Used by both the getter and the setter annotations below, so the two accessors present one
	 * property under this name.
	 */
	private static final String S_LOT_SUBDIVISION_METHOD = "Lot subdivision method";

	/**
	 * Must stay identical to the string given to setEnabled, which is guaranteed by reusing the
	 * constant in both places.
	 */
	private static final String S_SUBDIVISION_RECURSIVE = "Recursive subdivision";
	
	@AdaptableField(name = S_SUBDIVISION_RECURSIVE, tooltip = "Use recursive algorithm for subdivision.", prefix = "a00")
	public boolean SUBDIVISION_RECURSIVE = true;

	private static final String S_MIN_LOT_AREA = "Min. lot area";

	/**
	 * Default 500 and LOT_AREA_MAX default 1500 give the range described by the two tooltips; this
	 * class does not compare the two values.
	 */
	@AdaptableField(name = S_MIN_LOT_AREA, tooltip = "Minimum lot area. If the lot area is greater than this value, subdivision continues.", prefix = "b00", min = 0.0f)
	public float LOT_AREA_MIN = 500.0f;

	private static final String S_MAX_LOT_AREA = "Max. lot area";

	@AdaptableField(name = S_MAX_LOT_AREA, tooltip = "Maximum lot area. If the lot area is less than this value, subdivision stops.", prefix = "b01", min = 1.0f)
	public float LOT_AREA_MAX = 1500.0f;

	private static final String S_MIN_LOT_WIDTH = "Min. lot width";

	@AdaptableField(name = S_MIN_LOT_WIDTH, tooltip = "Minimal lot side length. If violated, the split position is sampled again.", prefix = "c00", min = 0.0f)
	public float LOT_MIN_WIDTH = 10.0f;

	private static final String S_IRREGULARITY = "Irregularity";

	/**
	 * Bounded to 0..1 by the annotation range.
	 */
	@AdaptableField(name = S_IRREGULARITY, tooltip = "Split line irrgularity. Larger values result in split positions more distant from middle point.", prefix = "d00", min = 0.0f, max = 1.0f)
	public float IRREGULARITY = 0.3f;

	private static final String S_FORCE_STREET_ACCESS = "Force street access";

	@AdaptableField(name = S_FORCE_STREET_ACCESS, tooltip = "Factor to guarantee street access. A large value gives preference to splits that result in lots with street access.", prefix = "e00", min = 0.0f, max = 1.0f)
	public float FORCE_STREET_ACCESS = 0.0f;

	private static final String S_OFFSET_WIDTH = "Offset width";
	
	@AdaptableField(name = S_OFFSET_WIDTH, tooltip = "Offset width. When block inwards offset is used to compute subdivision, this is the default depth of the generated lots.", prefix = "f00", min = 1.0f, max = 500.0f)
	public float OFFSET_WIDTH = 25.0f;

	private static final String S_CORNER_WIDTH = "Corner width";

	@AdaptableField(name = S_CORNER_WIDTH, tooltip = "Corner width. Inserted \"soft\" corners have this width.", prefix = "g00", min = 1.0f, max = 500.0f)
	public float CORNER_WIDTH = 5.0f;

	private static final String S_MAX_CORNER_ANGLE = "Max. corner angle";

	/**
	 * Bounded to 0..180 by the annotation range, default 120.
	 */
	@AdaptableField(name = S_MAX_CORNER_ANGLE, tooltip = "Corner angle threshold. If corner angle is below this value, \"soft\" corners are inserted.", prefix = "g01", min = 0.0f, max = 180.0f)
	public float CORNER_ANGLE_MAX = 120.0f;

	private static final String S_ALIGNEMENT = "Alignment";

	/**
	 * Consumed by SubdivisionResult.setElevation: UNEVEN keeps each vertex height, the EVEN_*
	 * values set every vertex height to the min, max or average height.
	 */
	@AdaptableField(name = S_ALIGNEMENT, tooltip = "Flat or uneven lots.", prefix = "h00")
	public Subdivision.ELotElevation LOT_ELEVATION = Subdivision.ELotElevation.UNEVEN;

	private static final String S_SEED = "Seed";

	@AdaptableField(name = S_SEED, tooltip = "Seed.", prefix = "i00")
	public int SEED = 0;

	private static final String S_SIMPLIFY = "Simplification";

	@AdaptableField(name = S_SIMPLIFY, tooltip = "Amount of simplification that occurs. A high value creates irregular lots with fewer verticies.", prefix = "k00", min = 0.0f, max = 1.0f)
	public float SIMPLIFY = 0.25f;

	private static final String S_CORNER_ALIGNEMENT = "Corner Alignement";

	@AdaptableField(name = S_CORNER_ALIGNEMENT, tooltip = "", prefix = "l00", min = 0.0f)
	public CornerAlignment CORNER_ALIGNMENT = CornerAlignment.STREET_WIDTH;

	private static final String S_SHALLOW_LOT_FRAC = "Limit for merging triangular lots";

	/**
	 * Range 0..10; enabled only when the method is NONE or SKELETON.
	 */
	@AdaptableField(name = S_SHALLOW_LOT_FRAC, tooltip = "", prefix = "p00", min = 0.0f, max = 10.0f)
	public float SHALLOW_LOT_FRAC = 1.5f;

	@AdaptableField(name = S_LOT_SUBDIVISION_METHOD, tooltip = "The subdivision algorithm used. The recursive method is creates regular blocks, while the straight skeleton guarantees street access.", prefix = "a")
	public SubdivisionType getSubdivisionMethod() {
		return SUBDIVISION_METHOD;
	}

	@AdaptableField(name = S_LOT_SUBDIVISION_METHOD)
	public void setSubdivisionMethod(final SubdivisionType subdMethod) {

		setSubdivisionMethodNoUpdate(subdMethod);

		// True for RECURSIVE and OFFSET, false for NONE and SKELETON.
		final boolean subD = subdMethod == SubdivisionType.RECURSIVE
				|| subdMethod == SubdivisionType.OFFSET;

		// Example: SKELETON disables the seven fields below and enables SIMPLIFY, corner alignment
		// and the triangular-lot limit; RECURSIVE does the reverse, except offset width stays
		// disabled.
		setEnabled(S_SUBDIVISION_RECURSIVE, subD);
		setEnabled(S_MAX_LOT_AREA, subD);
		setEnabled(S_FORCE_STREET_ACCESS, subD);
		// Narrower than subD: offset width is enabled only for OFFSET, not for RECURSIVE.
		setEnabled(S_OFFSET_WIDTH, subdMethod == SubdivisionType.OFFSET);
		setEnabled(S_CORNER_WIDTH, subD);
		setEnabled(S_MAX_CORNER_ANGLE, subD);
		setEnabled(S_ALIGNEMENT, subD);

		// These three form the complementary group, enabled exactly when the ones above are
		// disabled.
		setEnabled(S_SIMPLIFY, !subD);
		setEnabled(S_CORNER_ALIGNEMENT,!subD);
		setEnabled(S_SHALLOW_LOT_FRAC, !subD);

	}

	/**
	 * Stores the value without calling setEnabled, so field enablement stays as the previous
	 * setSubdivisionMethod call left it.
	 */
	public void setSubdivisionMethodNoUpdate(final SubdivisionType subdMethod) {
		this.SUBDIVISION_METHOD = subdMethod;
	}

	/**
	 * toString returns the label, so a display of the value shows "Street width" rather than the
	 * constant name.
	 */
	public static enum CornerAlignment {
		STREET_LENGTH("Street length"),
		STREET_WIDTH("Street width");

		private String label;

		CornerAlignment(final String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Four methods; only RECURSIVE and OFFSET count as subD in setSubdivisionMethod.
	 */
	public static enum SubdivisionType {
		NONE("No Subdivision"),
		SKELETON("Skeleton Subdivision"),
		OFFSET("Offset Subdivision"),
		RECURSIVE("Recursive Subdivision");

		private String label;

		SubdivisionType(final String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

}
