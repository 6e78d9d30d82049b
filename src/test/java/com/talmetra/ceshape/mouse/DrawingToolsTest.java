/*
 * Drives the polygon, rectangle and circle drawing tools through a ToolDispatcher bound to a fresh
 * scene, feeding it pointer moves, clicks, keys, wheel steps and values typed into the tools'
 * option rows. Results are read from the printed scene, cut down to shape layer and face lines.
 * Each drawn shape is then taken back with one undo on the scene's operation history.
 */
package com.talmetra.ceshape.mouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.UIVector;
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

/** The drawing tools as the 3D view drives them (top-down: pointer (x, y) is ground (x, z)). */
class DrawingToolsTest {
	private final CEModel scene = HostApplication.newScene();
	private final ToolDispatcher view = new ToolDispatcher(scene);

	/**
	 * Each test builds its own view in the field initializers, and this tears it down again after
	 * the test.
	 */
	@AfterEach
	void closeView() {
		view.getTool().deactivate();
		view.dispose();
	}

	/**
	 * Reads the coordinates in pairs. Each click follows a move to the same point, so the tool
	 * sees the pointer there before the click.
	 */
	private void clicks(float... xy) {
		for (int i = 0; i < xy.length; i += 2) {
			view.move(new UIVector(xy[i], xy[i + 1]));
			view.click(new UIVector(xy[i], xy[i + 1]));
		}
	}

	/**
	 * Throws NoSuchElementException when no row has the label.
	 */
	private static IToolOptionRow row(AbstractDrawingTool tool, String label) {
		return tool.getToolOptions().stream().filter(r -> label.equals(r.getLabel())).findFirst().get();
	}

	/** The shape layers and their faces, as the scene view lists them. */
	private String faces() {
		// Returns an empty string when the scene has neither a shape layer nor a face.
		return HostApplication.printScene(scene).lines().filter(l -> l.contains("face") || l.contains("(Shape Layer)"))
				.map(String::strip).collect(Collectors.joining("\n"));
	}

	private void undo() throws Exception {
		OperationHistoryFactory.getOperationHistory().undo(scene, null, null);
	}

	@Test
	void polygonClosedOnItsFirstPointOrByEnterEscLeavesTheSceneAlone() throws Exception {
		view.setTool(new ShapeEditSplitTool());
		// After four corners, Esc drops the open polygon and nothing is added.
		clicks(0, 0, 40, 0, 40, 30, 0, 30);
		view.key(SWT.ESC, 0);
		assertEquals("", faces());
		// Clicking the first point again closes the polygon into a new 'New Shapes' layer. The
		// face is printed from (40, 0, 0) on, not in click order.
		clicks(0, 0, 40, 0, 40, 30, 0, 30, 0, 0);
		assertEquals("layer 'New Shapes' (Shape Layer)\n"
				+ "face 0: (40.00 0.00 0.00) (0.00 0.00 0.00) (0.00 0.00 30.00) (40.00 0.00 30.00)", faces());
		undo();
		assertEquals("", faces());
		ScriptInterfaceShapes.createShape(null, new double[] { 200, 0, 0, 200, 0, 20, 220, 0, 20 });
		clicks(0, 0, 40, 0, 40, 30, 0, 30);
		// With a shape already in place, Enter closes the same four points, and the face joins the
		// existing 'Shapes' layer after that shape.
		view.key(SWT.CR, 0);
		assertEquals("layer 'Shapes' (Shape Layer)\nface 0: (200.00 0.00 0.00) (200.00 0.00 20.00) (220.00 0.00 20.00)\n"
				+ "face 0: (40.00 0.00 0.00) (0.00 0.00 0.00) (0.00 0.00 30.00) (40.00 0.00 30.00)", faces());
	}

