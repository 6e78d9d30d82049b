/*
 * Drives the edit/split tool and the ad hoc guides tool through a ToolDispatcher on a fresh scene.
 * The tests cover cuts across faces, vertices inserted on edges, holes drawn inside faces, arcs,
 * automatic closing, and guides placed at an offset and then deleted. Most tests start from the
 * 100 x 100 square made by square(), read the result as printed face lines, and take it back with
 * one undo on the scene's operation history. The guides test walks a longer undo chain.
 */
package com.talmetra.ceshape.mouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.corebounce.math.Vector3Df;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.swt.SWT;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.guides.CEGuideLayer;
import com.talmetra.ceshape.I18N;
import com.talmetra.ceshape.ScriptInterfaceShapes;
import com.talmetra.ceshape.commands.DeleteAllGuidesCommand;
import com.talmetra.ceui.HostApplication;
import com.talmetra.ceui.tools.ToolDispatcher;

/** The edit/split tool and the guides tool as the 3D view drives them (top-down: pointer (x, y) is ground (x, z)). */
class EditSplitAndGuidesToolsTest {
	/**
	 * The square from square() as faces() prints it, compared against after each undo.
	 */
	private static final String SQUARE = "face 0: (0.00 0.00 0.00) (0.00 0.00 100.00) (100.00 0.00 100.00) (100.00 0.00 0.00)";
	private final CEModel scene = HostApplication.newScene();
	private final ToolDispatcher view = new ToolDispatcher(scene);
	/**
	 * One split tool per test, set on the view by square() or by the test itself; numPointsPlaced
	 * is read from it.
	 */
	private final ShapeEditSplitTool split = new ShapeEditSplitTool();

	@AfterEach
	void closeView() {
		view.getTool().deactivate();
		view.dispose();
	}

	private void square() {
		ScriptInterfaceShapes.createShape(null, new double[] { 0, 0, 0, 0, 0, 100, 100, 0, 100, 100, 0, 0 });
		view.setTool(split);
	}

	private void clicks(float... xy) {
		for (int i = 0; i < xy.length; i += 2) {
			view.move(new UIVector(xy[i], xy[i + 1]));
			view.click(new UIVector(xy[i], xy[i + 1]));
		}
	}

	/**
	 * Keeps only the face lines and drops the layer lines, so layer names play no part in the
	 * comparisons.
	 */
	private String faces() {
		return HostApplication.printScene(scene).lines().filter(l -> l.contains("face")).map(String::strip)
				.collect(Collectors.joining("\n"));
	}

	/**
	 * Relies on the shape being the first object in the scene's second layer.
	 */
	private CEGeometry shape() {
		return (CEGeometry) ((CEGeometryLayer<?>) scene.getLayers().get(1)).getLayerObjects().iterator().next();
	}

	private void undo() throws Exception {
		OperationHistoryFactory.getOperationHistory().undo(scene, null, null);
	}

	@Test
	void lineFromEdgeToEdgeSplitsTheFaceAlongTheCut() throws Exception {
		square();
		// The two clicks lie on opposite edges (x = 0 and x = 100), so the line cuts the square at
		// z = 50 into two faces that share the cut.
		clicks(0, 50, 100, 50);
		assertEquals("face 0: (0.00 0.00 0.00) (0.00 0.00 50.00) (100.00 0.00 50.00) (100.00 0.00 0.00)\n"
				+ "face 1: (0.00 0.00 50.00) (0.00 0.00 100.00) (100.00 0.00 100.00) (100.00 0.00 50.00)", faces());
		undo();
		assertEquals(SQUARE, faces());
		// The middle point lies inside the face and becomes a vertex of the cut, shared by both
		// faces.
		clicks(0, 50, 50, 70, 100, 50);
		assertEquals("face 0: (0.00 0.00 0.00) (0.00 0.00 50.00) (50.00 0.00 70.00) (100.00 0.00 50.00) (100.00 0.00 0.00)\n"
				+ "face 1: (0.00 0.00 50.00) (0.00 0.00 100.00) (100.00 0.00 100.00) (100.00 0.00 50.00) (50.00 0.00 70.00)", faces());
	}

