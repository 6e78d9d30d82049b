/*
 * Drives each shape command through the handler that the extension registry binds to its id, after
 * putting the given objects into the scene's selection. It then checks corner indices, face sizes,
 * hole relations, street widths and the selection, and steps the change back and forth through the
 * operation history keyed on the scene. scene() rebuilds the scene and its two shapes before every
 * test, so each test starts from the same indices and widths.
 */
package com.talmetra.ceshape.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.StreetWidthUtils;
import com.talmetra.ceshape.ScriptInterfaceShapes;
import com.talmetra.ceui.HostApplication;

/**
 * The shape commands as the workbench runs them (the handler registered in plugin.xml, on the current scene's
 * selection), then undo and redo. Scene: a square with a square hole (street widths 1-4 on its outer edges) and two
 * squares side by side as one shape, each in a layer of its own.
 */
class ShapeCommandsTest {
	/**
	 * Rebuilt by scene() before every test; combineShapesIntoTheFirstShapesLayer replaces model
	 * with a scene of its own.
	 */
	CEModel model;
	CEGeometry holed, twoFaces;

	@BeforeEach
	void scene() {
		model = HostApplication.newScene();
		// Face 0 runs over vertices 0-3 (the 10 x 10 square) and face 1 over vertices 4-7 (3 to
		// 7). The hole array is passed as given and comes back unchanged in corners() while the
		// shape still has holes.
		holed = square(null, new float[] { 0, 0, 0, 0, 0, 10, 10, 0, 10, 10, 0, 0, 3, 0, 3, 7, 0, 3, 7, 0, 7, 3, 0, 7 },
				new int[] { 0, 1, 2, 3, 4, 5, 6, 7 }, new int[] { 0, 1, -1, -1 });
		// Four widths, one per edge of face 0. Edge i joins corner i to corner i + 1, so width 1
		// sits on 0-1 and width 4 on 3-0.
		StreetWidthUtils.addStreetWidths(holed, new double[] { 1, 2, 3, 4 });
		// Face 0 is [0,1,2,3] and face 1 is [3,2,4,5], so the two squares share vertices 2 and 3,
		// the edge along x = 30.
		twoFaces = square(null, new float[] { 20, 0, 0, 20, 0, 10, 30, 0, 10, 30, 0, 0, 40, 0, 10, 40, 0, 0 },
				new int[] { 0, 1, 2, 3, 3, 2, 4, 5 }, null);
	}

	/**
	 * createShape makes a placeholder triangle, which places the shape in a layer. setNoVertexAttr
	 * then swaps in the given positions, the corner indices, two faces of four corners each, and
	 * the hole array, which may be null.
	 */
	CEGeometry square(Object layer, float[] xyz, int[] corners, int[] holes) {
		CEGeometry g = (CEGeometry) ScriptInterfaceShapes.createShape(layer, new double[] { 0, 0, 0, 0, 0, 1, 1, 0, 0 });
		CEGeometry.setNoVertexAttr(g, xyz, corners, new int[] { 4, 4 }, holes);
		return g;
	}

	/**
	 * Every registered handler whose commandId matches runs once. A name with no handler runs
	 * nothing, so the test fails at its assertions instead.
	 */
	void run(String command, Object... selection) throws Exception {
		model.getSelectionProvider().setSelection(new StructuredSelection(selection));
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.handlers"))
			if (e.getAttribute("commandId").equals("com.talmetra.ceshape.commands." + command))
				((IHandler) e.createExecutableExtension("class")).execute(new ExecutionEvent());
	}

	/**
	 * Undo and redo act on the last operation recorded with the scene as undo context.
	 */
	void undo() throws Exception {
		OperationHistoryFactory.getOperationHistory().undo(model, null, null);
	}

	void redo() throws Exception {
		OperationHistoryFactory.getOperationHistory().redo(model, null, null);
	}

	/**
	 * Gives the corner indices of all faces, then the face sizes, then the hole array
	 * (faces()[2]), the last only while the shape has holes. For example, removeHoles leaves "[0,
	 * 1, 2, 3][4]".
	 */
	static String corners(CEGeometry g) {
		return Arrays.toString(g.getIndices()[0]) + Arrays.toString(g.getFaces()[0])
				+ (g.hasHoles() ? Arrays.toString(g.getFaces()[2]) : "");
	}

	static double[] widths(CEGeometry g) {
		return StreetWidthUtils.getStreetWidths(g);
	}

