/*
 * Runs the shape algorithm commands through their handlers on a selection whose first element is
 * the lead, and compares the resulting meshes, layers, attributes and selection, often followed by
 * undo. Subdivision is checked for every method on a block or its layer, along with the rule
 * attributes, seed and street widths the lots take over. Cleanup, union, subtract, vertex merge
 * and vertex split are compared as mesh text, where each corner prints as "index:x,z". One test
 * instead drives CleanupShapeAlgo directly to read its map from result faces to source faces.
 */
package com.talmetra.ceshape.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.IntList;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.util.ArrayUtilities;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.params.provider.ValueSource;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.StreetWidthUtils;
import com.talmetra.ceshape.ScriptInterfaceShapes;
import com.talmetra.ceshape.algos.CleanupShapeAlgo;
import com.talmetra.ceshape.algos.CleanupShapeAttrib;
import com.talmetra.ceshape.algos.SubdivisionAttributes;
import com.talmetra.ceshape.algos.SubdivisionAttributes.SubdivisionType;
import com.talmetra.ceui.HostApplication;

/**
 * The algorithm commands from their handlers on the current scene's selection (the lead element first), then undo.
 * Squares are 10 wide, facing up; "two faces" is one shape holding two squares with vertices of their own.
 */
class AlgoCommandsTest {
	CEModel model;

	/**
	 * A new scene before each test, so layers and undo history don't carry over.
	 */
	@BeforeEach
	void scene() {
		model = HostApplication.newScene();
	}

	/**
	 * w is the extent in x and d the extent in z, at height 0.
	 */
	static double[] square(double x, double z, double w, double d) {
		return new double[] { x, 0, z, x, 0, z + d, x + w, 0, z + d, x + w, 0, z };
	}

	CEGeometry shape(Object layer, double[] xyz) {
		return (CEGeometry) ScriptInterfaceShapes.createShape(layer, xyz);
	}

	/**
	 * One shape, two faces: the first square's four vertices, then the second square's as vertices
	 * 4 to 7, with no holes.
	 */
	CEGeometry twoFaces(double x2, double z2) {
		CEGeometry g = shape(null, square(0, 0, 10, 10));
		double[] b = square(x2, z2, 10, 10);
		// copyOf pads the first square's 12 floats to 24, and the loop fills the second half.
		float[] xyz = Arrays.copyOf(g.getVertexAttr()[0], 24);
		for (int i = 0; i < 12; i++)
			xyz[12 + i] = (float) b[i];
		CEGeometry.setNoVertexAttr(g, xyz, new int[] { 0, 1, 2, 3, 4, 5, 6, 7 }, new int[] { 4, 4 }, null);
		return g;
	}

	void run(IHandler handler, Object... selection) throws Exception {
		// selection[0] becomes the lead, which union keeps and subtract cuts out of the others.
		model.getSelectionProvider().setSelection(new LeadStructuredSelection(selection, selection[0]));
		handler.execute(new ExecutionEvent());
	}

	void undo() throws Exception {
		OperationHistoryFactory.getOperationHistory().undo(model, null, null);
	}

	/**
	 * Faces are joined by " |"; c moves past a face's corners only after that face is printed, and
	 * the coordinates are rounded to whole numbers.
	 */
	static String mesh(CEGeometry g) {
		StringBuilder sb = new StringBuilder();
		float[] xyz = g.getVertexAttr()[0];
		for (int f = 0, c = 0; f < g.getFaces()[0].length; c += g.getFaces()[0][f++]) {
			sb.append(f > 0 ? " |" : "");
			for (int k = c; k < c + g.getFaces()[0][f]; k++) {
				int v = g.getIndices()[0][k];
				sb.append(String.format(" %d:%.0f,%.0f", v, xyz[3 * v], xyz[3 * v + 2]));
			}
		}
		return sb.toString().trim();
	}

	static List<Object> shapes(CEGeometry g) {
		return List.copyOf(((CEGeometryLayer<?>) g.getLayer()).getLayerObjects());
	}

