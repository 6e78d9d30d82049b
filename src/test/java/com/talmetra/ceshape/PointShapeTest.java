/*
 * Drops a point-shape creator onto the 3D view of a fresh scene at (5, 0, 7) and checks the
 * result: a shape named after the drop, a 0.1-wide square centred on that point, alone in a layer
 * labelled with the new-shapes text, and selected. Undo and redo then remove the layer and put it
 * back.
 */
package com.talmetra.ceshape;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.corebounce.math.Vector3Df;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.junit.jupiter.api.Test;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.HostApplication;
import com.talmetra.ceui.views.CE3DView;

/** A drop on the 3D view makes a point shape, as the host's drag and drop calls the creator. */
class PointShapeTest {
	/**
	 * Each test instance gets a new scene, so no test sees another's layers.
	 */
	final CEModel model = HostApplication.newScene();

	@Test
	void dropMakesASmallSquareAtThePositionUndoably() throws Exception {
		CEGeometry g = (CEGeometry) new CE3DView(model).drop(new PointShapeCreator(), new Vector3Df(5, 0, 7), "drop");
		assertEquals("drop", g.getName());
		assertArrayEquals(new float[] { 4.95f, 0, 7.05f, 5.05f, 0, 7.05f, 5.05f, 0, 6.95f, 4.95f, 0, 6.95f }, g.getVertexAttr()[0], 1e-6f);
		assertEquals(I18N.NEW_SHAPES.value(), g.getLayer().getLabel());
		assertEquals(List.of(g), List.copyOf(g.getLayer().getLayerObjects()));
		assertTrue(model.getSelectionProvider().isSelected(g));
		OperationHistoryFactory.getOperationHistory().undo(model, null, null);
		// Undo leaves only the scene's first layer; redo returns the shape's layer as the second.
		assertEquals(1, model.getLayers().size());
		OperationHistoryFactory.getOperationHistory().redo(model, null, null);
		assertEquals(g.getLayer(), model.getLayers().get(1));
	}
}
