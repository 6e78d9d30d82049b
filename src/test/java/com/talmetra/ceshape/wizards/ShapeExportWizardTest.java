/*
 * Runs the export wizard taken from the extension registry on a scene of four triangles, one of
 * them in a second layer, with a selection of two shapes and that layer given out of scene order.
 * Pressing Finish with an empty path must be refused and must create no folder. With a path inside
 * a workspace project, the OBJ written must hold exactly the three selected triangles in scene
 * order. The project must also come to list the file.
 */
package com.talmetra.ceshape.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

import com.talmetra.ceexport.ExportFormatsPage;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.CEMeshLayer;
import com.talmetra.ceshape.ScriptInterfaceShapes;
import com.talmetra.ceui.HostApplication;
import com.talmetra.formats.generic.GeometryImportTest.Dialog;

/** The registered export wizard run as the workbench runs it (under Xvfb) on shapes and a layer. */
class ShapeExportWizardTest {
	{
		// Makes sure an SWT display exists on the test thread before any wizard dialog is opened.
		Display.getDefault();
	}
	final CEModel model = HostApplication.newScene();


	/**
	 * The corners are (x, 0, 0), (x, 0, 5) and (x + 5, 0, 5), so each triangle has exactly one
	 * vertex with y = z = 0, which is what the filter below counts.
	 */
	static Object triangle(Object layer, double x) {
		return ScriptInterfaceShapes.createShape(layer, new double[] { x, 0, 0, x, 0, 5, x + 5, 0, 5 });
	}

	@Test
	void exportWritesTheSelectedShapesInSceneOrderAndRefreshesTheFolder() throws Exception {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("export");
		p.create(null);
		p.open(null);
		Object a = triangle(null, 0), b = triangle(null, 10);
		CEMeshLayer layer = new CEMeshLayer("Other");
		model.addLayer(layer);
		triangle(layer, 20);
		triangle(null, 30);
		IConfigurationElement e = Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.exportWizards")[0];
		ShapeExportWizard w = (ShapeExportWizard) e.createExecutableExtension("class");
		// Selection order is b, layer, a, while the scene order is a, b, then the layer's
		// triangle; the triangle at x = 30 is left out.
		w.init(null, new StructuredSelection(new Object[] { b, layer, a }));
		Dialog d = new Dialog(w);
		ExportFormatsPage page = (ExportFormatsPage) w.getSettingsPage();
		String defaultPath = page.getPath();
		// An empty path makes Finish fail and the dialog stays open, and the default location's
		// folder must not be made as a side effect.
		page.setPath("");
		assertFalse(d.finish());
		assertFalse(new File(defaultPath).getParentFile().exists());

		File out = p.getLocation().append("out/shapes.obj").toFile();
		page.setPath(out.getPath());
		assertTrue(d.finish());
		List<String> lines = Files.readAllLines(out.toPath());
		// Only the vertex (x, 0, 0) of each triangle matches, so the list 0, 10, 20 gives both
		// which shapes were written and their order.
		assertEquals(List.of("v 0.0 0.0 0.0", "v 10.0 0.0 0.0", "v 20.0 0.0 0.0"), lines.stream().filter(l -> l.matches("v \\S+ 0.0 0.0")).toList());
		assertEquals(3, lines.stream().filter(l -> l.startsWith("f ")).count());
		IFile f = p.getFile("out/shapes.obj");
		// Polls up to 100 times at 50 ms, about 5 s, until the workspace knows the file, so a
		// refresh finishing after Finish returns still passes.
		for (int i = 0; i < 100 && !f.exists(); i++)
			Thread.sleep(50);
		assertTrue(f.exists());
	}
}