	@Test
	void cutTurningRoundTheInnerCornerOfAnLSplitsItAndALoopLeavingItIsNoHole() throws Exception {
		String ell = "face 0: (20.00 0.00 20.00) (20.00 0.00 140.00) (60.00 0.00 140.00) (60.00 0.00 60.00) (140.00 0.00 60.00) (140.00 0.00 20.00)";
		ScriptInterfaceShapes.createShape(null, new double[] { 20, 0, 20, 20, 0, 140, 60, 0, 140, 60, 0, 60, 140, 0, 60, 140, 0, 20 });
		view.setTool(split);
		// The cut runs from (40,140) on the top edge down to (40,40) and across to (140,40) on the
		// right edge. It turns round the inner corner (60,60) and leaves two L-shaped faces.
		clicks(40, 140, 40, 40, 140, 40);
		assertEquals("face 0: (20.00 0.00 20.00) (20.00 0.00 140.00) (40.00 0.00 140.00) (40.00 0.00 40.00) (140.00 0.00 40.00) (140.00 0.00 20.00)\n"
				+ "face 1: (40.00 0.00 140.00) (60.00 0.00 140.00) (60.00 0.00 60.00) (140.00 0.00 60.00) (140.00 0.00 40.00) (40.00 0.00 40.00)", faces());
		undo();
		assertEquals(ell, faces());
		// the closing side (130,50)-(30,130) crosses the notch
		clicks(30, 130, 30, 30, 130, 30, 130, 50);
		view.key(SWT.CR, 0);
		assertTrue(shape().getFace(0).getHoles().isEmpty());
	}

	@Test
	void clickOnAnEdgeInsertsAVertexKeptByEscOrDoubleClick() throws Exception {
		square();
		String inserted = "face 0: (0.00 0.00 0.00) (0.00 0.00 100.00) (100.00 0.00 100.00) (100.00 0.00 0.00) (30.00 0.00 0.00)";
		// The click on the bottom edge at x = 30 inserts (30, 0, 0). It is printed last, between
		// (100, 0, 0) and the start (0, 0, 0).
		clicks(30, 0);
		view.key(SWT.ESC, 0);
		assertEquals(inserted, faces());
		undo();
		assertEquals(SQUARE, faces());
		clicks(30, 0);
		view.doubleClick(new UIVector(30, 0));
		assertEquals(inserted, faces());
		undo();
		assertEquals(SQUARE, faces());
		// points inside the face are no vertices of it: Esc drops them
		clicks(20, 20, 40, 65);
		view.key(SWT.ESC, 0);
		assertEquals(SQUARE, faces());
		assertEquals(0, split.numPointsPlaced());
	}

	@Test
	void polygonClosedInsideAFaceIsAHoleOfIt() throws Exception {
		square();
		// Five clicks, the last back on (20, 20), close a square that lies inside face 0. It
		// becomes face 1, a hole of face 0, printed from (40, 20) on.
		clicks(20, 20, 40, 20, 40, 40, 20, 40, 20, 20);
		assertEquals(SQUARE + "\nface 1: (40.00 0.00 20.00) (20.00 0.00 20.00) (20.00 0.00 40.00) (40.00 0.00 40.00)", faces());
		assertEquals(List.of(shape().getFace(1)), shape().getFace(0).getHoles());
		undo();
		assertEquals(SQUARE, faces());
	}

	@Test
	void splitThroughOneOfTwoHolesKeepsTheOtherAHoleOfItsPart() {
		square();
		// First come two holes (20-40 and 60-80), then a cut along z = 30 from edge to edge that
		// passes through the first hole only.
		clicks(20, 20, 40, 20, 40, 40, 20, 40, 20, 20, 60, 60, 80, 60, 80, 80, 60, 80, 60, 60, 0, 30, 100, 30);
		CEGeometry cut = shape();
		assertEquals(5, cut.getFaceCount());
		// Face 2 is the part above the cut, its outline notched round the upper half of the first
		// hole, and that half (20-40 by 30-40) is face 3. The second hole, face 4, is the only
		// hole left, and it belongs to face 2.
		assertEquals("face 2: (0.00 0.00 30.00) (0.00 0.00 100.00) (100.00 0.00 100.00) (100.00 0.00 30.00) (40.00 0.00 30.00) (40.00 0.00 40.00) (20.00 0.00 40.00) (20.00 0.00 30.00)\n"
				+ "face 3: (20.00 0.00 30.00) (20.00 0.00 40.00) (40.00 0.00 40.00) (40.00 0.00 30.00)\n"
				+ "face 4: (80.00 0.00 60.00) (60.00 0.00 60.00) (60.00 0.00 80.00) (80.00 0.00 80.00)", faces().substring(faces().indexOf("face 2")));
		assertEquals(List.of(cut.getFace(4)), cut.getFace(2).getHoles());
	}

