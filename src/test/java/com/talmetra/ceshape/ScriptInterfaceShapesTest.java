/*
 * Calls the script functions of ScriptInterfaceShapes on the current scene and checks the shapes,
 * layers, corner lists and heights they leave behind. Most tests also pass one wrong argument,
 * such as a string, a layer or a missing file, and expect it to be ignored or to yield null.
 * Shapes come from createShape through the square helper, and a static model comes from a
 * one-triangle obj file written into a workspace project. The corners helper turns a shape into
 * index, count and hole text for the comparisons.
 */
package com.talmetra.ceshape;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.StreetWidthUtils;
import com.talmetra.ceshape.algos.SubdivisionAttributes;
import com.talmetra.ceui.HostApplication;

/** The script functions as a host script calls them, on the current scene; each also once with a harmless mistake. */
class ScriptInterfaceShapesTest {
	/**
	 * A new scene for each test instance keeps layer counts independent between tests.
	 */
	final CEModel model = HostApplication.newScene();

	/**
	 * Corners run (x,z), (x,z+size), (x+size,z+size), (x+size,z) at height 0; a null layer puts
	 * the shape in a new layer.
	 */
	static CEGeometry square(Object layer, double x, double z, double size) {
		return (CEGeometry) ScriptInterfaceShapes.createShape(layer, new double[] { x, 0, z, x, 0, z + size, x + size, 0, z + size, x + size, 0, z });
	}

	/**
	 * Index list, then corner counts per face, then hole relations only when the shape has holes;
	 * one square prints as "[0, 1, 2, 3][4]".
	 */
	static String corners(Object o) {
		CEGeometry g = (CEGeometry) o;
		return Arrays.toString(g.getIndices()[0]) + Arrays.toString(g.getFaces()[0]) + (g.hasHoles() ? Arrays.toString(g.getFaces()[2]) : "");
	}

	static List<Object> shapes(CEGeometryLayer<?> layer) {
		return new ArrayList<>(layer.getLayerObjects());
	}

	/**
	 * Starting at 1 and stepping by 3 visits only the y value of each vertex; with no vertices,
	 * Float.MAX_VALUE is returned.
	 */
	static float lowest(CEGeometry g) {
		float min = Float.MAX_VALUE;
		for (int i = 1; i < g.getVertexAttr()[0].length; i += 3)
			min = Math.min(min, g.getVertexAttr()[0][i]);
		return min;
	}

	/** A static model of an asset in the workspace, its box from y = 3 to 4. */
	static CEGeometry staticModel() throws Exception {
		// The project and file are made only when the project is missing, so later calls reuse the
		// same asset.
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("assets");
		if (!p.exists()) {
			p.create(null);
			p.open(null);
			p.getFile("box.obj").create(new ByteArrayInputStream("v 0 0 0\nv 1 0 0\nv 1 1 0\nf 1 2 3\n".getBytes()), true, null);
		}
		// Placed at height 3, and the obj's triangle is 1 high, so the model's lowest point is 3,
		// which the alignment test starts from.
		return (CEGeometry) ScriptInterfaceShapes.createStaticModel(null, new double[] { 1, 3, 1 }, "/assets/box.obj");
	}

	@Test
	void createShapeInANewOrTheGivenLayerButNotInAShape() {
		// b lies at x 20 to 25 in a's layer, which shows that a given layer is used and the
		// corners are stored as given.
		CEGeometry a = square(null, 0, 0, 10), b = square(a.getLayer(), 20, 0, 5);
		assertEquals(List.of(a, b), shapes(a.getLayer()));
		assertArrayEquals(new float[] { 20, 0, 0, 20, 0, 5, 25, 0, 5, 25, 0, 0 }, b.getVertexAttr()[0]);
		assertTrue(ScriptInterfaceShapes.isShape(a) && ScriptInterfaceShapes.isInitialShapeLayer(a.getLayer()));
		assertFalse(ScriptInterfaceShapes.isShape(a.getLayer()) || ScriptInterfaceShapes.isStaticModelLayer(a.getLayer())
				|| ScriptInterfaceShapes.isInitialShapeLayer(a));
		// A shape passed as the layer yields null and makes no layer, so the count stays at two.
		assertNull(ScriptInterfaceShapes.createShape(a, new double[] { 0, 0, 0, 1, 0, 0, 1, 0, 1 }));
		assertEquals(2, model.getLayers().size()); // the guide layer and the one new layer
	}

	@Test
	void reverseNormalsIgnoresWhatIsNoShape() throws Exception {
		CEGeometry a = square(null, 0, 0, 10);
		// The string in the list is skipped without stopping the reversal of a.
		ScriptInterfaceShapes.reverseNormals(List.of(a, "no shape"));
		assertEquals("[1, 0, 3, 2][4]", corners(a));
	}

