/*
 * Holds the settings of a shape cleanup: nine on/off steps, a KEEPUVS flag, a distance and an
 * angle tolerance, and an optional edge filter. Each switch is private and exposed through a
 * getter and setter whose AdaptableField annotations share one name constant, with the tooltip and
 * prefix given only on the getter. The two tolerances are public fields annotated directly.
 * allDeactivated lets callers check whether any step is on.
 */
package com.talmetra.ceshape.algos;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;

import org.corebounce.caf.AdaptableField;
import org.corebounce.collections.IntList;

public class CleanupShapeAttrib extends CEAbstractAlgoAttributes {

	/**
	 * Display names used as AdaptableField names; each getter and its setter refer to the same
	 * constant, so renaming one string renames the pair together.
	 */
	private static final String F_MERGEVERTICES = "Merge Vertices";
	private static final String F_REMOVEVERTICESCOLINEAR = "Remove Colinear Vertices";
	private static final String F_REMOVEEDGESCOPLANAR = "Remove Coplanar Edges";
	private static final String F_KEEPUVS = "No Cleanup on Discontinous Textures";
	private static final String F_REMOVEFACESDOUBLE = "Remove Double Faces";
	private static final String F_REMOVEFACESZERO = "Remove Zero Faces";
	private static final String F_CONFORMNORMALS = "Conform Normals";
	private static final String F_INTERSECTEDGES = "Intersect Edges";
	private static final String F_SPLITCOPLANAR = "Split Coplanar Polygons";
	private static final String F_SPLITSELFINTERSECT = "Split Selfintersecting Polygons";
	private static final String F_DISTANCETOL = "Distance Tolerance";
	private static final String F_ANGLETOL = "Angle Tolerance";

	/**
	 * Together with the step switches below, except KEEPUVS, these are the nine flags that
	 * allDeactivated checks.
	 */
	private boolean MERGEVERTICES;
	private boolean REMOVEVERTICESCOLINEAR;

	private boolean REMOVEEDGESCOPLANAR;

	/**
	 * Not counted by allDeactivated, so turning only this on still leaves the cleanup reported as
	 * deactivated.
	 */
	private boolean KEEPUVS;

	private boolean REMOVEFACESDOUBLE;

	private boolean REMOVEFACESZERO;

	private boolean INTERSECTEDGES;

	/**
	 * Package-private with no getter, so it is reachable only within this package; null until
	 * setEdgeIntersectFilter stores a list reference.
	 */
	IntList edgeIntersectFilter = null;

	private boolean SPLITCOPLANAR;

	private boolean SPLITSELFINTERSECT;

	private boolean CONFORMNORMALS;

	/**
	 * Public and annotated on the field itself, so it is read and written without accessors; the
	 * constructor sets it to 0.1.
	 */
	@AdaptableField(name = F_DISTANCETOL, tooltip = "The maximal distance between two nodes that are merged.", prefix = "i1")
	public float DISTANCETOL;

	/**
	 * Like DISTANCETOL a public annotated field; the constructor sets it to 1.5.
	 */
	@AdaptableField(name = F_ANGLETOL, tooltip = "The maximal angle between two edges that are merged.", prefix = "j1")
	public float ANGLETOL;

	/**
	 * Defaults: the merge and removal steps on; edge intersection, both splits and normal
	 * conforming off; KEEPUVS on.
	 */
	public CleanupShapeAttrib() {
		MERGEVERTICES = true;
		REMOVEVERTICESCOLINEAR = true;
		REMOVEEDGESCOPLANAR = true;
		REMOVEFACESDOUBLE = true;
		REMOVEFACESZERO = true;
		INTERSECTEDGES = false;
		SPLITCOPLANAR = false;
		SPLITSELFINTERSECT = false;
		CONFORMNORMALS = false;
		DISTANCETOL = 0.1f;
		ANGLETOL = 1.5f;
		KEEPUVS = true;
	}

	/**
	 * True only when all nine step switches are false; KEEPUVS, the tolerances and the edge filter
	 * play no part. With the defaults it returns false, since MERGEVERTICES starts on.
	 */
	boolean allDeactivated() {
		return !(MERGEVERTICES || REMOVEVERTICESCOLINEAR || REMOVEEDGESCOPLANAR || REMOVEFACESDOUBLE
				|| REMOVEFACESZERO || INTERSECTEDGES || SPLITCOPLANAR || CONFORMNORMALS || SPLITSELFINTERSECT);
	}

	/**
	 * The getter's annotation carries tooltip and prefix while the matching setter names only the
	 * field; the same pattern repeats for every switch below.
	 */
	@AdaptableField(name = F_MERGEVERTICES, tooltip = "", prefix = "a0")
	public boolean getMERGEVERTICES() {
		return MERGEVERTICES;
	}