	/** Area in the XZ plane, positive for a face facing up. */
	static double area(CEGeometry g) {
		float[] p = g.getVertexAttr()[0];
		int[] c = g.getIndices()[0];
		double a = 0;
		// Shoelace sum over all indices as one ring, so it is a face's area only for a one-face
		// shape; square(0,0,10,10) gives (0 + 100 + 100 + 0) / 2 = 100.
		for (int i = 0; i < c.length; i++) {
			int u = 3 * c[i], v = 3 * c[(i + 1) % c.length];
			a += p[u + 2] * p[v] - p[u] * p[v + 2];
		}
		return a / 2;
	}

	/**
	 * A 160 by 120 block with a rule file, start rule, seed 7 and street widths 10 and 20 on edges
	 * 0 and 2; the handler runs on the block or on its layer.
	 */
	void subdivide(IHandler handler, boolean layer, SubdivisionType method) throws Exception {
		CEGeometry block = shape(null, square(0, 0, 160, 120));
		CEObjectAttributeMap attrs = model.getAttributeMap();
		attrs.putNoUpdate(block, "/ce/rule/ruleFile", "rules/lot.cga");
		attrs.putNoUpdate(block, "/ce/rule/startRule", "Lot");
		attrs.putNoUpdate(block, "/ce/rule/randomSeed", 7);
		StreetWidthUtils.addStreetWidths(block, new double[] { 10, 0, 20, 0 });
		CEGeometryLayer<?> blocks = (CEGeometryLayer<?>) block.getLayer();
		run(handler, layer ? blocks : block);
		List<Object> lots = List.copyOf(blocks.getLayerObjects());
		// Only NONE leaves exactly one lot; the message names the method and the count.
		assertEquals(method == SubdivisionType.NONE, lots.size() == 1, method + " " + lots.size());
		assertFalse(lots.contains(block));
		assertEquals(Set.copyOf(lots), model.getSelectionProvider().getSelectedObjectsSet());
		double area = 0, widest = 0;
		for (Object o : lots) {
			CEGeometry lot = (CEGeometry) o;
			area += area(lot);
			assertEquals("rules/lot.cga", attrs.get(lot, "/ce/rule/ruleFile"));
			assertEquals("Lot", attrs.get(lot, "/ce/rule/startRule"));
			// The lots keep seed 7 exactly when the layer was subdivided; a single block's lots
			// are expected to get another seed.
			assertEquals(layer, attrs.get(lot, "/ce/rule/randomSeed").equals(7));
			double[] w = StreetWidthUtils.getStreetWidths(lot);
			widest = Math.max(widest, w.length > 0 ? w[0] : 0);
		}
		// The lot areas sum to 160 × 120 = 19200, within 1.
		assertEquals(160 * 120, area, 1);
		// The widest first street width among the lots matches the block's widest, 20.
		assertEquals(20, widest);
		undo();
		// A single undo puts back the block alone.
		assertEquals(List.of(block), List.copyOf(blocks.getLayerObjects()));
	}

	@ParameterizedTest
	@EnumSource(SubdivisionType.class)
	void subdivideReplacesTheBlockByLotsWithItsAttributes(SubdivisionType method) throws Exception {
		SubdivisionAttributes a = new SubdivisionAttributes();
		a.setSubdivisionMethod(method);
		subdivide(new SubdivideCommand(a), false, method);
	}

	@Test
	void layerGroupSubdivideSplitsEveryShapeOfTheLayerKeepingTheSeed() throws Exception {
		subdivide(new LayerGroupSubdivideCommand(new SubdivisionAttributes()), true, SubdivisionType.RECURSIVE);
	}

