package com.talmetra.ceshape.mouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.swt.SWT;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.I18N;
import com.talmetra.ceshape.ScriptInterfaceShapes;
import com.talmetra.ceui.HostApplication;
import com.talmetra.ceui.tools.ToolDispatcher;

/**
 * The push/pull tool as the 3D view drives it. The view is tilted (looking along (0, -1, 1)) so that an upward axis
 * can be dragged: a world point (x, y, z) shows at (x, z + y), and dragging the pointer up the screen pulls up. The
 * handle offers no axis along the view, so in the default top-down view a horizontal face cannot be pulled.
 */
class ShapeExtrudeToolTest {
	private final CEModel scene = HostApplication.newScene();
	private final CEGeometry shape = (CEGeometry) ScriptInterfaceShapes.createShape(null,
			new double[] { 0, 0, 0, 0, 0, 40, 40, 0, 40, 40, 0, 0 });
	private final ToolDispatcher view = new ToolDispatcher(scene);
	private final ShapeExtrudeTool tool = new ShapeExtrudeTool();
	private final IOperationHistory history = OperationHistoryFactory.getOperationHistory();

	ShapeExtrudeToolTest() {
		view.getContext().setViewDirection(new Vector3Df(0, -1, 1));
		view.setTool(tool);
	}

	@AfterEach
	void closeView() {
		view.getTool().deactivate();
		view.dispose();
	}

	private UIVector screen(Vector3Df p) {
		return view.getContext().mapToViewport(p).getScreenPos();
	}

	/** Hovers p (a face's sampling point or an edge's midpoint) and presses 3 px to the side of its handle. */
	private UIVector grab(Vector3Df p) {
		UIVector s = screen(p), at = new UIVector(s.x + 3, s.y);
		view.move(s);
		assertTrue(view.press(at));
		return at;
	}

	private void pull(Vector3Df p, float dx, float dy) {
		UIVector at = grab(p), to = new UIVector(at.x + dx, at.y + dy);
		view.drag(to);
		view.release(to);
	}

	private Vector3Df topFace() {
		return shape.getGeometry().getSamplingPosOnFace(0, CEGeometry.theConvexifier);
	}

	private String faces() {
		return HostApplication.printScene(scene).lines().filter(l -> l.contains(" face ")).map(String::strip)
				.collect(Collectors.joining("\n")).replace("-0.00", "0.00");
	}

	/** Lowest and highest y of the shape. */
	private float[] heights() {
		float[] p = shape.getVertexAttr()[0], r = { Float.MAX_VALUE, -Float.MAX_VALUE };
		for (int i = 1; i < p.length; i += 3) {
			r[0] = Math.min(r[0], p[i]);
			r[1] = Math.max(r[1], p[i]);
		}
		return r;
	}

	/** Every edge is met once in each direction: the faces join into a closed, consistently turned surface. */
	private void assertClosed(int faceCount) {
		assertClosed(shape, faceCount);
	}

	private void assertClosed(CEGeometry shape, int faceCount) {
		Set<Long> edges = new HashSet<>();
		int[] idx = shape.getIndices()[0], counts = shape.getFaces()[0];
		for (int f = 0, c = 0; f < counts.length; c += counts[f++])
			for (int k = 0; k < counts[f]; k++)
				assertTrue(edges.add((long) idx[c + k] << 32 | idx[c + (k + 1) % counts[f]]));
		for (long e : edges)
			assertTrue(edges.contains(e << 32 | e >>> 32));
		assertEquals(faceCount, counts.length);
	}

	private void undo() throws Exception {
		history.undo(scene, null, null);
	}

	@Test
	void faceOfAFlatSquarePulledUpIsAClosedBoxOnItsOutline() throws Exception {
		String flat = faces();
		pull(topFace(), 0, 10);
		assertEquals("face 0: (0.00 10.00 0.00) (0.00 10.00 40.00) (40.00 10.00 40.00) (40.00 10.00 0.00)\n"
				+ "face 1: (0.00 0.00 0.00) (0.00 0.00 40.00) (0.00 10.00 40.00) (0.00 10.00 0.00)\n"
				+ "face 2: (0.00 0.00 40.00) (40.00 0.00 40.00) (40.00 10.00 40.00) (0.00 10.00 40.00)\n"
				+ "face 3: (40.00 0.00 40.00) (40.00 0.00 0.00) (40.00 10.00 0.00) (40.00 10.00 40.00)\n"
				+ "face 4: (40.00 0.00 0.00) (0.00 0.00 0.00) (0.00 10.00 0.00) (40.00 10.00 0.00)\n"
				+ "face 5: (40.00 0.00 0.00) (40.00 0.00 40.00) (0.00 0.00 40.00) (0.00 0.00 0.00)", faces());
		assertClosed(6);
		assertEquals(8, shape.getVertexCount());
		assertEquals(I18N.EXTRUDE.value(), history.getUndoOperation(scene).getLabel());
		undo();
		assertEquals(flat, faces());
	}