	@AdaptableField(name = F_MERGEVERTICES)
	public void setMERGEVERTICES(boolean mERGEVERTICES) {
		MERGEVERTICES = mERGEVERTICES;
	}

	@AdaptableField(name = F_REMOVEVERTICESCOLINEAR, tooltip = "", prefix = "c0")
	public boolean getREMOVEVERTICESCOLINEAR() {
		return REMOVEVERTICESCOLINEAR;
	}

	@AdaptableField(name = F_REMOVEVERTICESCOLINEAR)
	public void setREMOVEVERTICESCOLINEAR(boolean rEMOVEVERTICESCOLINEAR) {
		REMOVEVERTICESCOLINEAR = rEMOVEVERTICESCOLINEAR;
	}

	@AdaptableField(name = F_REMOVEEDGESCOPLANAR, tooltip = "", prefix = "b0")
	public boolean getREMOVEEDGESCOPLANAR() {
		return REMOVEEDGESCOPLANAR;
	}

	@AdaptableField(name = F_REMOVEEDGESCOPLANAR)
	public void setREMOVEEDGESCOPLANAR(boolean rEMOVEEDGESCOPLANAR) {
		REMOVEEDGESCOPLANAR = rEMOVEEDGESCOPLANAR;
	}

	/**
	 * returns whether discontinous (different UV) edges are left untouched
	 * during cleanup
	 */
	@AdaptableField(name = F_KEEPUVS, tooltip = "", prefix = "b1")
	public boolean getKEEPUVS() {
		return KEEPUVS;
	}

	@AdaptableField(name = F_KEEPUVS)
	public void setKEEPUVS(boolean enabled) {
		KEEPUVS = enabled;
	}

	@AdaptableField(name = F_REMOVEFACESDOUBLE, tooltip = "", prefix = "d0")
	public boolean getREMOVEFACESDOUBLE() {
		return REMOVEFACESDOUBLE;
	}

	@AdaptableField(name = F_REMOVEFACESDOUBLE)
	public void setREMOVEFACESDOUBLE(boolean rEMOVEFACESDOUBLE) {
		REMOVEFACESDOUBLE = rEMOVEFACESDOUBLE;
	}

	@AdaptableField(name = F_REMOVEFACESZERO, tooltip = "", prefix = "e0")
	public boolean getREMOVEFACESZERO() {
		return REMOVEFACESZERO;
	}

	@AdaptableField(name = F_REMOVEFACESZERO)
	public void setREMOVEFACESZERO(boolean rEMOVEFACESZERO) {
		REMOVEFACESZERO = rEMOVEFACESZERO;
	}

	@AdaptableField(name = F_INTERSECTEDGES, tooltip = "", prefix = "f0")
	public boolean getINTERSECTEDGES() {
		return INTERSECTEDGES;
	}

	@AdaptableField(name = F_INTERSECTEDGES)
	public void setINTERSECTEDGES(boolean iNTERSECTEDGES) {
		INTERSECTEDGES = iNTERSECTEDGES;
	}

	/**
	 * Not annotated, so it is set only from code; passing null clears the filter again.
	 */
	public void setEdgeIntersectFilter(IntList edgeIntersectFilter) {
		this.edgeIntersectFilter = edgeIntersectFilter;
	}

	@AdaptableField(name = F_SPLITCOPLANAR, tooltip = "", prefix = "g0")
	public boolean getSPLITCOPLANAR() {
		return SPLITCOPLANAR;
	}

	@AdaptableField(name = F_SPLITCOPLANAR)
	public void setSPLITCOPLANAR(boolean sPLITCOPLANAR) {
		SPLITCOPLANAR = sPLITCOPLANAR;
	}

	@AdaptableField(name = F_SPLITSELFINTERSECT, tooltip = "", prefix = "h0")
	public boolean getSPLITSELFINTERSECT() {
		return SPLITSELFINTERSECT;
	}

	@AdaptableField(name = F_SPLITSELFINTERSECT)
	public void setSPLITSELFINTERSECT(boolean sPLITSELFINTERSECT) {
		SPLITSELFINTERSECT = sPLITSELFINTERSECT;
	}

	@AdaptableField(name = F_CONFORMNORMALS, tooltip = "", prefix = "i0")
	public boolean getCONFORMNORMALS() {
		return CONFORMNORMALS;
	}

	@AdaptableField(name = F_CONFORMNORMALS)
	public void setCONFORMNORMALS(boolean cONFORMNORMALS) {
		CONFORMNORMALS = cONFORMNORMALS;
	}

}