	/** A face that crosses itself gets no lots: it is kept once, alone, with its street widths. */
	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void aFaceWithoutLotsIsKeptOnceWithItsStreetWidths(boolean layer) throws Exception {
		// Edges (100,0)-(180,80) and (180,0)-(100,80) cross at (140,40).
		double[] bowTie = { 100, 0, 0, 180, 0, 80, 180, 0, 0, 100, 0, 80 };
		CEGeometry g = shape(null, square(0, 0, 40, 30));
		// g gets the 40 by 30 square and the bow tie as two faces; "crossing" is a separate
		// one-face bow tie with width 3 on edge 1.
		float[] xyz = Arrays.copyOf(g.getVertexAttr()[0], 24);
		for (int i = 0; i < 12; i++)
			xyz[12 + i] = (float) bowTie[i];
		CEGeometry.setNoVertexAttr(g, xyz, new int[] { 0, 1, 2, 3, 4, 5, 6, 7 }, new int[] { 4, 4 }, null);
		CEGeometry crossing = shape(g.getLayer(), bowTie);
		StreetWidthUtils.addStreetWidths(crossing, new double[] { 0, 3, 0, 0 });
		CEGeometryLayer<?> blocks = (CEGeometryLayer<?>) g.getLayer();
		SubdivisionAttributes a = new SubdivisionAttributes();
		// Selecting g (or its layer) and crossing puts the bow tie in the run twice: once inside g
		// and once on its own.
		run(layer ? new LayerGroupSubdivideCommand(a) : new SubdivideCommand(a), layer ? blocks : g, crossing);
		List<String> kept = new ArrayList<>();
		double area = 0;
		for (Object o : blocks.getLayerObjects()) {
			CEGeometry s = (CEGeometry) o;
			assertEquals(1, s.getFaceCount(), mesh(s));
			// Only the square yields lots; each bow tie stays once, one with [0, 3, 0, 0] and the
			// one from g with no widths.
			if (mesh(s).equals("0:100,0 1:180,80 2:180,0 3:100,80"))
				kept.add(Arrays.toString(StreetWidthUtils.getStreetWidths(s)));
			else
				area += area(s);
		}
		// The square's lots cover 40 × 30 = 1200.
		assertEquals(40 * 30, area, 1);
		assertEquals(List.of("[0.0, 3.0, 0.0, 0.0]", "[]"), kept.stream().sorted().toList());
	}

	@Test
	void cleanupSplitsCrossingEdgesAtSharedVertices() throws Exception {
		// Squares from 0 to 10 and from 5 to 15, with crossing outlines.
		CEGeometry g = twoFaces(5, 5);
		CleanupShapeAttrib a = new CleanupShapeAttrib();
		a.setINTERSECTEDGES(true);
		run(new CleanupShapeCommand(a), g);
		// The crossings (5,10) and (10,5) become new vertices 8 and 9, shared by both faces.
		assertEquals("0:0,0 1:0,10 8:5,10 2:10,10 9:10,5 3:10,0 | 4:5,5 8:5,10 5:5,15 6:15,15 7:15,5 9:10,5", mesh(g));
		undo();
		// Undo restores both outlines and their own vertices.
		assertEquals("0:0,0 1:0,10 2:10,10 3:10,0 | 4:5,5 5:5,15 6:15,15 7:15,5", mesh(g));
	}

	/** Subtract adopts the regions whose sources hold a subtrahend face: a source is a face the region lies in. */
	@Test
	void splitCoplanarMapsEachRegionToTheFacesItLiesIn() throws Exception {
		CEGeometry g = twoFaces(5, 5);
		CleanupShapeAttrib a = new CleanupShapeAttrib();
		a.setINTERSECTEDGES(true);
		a.setSPLITCOPLANAR(true);
		CleanupShapeAlgo algo = new CleanupShapeAlgo();
		// Called in the order loadParams, run, init, finish; the face mapping is read afterwards.
		algo.loadParams(List.of(g), a);
		algo.run(new NullProgressMonitor());
		algo.init(model);
		algo.finish();
		// Three faces: square 0 without the overlap, the 5-to-10 overlap, and square 1 without it.
		assertEquals("0:0,0 1:0,10 8:5,10 4:5,5 9:10,5 3:10,0 | 2:10,10 9:10,5 4:5,5 8:5,10 | 5:5,15 6:15,15 7:15,5 9:10,5 2:10,10 8:5,10",
				mesh(g));
		SortedIntMap<IntList> sources = algo.getFaceMappingOutToMultiIn(g);
		assertEquals(3, sources.size());
		// Region 0 lies only in face 0, the overlap in both, and region 2 only in face 1.
		assertEquals("[0] [0, 1] [1]", Arrays.toString(sources.get(0).toSimpleArray()) + " " + Arrays.toString(sources.get(1).toSimpleArray())
				+ " " + Arrays.toString(sources.get(2).toSimpleArray()));
	}

	@Test
	void unionMakesOneOutlineInTheLeadShape() throws Exception {
		// lead covers 0 to 10 and other 5 to 15.
		CEGeometry lead = shape(null, square(0, 0, 10, 10)), other = shape(lead.getLayer(), square(5, 5, 10, 10));
		run(new UnionShapesCommand(), lead, other);
		assertEquals(List.of(lead), shapes(lead));
		// The lead's outline becomes the eight-corner union, and other leaves the layer.
		assertEquals("0:0,0 1:0,10 8:5,10 5:5,15 6:15,15 7:15,5 9:10,5 3:10,0", mesh(lead));
		undo();
		assertEquals(List.of(lead, other), shapes(lead));
		assertEquals("0:0,0 1:0,10 2:10,10 3:10,0", mesh(lead));
	}