	@Test
	void arcModeDrawsSegmentsAtTheResolutionAlongTheTangent() throws Exception {
		view.setTool(split);
		// The a key switches the tool to arc mode; key returns true because the tool consumes it.
		assertTrue(view.key('a', 0));
		clicks(0, 0);
		assertTrue(view.move(new UIVector(0, -20)));
		// The drag from (0, -20) to (0, 30) runs along +z. The arc leaves (0, 0) in that direction
		// and ends as a half circle on z >= 0.
		view.press(new UIVector(0, -20));
		view.drag(new UIVector(0, 30));
		view.release(new UIVector(0, 30));
		view.move(new UIVector(100, 0));
		assertTrue(view.wheel(-1));
		clicks(100, 0);
		view.key(SWT.CR, 0);
		CEGeometry arc = shape();
		// Ten vertices, each 50 from (50, 0, 0), the midpoint of the two clicked ends: a half
		// circle from (0, 0) to (100, 0) at the resolution left by one wheel step.
		assertEquals(10, arc.getVertexCount());
		for (int i = 0; i < 10; i++) {
			Vector3Df v = arc.getVertexPosition(i);
			assertEquals(50, v.distance(new Vector3Df(50, 0, 0)), 1e-3);
			assertTrue(v.z() >= 0);
		}
		undo();
		assertEquals("", faces());
	}

	@Test
	void automaticClosingMakesTheShapeThatTheLineAndExistingEdgesBound() throws Exception {
		square();
		split.getToolOptions().stream().filter(r -> I18N.AUTOMATIC_CLOSING.value().equals(r.getLabel())).findFirst().get()
				.setToggleValue(true);
		// The line starts and ends on the square's right edge, x = 100. The new face is closed
		// along that edge, and the square gains the vertices (100, 80) and (100, 20).
		clicks(100, 20, 140, 20, 140, 80, 100, 80);
		assertEquals("face 0: (0.00 0.00 0.00) (0.00 0.00 100.00) (100.00 0.00 100.00) (100.00 0.00 80.00) (100.00 0.00 20.00) (100.00 0.00 0.00)\n"
				+ "face 1: (140.00 0.00 20.00) (100.00 0.00 20.00) (100.00 0.00 80.00) (140.00 0.00 80.00)", faces());
		undo();
		assertEquals(SQUARE, faces());
	}

	@Test
	void guidesAtATypedOffsetDeletedByHoverOrAllByButtonAndCommand() throws Exception {
		AdHocGuidesTool guides = new AdHocGuidesTool();
		ScriptInterfaceShapes.createShape(null, new double[] { 0, 0, 0, 0, 0, 100, 100, 0, 100, 100, 0, 0 });
		view.setTool(guides);
		CEGuideLayer layer = scene.findLayers(CEGuideLayer.class).get(0);
		// Option rows are used by position: 0 takes the typed offset and 2 is the delete-all
		// button, disabled while the layer has no guides.
		IToolOptionRow deleteAll = guides.getToolOptions().get(2);
		assertFalse(deleteAll.isEnabled());
		clicks(50, 0);
		view.move(new UIVector(70, -30));
		guides.getToolOptions().get(0).setStringValue("20");
		// After the click on the bottom edge, the click at (70, -30) with 20 typed puts a guide
		// along that edge at z = -20. The next pair, on the top edge and then at (30, 130), puts a
		// guide where the pointer is, 30 beyond that edge.
		clicks(70, -30, 50, 100, 30, 130);
		assertEquals("[(100.0, 0.0, -20.0)-(0.0, 0.0, -20.0), (0.0, 0.0, 130.0)-(100.0, 0.0, 130.0)]", lines(layer));
		// A click at (60, -21), 1 away from the first guide, deletes that guide.
		clicks(60, -21);
		assertEquals("[(0.0, 0.0, 130.0)-(100.0, 0.0, 130.0)]", lines(layer));
		undo();
		assertEquals(2, layer.getGuides().size());
		assertTrue(deleteAll.isEnabled());
		deleteAll.setValue(Boolean.TRUE);
		assertEquals(0, layer.getGuides().size());
		assertFalse(deleteAll.isEnabled());
		undo();
		// The undone delete-all is followed by the command, which again removes both guides, and
		// undoing it brings both back. One more undo then reaches the creation of the second
		// guide, because the undone hover deletion is no longer in the undo history.
		WorkbenchUtilities.executeCommand(DeleteAllGuidesCommand.COMMAND_ID, Collections.emptyMap(), null);
		assertEquals(0, layer.getGuides().size());
		undo();
		assertEquals(2, layer.getGuides().size());
		undo();
		assertEquals(1, layer.getGuides().size());
	}

	/**
	 * Lists each guide as its line's two ends, in layer order.
	 */
	private static String lines(CEGuideLayer layer) {
		return layer.getGuides().stream().map(g -> g.getLine().getV0() + "-" + g.getLine().getV1()).toList().toString();
	}
}