	@Test
	void rectangleOfThreeClicksDrawnInsideAFaceIsAHoleOfIt() throws Exception {
		ScriptInterfaceShapes.createShape(null, new double[] { 0, 0, 0, 0, 0, 100, 100, 0, 100, 100, 0, 0 });
		view.setTool(new RectangleTool());
		// Each rectangle takes three clicks: the first two give one side and the third sets how
		// far the opposite side lies. (200,0),(260,0),(260,25) makes a free rectangle, while
		// (20,20),(60,20),(60,35) lies inside the square and becomes its face 1.
		clicks(200, 0, 260, 0, 260, 25, 20, 20, 60, 20, 60, 35);
		assertEquals("layer 'Shapes' (Shape Layer)\n"
				+ "face 0: (260.00 0.00 0.00) (200.00 0.00 0.00) (200.00 0.00 25.00) (260.00 0.00 25.00)\n"
				+ "face 0: (0.00 0.00 0.00) (0.00 0.00 100.00) (100.00 0.00 100.00) (100.00 0.00 0.00)\n"
				+ "face 1: (60.00 0.00 20.00) (20.00 0.00 20.00) (20.00 0.00 35.00) (60.00 0.00 35.00)", faces());
		CEGeometry block = (CEGeometry) scene.getSelectionProvider().getSelection().getFirstElement();
		assertEquals(List.of(block.getFace(1)), block.getFace(0).getHoles());
		// Undo removes only the last rectangle, the hole.
		undo();
		assertEquals("layer 'Shapes' (Shape Layer)\n"
				+ "face 0: (260.00 0.00 0.00) (200.00 0.00 0.00) (200.00 0.00 25.00) (260.00 0.00 25.00)\n"
				+ "face 0: (0.00 0.00 0.00) (0.00 0.00 100.00) (100.00 0.00 100.00) (100.00 0.00 0.00)", faces());
	}

	@Test
	void circleHasTheSegmentCountOfItsOptionOrOfTheWheel() throws Exception {
		CircleTool tool = new CircleTool();
		view.setTool(tool);
		IToolOptionRow segments = row(tool, I18N.SEGMENTS.value());
		segments.setStringValue("8");
		clicks(50, 50);
		// The radius is the distance from the centre (50, 50) to the pointer (70, 50), which is
		// 20. One wheel step down raises the option from 8 to 9.
		view.move(new UIVector(70, 50));
		assertTrue(view.wheel(-1));
		assertEquals(9, segments.getValue());
		view.click(new UIVector(70, 50));
		CEGeometry circle = (CEGeometry) scene.getSelectionProvider().getSelection().getFirstElement();
		assertEquals(9, circle.getVertexCount());
		for (int i = 0; i < 9; i++)
			assertEquals(20, circle.getVertexPosition(i).distance(new Vector3Df(50, 0, 50)), 1e-4);
		assertTrue(faces().contains("(70.00 0.00 50.00)"));
		undo();
		assertEquals("", faces());
	}

	@Test
	void typedLengthSetsTheSegmentOrTheRectangleSideAndEscDropsItFirst() throws Exception {
		ShapeEditSplitTool polygon = new ShapeEditSplitTool();
		view.setTool(polygon);
		IToolOptionRow length = row(polygon, I18N.EDGE_LENGTH.value());
		clicks(0, 0);
		view.move(new UIVector(31, 0));
		length.setStringValue("10");
		// Esc with a length typed is used to clear that length, and the toggle goes off. The
		// started polygon keeps its first point (0, 0).
		assertTrue(view.key(SWT.ESC, 0));
		assertFalse(length.getToggleValue());
		length.setStringValue("25");
		// With 25 typed, the click at (31, 0) puts the vertex 25 from (0, 0) along the pointer
		// direction, at (25, 0).
		clicks(31, 0, 25, 40, 0, 40);
		view.key(SWT.CR, 0);
		RectangleTool rectangle = new RectangleTool();
		view.setTool(rectangle);
		clicks(100, 0, 131, 0);
		view.move(new UIVector(131, 33));
		// The typed 15 replaces the 33 that the pointer gives for the rectangle's second side, so
		// the rectangle spans z 0 to 15.
		row(rectangle, I18N.EDGE_LENGTH.value()).setStringValue("15");
		clicks(131, 33);
		assertEquals("layer 'New Shapes' (Shape Layer)\n"
				+ "face 0: (25.00 0.00 0.00) (0.00 0.00 0.00) (0.00 0.00 40.00) (25.00 0.00 40.00)\n"
				+ "face 0: (131.00 0.00 0.00) (100.00 0.00 0.00) (100.00 0.00 15.00) (131.00 0.00 15.00)", faces());
		// Undo takes back the rectangle, the last drawn shape.
		undo();
		assertFalse(faces().contains("131.00"));
	}
}