	@Test
	void setFirstEdgeOutOfRangeWarnsAndChangesNothing() throws Exception {
		CEGeometry a = square(null, 0, 0, 10);
		// Making edge 2 the first rotates the corners by two: [0, 1, 2, 3] becomes [2, 3, 0, 1].
		ScriptInterfaceShapes.setFirstEdge(a, 2);
		assertEquals("[2, 3, 0, 1][4]", corners(a));
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.err is redirected to capture the warning and is restored in finally even when the
		// call throws.
		System.setErr(new PrintStream(log, true));
		try {
			ScriptInterfaceShapes.setFirstEdge(a, 4);
		} finally {
			System.setErr(err);
		}
		// A square has edges 0 to 3, so 4 is one past the end, and the corners stay as they were.
		assertTrue(log.toString().contains("First edge 4 out of range [0,4)"));
		assertEquals("[2, 3, 0, 1][4]", corners(a));
	}

	/** -1 keeps an edge's width; an object that is no shape is ignored. */
	@Test
	void setStreetEdgesOfOneShape() throws Exception {
		CEGeometry a = square(null, 0, 0, 10);
		StreetWidthUtils.addStreetWidths(a, new double[] { 5, 5, 5, 5 });
		// Over widths of 5, the values 1, 2, -1, 4 give 1, 2, 5, 4.
		ScriptInterfaceShapes.setStreetEdge(a, new float[] { 1, 2, -1, 4 });
		assertArrayEquals(new double[] { 1, 2, 5, 4 }, StreetWidthUtils.getStreetWidths(a));
		// A layer is not a shape, so the widths stay the same.
		ScriptInterfaceShapes.setStreetEdge(a.getLayer(), new float[] { 7, 7, 7, 7 });
		assertArrayEquals(new double[] { 1, 2, 5, 4 }, StreetWidthUtils.getStreetWidths(a));
	}