	/** The shapes of the layer, each as "name corners". */
	static List<String> shapes(CEGeometryLayer<?> layer) {
		List<String> r = new ArrayList<>();
		for (Object o : layer.getLayerObjects())
			r.add(((CEGeometry) o).getName() + " " + corners((CEGeometry) o));
		return r;
	}

	List<Object> selection() {
		return Arrays.asList(model.getSelectionProvider().getSelectedObjects());
	}

	@Test
	void reverseNormalsReversesEveryFaceAndItsStreetWidths() throws Exception {
		// Each face is read backwards from its second corner, so [0,1,2,3] becomes [1,0,3,2].
		// Widths follow their edges: the new edges 1-0, 0-3, 3-2 and 2-1 are the old edges 0, 3, 2
		// and 1, so {1, 2, 3, 4} becomes {1, 4, 3, 2}.
		run("reverseNormals", holed);
		assertEquals("[1, 0, 3, 2, 5, 4, 7, 6][4, 4][0, 1, -1, -1]", corners(holed));
		assertArrayEquals(new double[] { 1, 4, 3, 2 }, widths(holed));
		undo();
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7][4, 4][0, 1, -1, -1]", corners(holed));
		assertArrayEquals(new double[] { 1, 2, 3, 4 }, widths(holed));
		redo();
		assertEquals("[1, 0, 3, 2, 5, 4, 7, 6][4, 4][0, 1, -1, -1]", corners(holed));
		assertArrayEquals(new double[] { 1, 4, 3, 2 }, widths(holed));
	}

	@Test
	void setFirstEdgeRotatesEachEdgesFaceAndSelectsTheNewFirstEdges() throws Exception {
		// Edge 2 of holed runs from corner 2 to 3 of face 0 and becomes that face's start:
		// [2,3,0,1], with widths rotated to {3,4,1,2}. Edge 5 of twoFaces is the second edge of
		// face 1 (edges 4-7) and starts at vertex 2, so face 1 becomes [2,4,5,3].
		run("setFirstEdge", holed.getEdge(2), twoFaces.getEdge(5));
		assertEquals("[2, 3, 0, 1, 4, 5, 6, 7][4, 4][0, 1, -1, -1]", corners(holed));
		assertEquals("[0, 1, 2, 3, 2, 4, 5, 3][4, 4]", corners(twoFaces));
		assertArrayEquals(new double[] { 3, 4, 1, 2 }, widths(holed));
		// The selection moves to the rotated edges, now the first edges of their faces: edge 0 and
		// edge 4.
		assertEquals(List.of(holed.getEdge(0), twoFaces.getEdge(4)), selection());
		undo();
		assertEquals("[0, 1, 2, 3, 3, 2, 4, 5][4, 4]", corners(twoFaces));
		assertArrayEquals(new double[] { 1, 2, 3, 4 }, widths(holed));
		assertEquals(List.of(holed.getEdge(2), twoFaces.getEdge(5)), selection());
		redo();
		assertEquals("[2, 3, 0, 1, 4, 5, 6, 7][4, 4][0, 1, -1, -1]", corners(holed));
	}

	/** Shapes of two layers: each layer gets its own pieces (the second layer's shape was once lost). */
	@Test
	void separateFacesMakesOneShapePerOuterFaceInEachLayer() throws Exception {
		CEGeometryLayer<?> first = holed.getLayer(), second = twoFaces.getLayer();
		// holed keeps its outer face and its hole together as one piece. Each face of twoFaces
		// becomes a shape of its own with vertices renumbered from 0, which gives three selected
		// pieces in all.
		run("separateFaces", holed, twoFaces);
		assertEquals(List.of("Shape_0 [0, 1, 2, 3, 4, 5, 6, 7][4, 4][0, 1, -1, -1]"), shapes(first));
		assertEquals(List.of("Shape_0 [0, 1, 2, 3][4]", "Shape_1 [0, 1, 2, 3][4]"), shapes(second));
		assertEquals(3, selection().size());
		List<Object> pieces = new ArrayList<>(second.getLayerObjects());
		undo();
		assertEquals(List.of(holed), new ArrayList<>(first.getLayerObjects()));
		assertEquals(List.of(twoFaces), new ArrayList<>(second.getLayerObjects()));
		redo();
		// Redo restores pieces equal to those of the first run, in the same order.
		assertEquals(pieces, new ArrayList<>(second.getLayerObjects()));
		assertEquals(1, first.getLayerObjects().size());
	}

	/** Selected faces: the selected ones (with their holes) and the rest; no empty rest when all are selected. */
	@Test
	void separateSelectedFacesFromTheRest() throws Exception {
		CEGeometryLayer<?> first = holed.getLayer(), second = twoFaces.getLayer();
		// Face 1 of twoFaces ([3,2,4,5]) is renumbered by ascending vertex index (2 to 0, 3 to 1,
		// 4 to 2, 5 to 3), hence [1,0,2,3], and the unselected face forms the other piece. Face 0
		// of holed takes its hole with it and, being all of holed, leaves no rest.
		run("separateFaces", twoFaces.getFace(1), holed.getFace(0));
		assertEquals(List.of("Shape_1 [0, 1, 2, 3, 4, 5, 6, 7][4, 4][0, 1, -1, -1]"), shapes(first));
		assertEquals(List.of("Shape_1 [1, 0, 2, 3][4]", "Shape_2 [0, 1, 2, 3][4]"), shapes(second));
		assertEquals(2, selection().size());
	}

	/** The holed shape comes second: its hole relation moves with its faces; the result goes to the first layer. */
	@Test
	void combineShapesIntoTheFirstShapesLayer() throws Exception {
		// Builds a fresh scene in which b is made before a. run, undo and redo now act on this
		// scene's selection and history.
		model = HostApplication.newScene();
		CEGeometry b = square(null, new float[] { 20, 0, 0, 20, 0, 10, 30, 0, 10, 30, 0, 0, 40, 0, 10, 40, 0, 0 },
				new int[] { 0, 1, 2, 3, 3, 2, 4, 5 }, null);
		CEGeometry a = square(null, new float[] { 0, 0, 0, 0, 0, 10, 10, 0, 10, 10, 0, 0, 3, 0, 3, 7, 0, 3, 7, 0, 7, 3, 0, 7 },
				new int[] { 0, 1, 2, 3, 4, 5, 6, 7 }, new int[] { 0, 1, -1, -1 });
		CEGeometryLayer<?> first = b.getLayer(), second = a.getLayer();
		// a is selected first, yet the merged shape lands in b's layer. b's six vertices and two
		// faces come first and a's vertices follow as 6-13. a's hole relation [0,1,-1,-1] shifts
		// past b's two faces to [2,3,-1,-1].
		run("combineShapes", a, b);
		assertEquals(List.of("Shape merged [0, 1, 2, 3, 3, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13][4, 4, 4, 4][2, 3, -1, -1]"),
				shapes(first));
		assertEquals(0, second.getLayerObjects().size());
		assertEquals(new ArrayList<>(first.getLayerObjects()), selection());
		undo();
		assertEquals(List.of(b), new ArrayList<>(first.getLayerObjects()));
		assertEquals(List.of(a), new ArrayList<>(second.getLayerObjects()));
		redo();
		assertEquals(1, shapes(first).size());
		assertEquals(0, second.getLayerObjects().size());
	}

	/** The hole face and its relation go; the shape keeps its street widths and stays selected. */
	@Test
	void removeHolesDeletesTheHoleFaces() throws Exception {
		// twoFaces has no holes and is left as it was, and both shapes stay selected.
		run("removeHoles", holed, twoFaces);
		assertEquals("[0, 1, 2, 3][4]", corners(holed));
		assertEquals("[0, 1, 2, 3, 3, 2, 4, 5][4, 4]", corners(twoFaces));
		assertArrayEquals(new double[] { 1, 2, 3, 4 }, widths(holed));
		assertEquals(List.of(holed, twoFaces), selection());
		undo();
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7][4, 4][0, 1, -1, -1]", corners(holed));
		redo();
		assertEquals("[0, 1, 2, 3][4]", corners(holed));
	}

	@Test
	void setStreetEdgesOnTheSelectedEdges() throws Exception {
		// Edge 5 is the second edge of holed's hole face, so the width array grows to six entries:
		// 0 for edge 4 and 1 for edge 5. twoFaces had no widths, so its edge 1 yields {0, 1}.
		run("setStreetEdges", holed.getEdge(5), twoFaces.getEdge(1));
		assertArrayEquals(new double[] { 1, 2, 3, 4, 0, 1 }, widths(holed));
		assertArrayEquals(new double[] { 0, 1 }, widths(twoFaces));
		undo();
		// Undo brings back holed's four widths and an empty array for twoFaces.
		assertArrayEquals(new double[] { 1, 2, 3, 4 }, widths(holed));
		assertArrayEquals(new double[0], widths(twoFaces));
		redo();
		assertArrayEquals(new double[] { 0, 1 }, widths(twoFaces));
	}
}
