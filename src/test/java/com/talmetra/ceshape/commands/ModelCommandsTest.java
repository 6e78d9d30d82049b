package com.talmetra.ceshape.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.CEGeometryImporter;
import com.talmetra.ceshape.CEStaticModelLayer;
import com.talmetra.ceshape.ScriptInterfaceShapes;
import com.talmetra.ceui.HostApplication;

/** Convert models to shapes and the two align commands, through their registered handlers on the scene's selection. */
class ModelCommandsTest {
	final CEModel model = HostApplication.newScene();

	/** The handler that plugin.xml binds to the command, made as the workbench makes it. */
	static IHandler handler(String commandId) throws Exception {
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.handlers"))
			if (commandId.equals(e.getAttribute("commandId")))
				return (IHandler) e.createExecutableExtension("class");
		throw new AssertionError(commandId);
	}

	/** A static model of a 2 x 2 x 2 box OBJ, its bottom centre at (20, 3, 0), in a static model layer. */
	CEGeometry staticModel() throws Exception {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("modelcommands");
		if (!p.exists())
			p.create(null);
		p.open(null);
		IFile f = p.getFile("box.obj");
		if (!f.exists())
			f.create(new ByteArrayInputStream(("v 0 0 0\nv 2 0 0\nv 2 0 2\nv 0 0 2\nv 0 2 0\nv 2 2 0\nv 2 2 2\nv 0 2 2\n"
					+ "f 1 2 3 4\nf 5 8 7 6\nf 1 5 6 2\nf 2 6 7 3\nf 3 7 8 4\nf 4 8 5 1\n").getBytes()), true, null);
		CEGeometry m = CEGeometryImporter.createStaticModel(model, f, new float[] { 20, 3, 0 }, new float[] { 1, 1, 1 }, null).get(0);
		CEStaticModelLayer layer = new CEStaticModelLayer();
		model.addLayer(layer);
		layer.modify(Set.of(m), null, false);
		return m;
	}

	void select(Object... objects) {
		model.getSelectionProvider().setSelection(new StructuredSelection(objects));
	}

	static float lowest(CEGeometry g) {
		float min = Float.MAX_VALUE;
		for (int i = 1; i < g.getVertexAttr()[0].length; i += 3)
			min = Math.min(min, g.getVertexAttr()[0][i]);
		return min;
	}

	/** Needs a display (xvfb-run): the command runs its steps on the SWT thread. */
	@Test
	void convertTurnsAStaticModelIntoShapesOfItsAsset() throws Exception {
		Display.getDefault();
		CEGeometry m = staticModel();
		CEGeometryLayer<?> source = m.getLayer();
		select(m);
		handler("com.talmetra.ceshape.commands.convertModelsToShapes").execute(new ExecutionEvent());
		assertEquals(List.of(), source.getLayerObjects());
		CEGeometryLayer<?> layer = (CEGeometryLayer<?>) model.getLayers().get(model.getLayers().size() - 1);
		assertEquals("Shapes from Static Models Models", layer.getLabel());
		CEGeometry shape = (CEGeometry) layer.getLayerObjects().get(0);
		assertEquals(6, shape.getFaceCount());
		// the asset's box placed into the model's box: x 19..21, y 3..5, z -1..1
		float[] v = shape.getVertexAttr()[0];
		assertArrayEquals(new float[] { 19, 3, -1, 21, 3, -1, 21, 3, 1, 19, 3, 1 }, Arrays.copyOf(v, 12));
	}

	/** Each command is enabled for its own kind, aligns only that kind to the ground, in one undoable step. */
	@Test
	void alignShapesAndStaticModels() throws Exception {
		IHandler shapes = handler("com.talmetra.ceshape.commands.alignShapes");
		IHandler models = handler("com.talmetra.ceshape.commands.alignStaticModels");
		CEGeometry m = staticModel();
		CEGeometry s = (CEGeometry) ScriptInterfaceShapes.createShape(null, new double[] { 0, 4, 0, 0, 5, 6, 8, 4, 6 });
		select(s.getLayer());
		assertTrue(shapes.isEnabled());
		assertFalse(models.isEnabled());
		select(m.getLayer());
		assertFalse(shapes.isEnabled());
		assertTrue(models.isEnabled());
		select();
		assertFalse(shapes.isEnabled() || models.isEnabled());

		select(s, m);
		shapes.execute(new ExecutionEvent());
		assertEquals(0, lowest(s));
		assertEquals(3, lowest(m));
		models.execute(new ExecutionEvent());
		assertEquals(0, lowest(m));
		OperationHistoryFactory.getOperationHistory().undo(model, null, null);
		assertEquals(3, lowest(m));
		assertEquals(0, lowest(s));
	}
}