	/** Combined (an object that is no shape is ignored), then separated again; a shape of one face has nothing to separate. */
	@Test
	void combineShapesAndSeparateFacesReturnTheirNewShapes() throws Exception {
		CEGeometry a = square(null, 0, 0, 10), b = square(a.getLayer(), 10, 0, 10);
		CEGeometryLayer<?> layer = a.getLayer();
		// c holds both squares as two four-corner faces and is the layer's only shape afterwards.
		CEGeometry c = ScriptInterfaceShapes.combineShapes(List.of(a, b, "no shape"));
		assertEquals(List.of(c), shapes(layer));
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7][4, 4]", corners(c));
		Set<?> pieces = ScriptInterfaceShapes.separateFaces(c);
		assertEquals(Set.copyOf(pieces), Set.copyOf(shapes(layer)));
		assertEquals(2, pieces.size());
		// A one-face piece returns an empty set and adds no shapes, so the layer keeps its two.
		assertEquals(Set.of(), ScriptInterfaceShapes.separateFaces(pieces.iterator().next()));
		assertEquals(2, shapes(layer).size());
	}

	@Test
	void removeHolesLeavesShapesWithoutHolesAlone() throws Exception {
		CEGeometry a = square(null, 0, 0, 10), b = square(a.getLayer(), 20, 0, 10);
		// a gets a second face, the square from 3 to 7, with hole relation [0, 1, -1, -1]; b keeps
		// its single face.
		CEGeometry.setNoVertexAttr(a, new float[] { 0, 0, 0, 0, 0, 10, 10, 0, 10, 10, 0, 0, 3, 0, 3, 7, 0, 3, 7, 0, 7, 3, 0, 7 },
				new int[] { 0, 1, 2, 3, 4, 5, 6, 7 }, new int[] { 4, 4 }, new int[] { 0, 1, -1, -1 });
		// Removing holes on the layer drops a's inner face and leaves b unchanged.
		ScriptInterfaceShapes.removeHoles(a.getLayer());
		assertEquals("[0, 1, 2, 3][4]", corners(a));
		assertEquals("[0, 1, 2, 3][4]", corners(b));
	}

	/** The lots replace the block and come back; given settings (larger lots) give fewer; no shape gives none. */
	@Test
	void subdivideShapesWithDefaultOrGivenSettings() throws Exception {
		// A 60 by 60 block, 3600 in area; null settings mean the defaults.
		CEGeometry block = square(null, 0, 0, 60);
		CEGeometryLayer<?> layer = block.getLayer();
		Set<Object> lots = ScriptInterfaceShapes.subdivideShapes(block, null);
		assertTrue(lots.size() > 1);
		assertEquals(lots, Set.copyOf(shapes(layer)));
		block = square(null, 0, 0, 60);
		SubdivisionAttributes settings = new SubdivisionAttributes();
		// With lots of 2000 to 4000 in area, a 3600 block gives fewer lots than the defaults do.
		settings.LOT_AREA_MAX = 4000;
		settings.LOT_AREA_MIN = 2000;
		assertTrue(ScriptInterfaceShapes.subdivideShapes(block, settings).size() < lots.size());
		model.getSelectionProvider().clearSelection(); // the result is the selection the command leaves
		assertEquals(Set.of(), ScriptInterfaceShapes.subdivideShapes("no shape", null));
	}

	/** A colinear vertex goes and two close vertices merge; an object that is no shape is ignored. */
	@Test
	void cleanupShapes() throws Exception {
		// Six corners: (0,5) lies on the edge from (0,0) to (0,10), and (10,0.01) lies 0.01 from
		// (10,0); cleanup leaves the four corners of the 10-square.
		CEGeometry a = (CEGeometry) ScriptInterfaceShapes.createShape(null, new double[] { 0, 0, 0, 0, 0, 5, 0, 0, 10, 10, 0, 10, 10, 0, 0, 10, 0, 0.01 });
		ScriptInterfaceShapes.cleanupShapes(List.of(a, "no shape"), null);
		assertEquals("[0, 1, 2, 3][4]", corners(a));
		assertArrayEquals(new float[] { 0, 0, 0, 0, 0, 10, 10, 0, 10, 10, 0, 0 }, a.getVertexAttr()[0]);
	}

	@Test
	void unionShapesIntoTheFirstShape() throws Exception {
		// b covers 5 to 15 and overlaps a's 0 to 10 in both directions.
		CEGeometry a = square(null, 0, 0, 10), b = square(a.getLayer(), 5, 5, 10);
		assertSame(a, ScriptInterfaceShapes.unionShapes(List.of(a, b)));
		assertEquals(List.of(a), shapes(a.getLayer()));
		// Vertices 8 and 9 are the crossings (5,10) and (10,5); a's corner 2 and b's corner 4 fall
		// inside the union and leave the outline.
		assertEquals("[0, 1, 8, 5, 6, 7, 9, 3][8]", corners(a));
		assertNull(ScriptInterfaceShapes.unionShapes("no shape"));
	}

	/** A subtrahend inside its minuend leaves a hole; two subtrahends are a no-op. */
	@Test
	void subtractShapesNeedsExactlyOneSubtrahend() throws Exception {
		CEGeometry a = square(null, 0, 0, 10), b = square(a.getLayer(), 3, 3, 4), c = square(a.getLayer(), 20, 0, 10);
		// A list of two subtrahends changes nothing.
		ScriptInterfaceShapes.subtractShapes(List.of(b, c), a);
		assertEquals("[0, 1, 2, 3][4]", corners(a));
		// b, from 3 to 7, lies inside a, so a gains b's outline as a hole of face 0 and b itself
		// stays as it was.
		ScriptInterfaceShapes.subtractShapes(b, a);
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7][4, 4][0, 1, -1, -1]", corners(a));
		assertEquals("[0, 1, 2, 3][4]", corners(b));
	}

	@Test
	void createStaticModelFromAnAssetFile() throws Exception {
		CEGeometry m = staticModel();
		assertEquals("box.obj", m.getName());
		assertTrue(ScriptInterfaceShapes.isShape(m) && ScriptInterfaceShapes.isStaticModelLayer(m.getLayer()));
		assertFalse(ScriptInterfaceShapes.isInitialShapeLayer(m.getLayer()));
		// A missing asset file yields null and leaves the layer holding only m.
		assertNull(ScriptInterfaceShapes.createStaticModel(m.getLayer(), new double[] { 0, 0, 0 }, "/assets/missing.obj"));
		assertEquals(List.of(m), shapes(m.getLayer()));
	}

	/** Needs a display (xvfb-run): the command runs its steps on the SWT thread. */
	@Test
	void convertModelsToShapesReturnsTheShapes() throws Exception {
		CEGeometry m = staticModel();
		CEGeometryLayer<?> layer = m.getLayer();
		// Null in gives null out.
		assertNull(ScriptInterfaceShapes.convertModelsToShapes(null));
		// The obj's triangle becomes a three-corner shape, and the model leaves its layer.
		List<?> converted = (List<?>) ScriptInterfaceShapes.convertModelsToShapes(m);
		assertEquals(1, converted.size());
		assertEquals("[0, 1, 2][3]", corners(converted.get(0)));
		assertEquals(List.of(), shapes(layer));
	}

	/** Each aligns its own kind only: down to the ground, or to the given offset above it. */
	@Test
	void alignShapesAndStaticModels() throws Exception {
		CEGeometry m = staticModel();
		// A triangle with corner heights 5, 6 and 5.
		CEGeometry a = (CEGeometry) ScriptInterfaceShapes.createShape(null, new double[] { 0, 5, 0, 0, 6, 10, 10, 5, 10 });
		// Null options bring a down to the ground; m, a static model, stays at 3.
		ScriptInterfaceShapes.alignShapes(List.of(a, m), null);
		assertEquals(0, lowest(a));
		assertEquals(3, lowest(m));
		// Offset 2 moves m from 3 to 2, and a stays at 0 because it is not a static model.
		ScriptInterfaceShapes.alignStaticModels(List.of(a, m), Map.of("Offset", 2));
		assertEquals(2, lowest(m));
		assertEquals(0, lowest(a));
	}
}