	@Test
	void subtractCutsTheLeadShapeOutOfTheOthers() throws Exception {
		// The lead spans x 7 to 13 and z 3 to 6, past the minuend's edge at x = 10.
		CEGeometry minuend = shape(null, square(0, 0, 10, 10)), lead = shape(minuend.getLayer(), square(7, 3, 6, 3));
		run(new SubtractShapesCommand(), lead, minuend);
		// The right edge gains a notch through (10,6), (7,6), (7,3) and (10,3), while the lead
		// stays unchanged.
		assertEquals("0:0,0 1:0,10 2:10,10 6:10,6 5:7,6 4:7,3 7:10,3 3:10,0", mesh(minuend));
		assertEquals("0:7,3 1:7,6 2:13,6 3:13,3", mesh(lead));
		undo();
		assertEquals("0:0,0 1:0,10 2:10,10 3:10,0", mesh(minuend));
	}

	/** Gives g one face per quad, each with vertices of its own. */
	static void quads(CEGeometry g, double[]... quads) {
		// Float i comes from quad i / 12, coordinate i % 12.
		float[] xyz = new float[12 * quads.length];
		for (int i = 0; i < xyz.length; i++)
			xyz[i] = (float) quads[i / 12][i % 12];
		int[] counts = new int[quads.length];
		Arrays.fill(counts, 4);
		CEGeometry.setNoVertexAttr(g, xyz, ArrayUtilities.countUp(4 * quads.length), counts, null);
	}

	/**
	 * A quad upright in the z = 0 plane, x 40 to 50 and y 0 to 10, so it lies off the ground
	 * plane.
	 */
	static final double[] UPRIGHT = { 40, 0, 0, 40, 10, 0, 50, 10, 0, 50, 0, 0 };

	/** Subtracts a shape of the given quads from a shape of the minuend's outline, as the command does; returns the minuend. */
	CEGeometry subtractQuads(double[] minuend, double[]... subtrahend) throws Exception {
		// The lead starts as a square and is then given the quads as its faces.
		CEGeometry m = shape(null, minuend), lead = shape(m.getLayer(), square(7, 3, 6, 3));
		quads(lead, subtrahend);
		run(new SubtractShapesCommand(), lead, m);
		return m;
	}

	@Test
	void subtractTakesTheSubtrahendFacesOfTheMinuendsPlane() throws Exception {
		// The upright quad is not in the minuend's plane, so only the ground quad cuts, which
		// gives the same notch as subtracting the plain square.
		assertEquals("0:0,0 1:0,10 2:10,10 6:10,6 5:7,6 4:7,3 7:10,3 3:10,0", mesh(subtractQuads(square(0, 0, 10, 10), UPRIGHT, square(7, 3, 6, 3))));
	}

	@Test
	void subtractCutsAHoleForEachSubtrahendFaceNotInsideAnother() throws Exception {
		// On a 40 by 10 minuend, 7-9 by 4-6 lies inside 5-15 by 2-8, so only that one and 25-30 by
		// 2-8 become holes.
		CEGeometry minuend = subtractQuads(square(0, 0, 40, 10), square(5, 2, 10, 6), square(7, 4, 2, 2), square(25, 2, 5, 6));
		assertEquals("0:0,0 1:0,10 2:40,10 3:40,0 | 4:5,2 5:5,8 6:15,8 7:15,2 | 8:25,2 9:25,8 10:30,8 11:30,2", mesh(minuend));
		// The expected hole relation has outer face 0 holding faces 1 and 2.
		assertEquals("[0, 1, 2, -1, -1]", Arrays.toString(minuend.getFaces()[2]));
	}