	@Test
	void topOfABoxPushedDownLowersItAndThroughItsBaseMakesABoxBelow() throws Exception {
		pull(topFace(), 0, 20);
		pull(topFace(), 0, -8);
		assertClosed(6);
		assertEquals(12, heights()[1], 1e-3);
		undo();
		assertEquals(20, heights()[1], 1e-3);
		pull(topFace(), 0, -35); // the top meets the base and goes on 15 below it
		assertClosed(6);
		assertEquals(-15, heights()[0], 1e-3);
		assertEquals(0, heights()[1], 1e-3);
		undo();
		assertClosed(6);
		assertEquals(0, heights()[0], 1e-3);
		assertEquals(20, heights()[1], 1e-3);
	}

	@Test
	void edgeAndVertexOfABoxPulledOutTiltTheirFaces() throws Exception {
		pull(topFace(), 0, 20);
		String box = faces();
		// Top-down, the top edge x = 40 shows at (40, 20) and its outward axis lies across the view; the press in
		// line with the handle centre is a pull of exactly 0 at first.
		view.getContext().setViewDirection(new Vector3Df(0, -1, 0));
		view.move(new UIVector(40, 20));
		assertTrue(view.press(new UIVector(40, 23)));
		view.drag(new UIVector(50, 20));
		view.release(new UIVector(50, 20));
		assertClosed(6);
		assertTrue(faces().contains("(40.00 0.00 40.00) (40.00 0.00 0.00) (50.00 20.00 0.00) (50.00 20.00 40.00)"));
		undo();
		assertEquals(box, faces());
		// The tool hovers faces and edges only; a vertex handle is driven as the tool drives its handles.
		Vector3Df v = shape.getVertexPosition(3);
		ShapeExtrudeHandleSphere h = new ShapeExtrudeHandleSphere(v, new Vector3Df(0, 1, 0), null, null,
				shape.getGeometry().getVertex(3), shape.getGeometry(), null);
		UIVector s = screen(v);
		h.begin(view.getContext(), view, new UIVector(s.x + 3, s.y));
		h.drag(view.getContext(), view, new UIVector(s.x + 10, s.y));
		h.end(view.getContext(), view, new UIVector(s.x + 10, s.y));
		assertClosed(6);
		assertEquals(0, shape.getVertexPosition(3).distance(new Vector3Df(50, 20, 0)), 1e-3);
		undo();
		assertEquals(box, faces());
	}

	@Test
	void typedDistanceSetsThePullExactlyAndEscCancelsIt() throws Exception {
		UIVector at = grab(topFace());
		view.drag(new UIVector(at.x, at.y + 3));
		tool.getToolOptions().get(0).setStringValue("7.5");
		view.drag(new UIVector(at.x, at.y + 4));
		view.release(new UIVector(at.x, at.y + 4));
		assertClosed(6);
		assertEquals(7.5f, heights()[1]);
		String box = faces();
		Object step = history.getUndoOperation(scene);
		at = grab(topFace());
		view.drag(new UIVector(at.x, at.y + 10));
		assertEquals(17.5f, heights()[1], 1e-3);
		view.key(SWT.ESC, 0);
		view.release(new UIVector(at.x, at.y + 10));
		assertEquals(box, faces());
		assertSame(step, history.getUndoOperation(scene));
	}

	@Test
	void sideFaceOfAPentagonPrismPulledOutGetsSideFacesAtItsSlantedNeighbours() throws Exception {
		CEGeometry prism = (CEGeometry) ScriptInterfaceShapes.createShape(null,
				new double[] { 100, 0, 100, 60, 0, 130, 75, 0, 175, 125, 0, 175, 140, 0, 130 });
		pull(prism.getGeometry().getSamplingPosOnFace(0, CEGeometry.theConvexifier), 0, 15);
		String before = faces();
		// the side face (100, 100)-(60, 130), normal (-0.6, 0, -0.8), pulled out by a typed 10
		UIVector at = grab(prism.getGeometry().getSamplingPosOnFace(1, CEGeometry.theConvexifier));
		view.drag(new UIVector(at.x - 3, at.y - 4));
		tool.getToolOptions().get(0).setStringValue("10");
		view.drag(new UIVector(at.x - 6, at.y - 8));
		view.release(new UIVector(at.x - 6, at.y - 8));
		assertClosed(prism, 9);
		for (int f = 0; f < 9; f++)
			assertTrue(prism.getFace(f).isPlanar());
		assertTrue(faces().contains("(94.00 0.00 92.00) (54.00 0.00 122.00) (54.00 15.00 122.00) (94.00 15.00 92.00)"));
		undo();
		assertEquals(before, faces());
	}
}