	/** The minuend's faces lie in the ground and an upright plane by turns: each plane is cut once. */
	@Test
	void subtractCutsEachPlaneOnce() throws Exception {
		CEGeometry minuend = shape(null, square(0, 0, 10, 10)), lead = shape(minuend.getLayer(), square(7, 3, 6, 3));
		// A second upright quad moved 60 in -x, to x -20 to -10.
		double[] upright2 = UPRIGHT.clone();
		for (int i = 0; i < 12; i += 3)
			upright2[i] -= 60;
		// Ground and upright faces alternate: the square from 0 to 10, UPRIGHT, the square from 20
		// to 30, upright2.
		quads(minuend, square(0, 0, 10, 10), UPRIGHT, square(20, 0, 10, 10), upright2);
		run(new SubtractShapesCommand(), lead, minuend);
		// Only the ground square under the lead is notched, with new vertices 16 to 19; the
		// upright quads print with their corners differing only in y.
		assertEquals("4:40,0 5:40,0 6:50,0 7:50,0 | 12:-20,0 13:-20,0 14:-10,0 15:-10,0 | 0:0,0 1:0,10 2:10,10 18:10,6 17:7,6 16:7,3 19:10,3 3:10,0"
				+ " | 8:20,0 9:20,10 10:30,10 11:30,0", mesh(minuend));
	}

	/** Faces 0 and 1 each cross face 2 but not each other, so face 2 is in two unions. */
	@Test
	void subtractCutsTheUnionOfChainedSubtrahendFaces() throws Exception {
		// Quads at z 1 to 3 and z 7 to 9 each overlap the quad spanning x 9 to 13 and z 2 to 8,
		// but not each other; together they carve one notch from z 1 to z 9.
		assertEquals("0:0,0 1:0,10 2:10,10 10:10,9 8:8,9 7:8,7 9:9,7 6:9,3 5:8,3 4:8,1 11:10,1 3:10,0",
				mesh(subtractQuads(square(0, 0, 10, 10), square(8, 1, 4, 2), square(8, 7, 4, 2), square(9, 2, 4, 6))));
	}

	@Test
	void mergeVerticesJoinsCoincidentVertices() throws Exception {
		// Two squares sharing the line x = 10, each with its own vertices.
		CEGeometry g = twoFaces(10, 0);
		run(new MergeVerticesCommand(), g);
		// Face 1 reuses vertices 3 and 2 for (10,0) and (10,10), and its other corners become 4
		// and 5.
		assertEquals("0:0,0 1:0,10 2:10,10 3:10,0 | 3:10,0 2:10,10 4:20,10 5:20,0", mesh(g));
		undo();
		assertEquals("0:0,0 1:0,10 2:10,10 3:10,0 | 4:10,0 5:10,10 6:20,10 7:20,0", mesh(g));
	}

	/** A textured face repeating its first corner, which no other vertex is near. */
	@Test
	void mergeVerticesOfATexturedShapeWithARepeatedCorner() throws Exception {
		CEGeometry g = twoFaces(10, 0);
		// Vertex 0 repeats, so the first face has five corners; the second attribute array holds 9
		// × 2 = 18 zeros and gets its own copy of the corner list.
		int[] corners = { 0, 0, 1, 2, 3, 4, 5, 6, 7 };
		g.set(new float[][] { g.getVertexAttr()[0], new float[18] }, new int[][] { corners, corners.clone() }, new int[][] { { 5, 4 }, { 0 }, null },
				new CEGeometry.Material[] { new CEGeometry.Material("t.png") });
		run(new MergeVerticesCommand(), g);
		// The repeated corner goes, and the mesh matches the untextured merge.
		assertEquals("0:0,0 1:0,10 2:10,10 3:10,0 | 3:10,0 2:10,10 4:20,10 5:20,0", mesh(g));
	}

	@Test
	void splitVerticesGivesEveryFaceItsOwnVertices() throws Exception {
		CEGeometry g = twoFaces(10, 0);
		run(new MergeVerticesCommand(), g);
		run(new SplitVerticesCommand(), g);
		// Split gives face 1 its own vertices 4 to 7 again, eight vertices in all.
		assertEquals("0:0,0 1:0,10 2:10,10 3:10,0 | 4:10,0 5:10,10 6:20,10 7:20,0", mesh(g));
		assertEquals(8, g.getVertexAttr()[0].length / 3);
		undo();
		// Undo reverts only the split, back to the merged mesh.
		assertEquals("0:0,0 1:0,10 2:10,10 3:10,0 | 3:10,0 2:10,10 4:20,10 5:20,0", mesh(g));
	}
}
