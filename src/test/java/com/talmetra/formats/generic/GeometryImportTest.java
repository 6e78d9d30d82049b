/*
 * Exercises the geometry import wizards from the registry on small OBJ and DAE texts written into
 * one shared workspace project. Each test opens a wizard through importWith, which selects the
 * file, opens a non-blocking dialog, copies the settings into the wizard's parameters and presses
 * Finish. The tests then read the newest layer of the scene. They check layer type and label,
 * group names, vertex positions after scale and offset, static model import, warnings for bad
 * input, and which extensions and merit each registered wizard has.
 */
package com.talmetra.formats.generic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.CEMeshLayer;
import com.talmetra.ceshape.CEStaticModelLayer;
import com.talmetra.ceui.HostApplication;
import com.talmetra.cga.CEStaticModel;

/** The geometry import wizards as the workbench runs them (under Xvfb), on OBJ files in a workspace project. */
public class GeometryImportTest {
	/**
	 * The eight corners of a 4 × 3 × 2 box but only two faces: the bottom in group lower_part at y
	 * = 0 and the top in group roof at y = 3, so the centre is (2, 1.5, 1).
	 */
	static final String TWO_GROUPS = "v 0 0 0\nv 4 0 0\nv 4 0 2\nv 0 0 2\nv 0 3 0\nv 4 3 0\nv 4 3 2\nv 0 3 2\n"
			+ "g lower_part\nf 1 2 3 4\ng roof\nf 5 8 7 6\n";
	/**
	 * A cube of side 2 with all six faces, so its bottom centre is (1, 0, 1).
	 */
	static final String BOX = "v 0 0 0\nv 2 0 0\nv 2 0 2\nv 0 0 2\nv 0 2 0\nv 2 2 0\nv 2 2 2\nv 0 2 2\n"
			+ "f 1 2 3 4\nf 5 8 7 6\nf 1 5 6 2\nf 2 6 7 3\nf 3 7 8 4\nf 4 8 5 1\n";
	/**
	 * Every extension tried against every wizard in the registry test.
	 */
	static final String ALL = "dae glb gltf obj usd usda usdc usdz fbx dwg ifc";

	{
		Display.getDefault();
	}
	final CEModel model = HostApplication.newScene();

	/** A file of the project "importexport", made once. */
	static IFile file(String name, String text) throws Exception {
		// The project outlives a single test, so it is made only when absent. A file that already
		// exists keeps its first content, and the text given in a later call with the same name is
		// ignored.
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("importexport");
		if (!p.exists())
			p.create(null);
		p.open(null);
		IFile f = p.getFile(name);
		if (!f.exists())
			f.create(new ByteArrayInputStream(text.getBytes()), true, null);
		return f;
	}

	/** A dialog whose Finish button the test presses. */
	public static class Dialog extends WizardDialog {
		public Dialog(IWizard w) {
			// No parent shell. Not blocking on open lets open return at once so the test can keep
			// driving the dialog.
			super(null, w);
			setBlockOnOpen(false);
			open();
		}

		public boolean finish() {
			// In JFace, finishPressed closes the dialog only when the wizard's performFinish
			// returns true, and a closed dialog has no shell, so this reports whether the wizard
			// accepted.
			finishPressed();
			return getShell() == null;
		}
	}

	/** Opens the wizard on the selected file with the settings and presses Finish; true when the dialog closed. */
	static boolean importWith(GenericPRTImportWizard w, IFile f, Map<String, Object> settings) throws Exception {
		// With no file the selection is empty, and the file must come from the settings, as the
		// missing-file case does.
		w.init(null, f != null ? new StructuredSelection(f) : StructuredSelection.EMPTY);
		Dialog d = new Dialog(w);
		settings.forEach((k, v) -> {
			try {
				// The lambda cannot throw checked exceptions, so any failure of put is rethrown
				// unchecked.
				w.getParams().put(k, v);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		boolean closed = d.finish();
		// Disposes the dialog that a refused Finish leaves open.
		d.close();
		return closed;
	}

	static List<Object> objects(CELayer layer) {
		// A copy, so the list stays as it was when a later import adds to the same layer.
		return new ArrayList<>(((CEGeometryLayer<?>) layer).getLayerObjects());
	}

	static CELayer last(CEModel model) {
		return model.getLayers().get(model.getLayers().size() - 1);
	}

	@Test
	void objImportMakesOneShapeAGroupPlacedAndScaledInALayerNamedAfterTheFile() throws Exception {
		IFile f = file("two.obj", TWO_GROUPS);
		// Worked example: corner (0, 0, 0) scaled by 2 about (2, 1.5, 1) becomes (-2, -1.5, -1),
		// and adding the offset gives (98, -1.5, 49); corner (4, 0, 0) gives 106. The roof at y =
		// 3 becomes 1.5 + 2 × 1.5 = 4.5.
		assertTrue(importWith(new com.talmetra.formats.generic.prt.OBJImportWizard(), f, Map.of("Scale", 2.0, "Offset", new double[] { 100, 0, 50 })));
		CELayer layer = last(model);
		assertTrue(layer instanceof CEMeshLayer);
		assertEquals("two", layer.getLabel());
		List<Object> shapes = objects(layer);
		assertEquals(List.of("lower_part", "roof"), shapes.stream().map(s -> ((CEGeometry) s).getName()).toList());
		// scaled by 2 about the file's centre (2, 1.5, 1), which moves by the offset
		assertArrayEquals(new float[] { 98, -1.5f, 49, 106, -1.5f, 49, 106, -1.5f, 53, 98, -1.5f, 53 }, ((CEGeometry) shapes.get(0)).getVertexAttr()[0]);
		assertEquals(4.5f, ((CEGeometry) shapes.get(1)).getVertexAttr()[0][1]);

		// A second import of the same file lands in the existing layer, making four shapes. The
		// last one, the roof from file face 5 8 7 6, keeps the file's own coordinates.
		assertTrue(importWith(new GenericPRTImportWizard(), f, Map.of()));
		shapes = objects(layer);
		assertEquals(4, shapes.size());
		assertArrayEquals(new float[] { 0, 3, 0, 0, 3, 2, 4, 3, 2, 4, 3, 0 }, ((CEGeometry) shapes.get(3)).getVertexAttr()[0]);
	}

	@Test
	void objImportAsStaticModelMakesOneModelOfTheFile() throws Exception {
		IFile f = file("box.obj", BOX);
		assertTrue(importWith(new com.talmetra.formats.generic.prt.OBJImportWizard(), f, Map.of("Import as static model", true, "Offset", new double[] { 10, 0, 0 })));
		CELayer layer = last(model);
		assertTrue(layer instanceof CEStaticModelLayer);
		assertEquals("box", layer.getLabel());
		List<Object> models = objects(layer);
		assertEquals(1, models.size());
		CEStaticModel m = (CEStaticModel) models.get(0);
		assertEquals(f, m.getAsset());
		// the unit box, bottom centre on the file's bottom centre (1, 0, 1) moved by the offset
		assertArrayEquals(new float[] { 10.5f, 0, .5f, 11.5f, 0, .5f }, java.util.Arrays.copyOf(m.getVertexAttr()[0], 6));
	}

	/** A missing file and a file the engine cannot decode leave the wizard open with a warning and the scene as it was. */
	@Test
	void missingOrUndecodableFileEndsInAWarning() throws Exception {
		// The warnings are read from standard error, which is restored in finally even when an
		// assertion inside fails.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			// A COLLADA root with no content, which the engine cannot decode.
			assertFalse(importWith(new com.talmetra.formats.generic.prt.DAEImportWizard(), file("x.dae", "<COLLADA/>"), Map.of()));
			assertFalse(importWith(new GenericPRTImportWizard(), null, Map.of("File", "/importexport/missing.obj")));
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("WARNING") && log.toString().contains("Cannot decode /importexport/x.dae"), log.toString());
		assertTrue(log.toString().contains("missing.obj"), log.toString());
		// The scene still has only its starting layer, so neither failed import added a layer.
		assertEquals(1, model.getLayers().size());
	}

	/** Each registered wizard opens and accepts the files of its own formats only. */
	@Test
	void registeredWizardsOpenWithTheirExtensionsAndMerit() throws Exception {
		// Maps each wizard's simple class name to the extensions it must accept.
		Map<String, String> own = Map.of("GenericPRTImportWizard", ALL, "OBJImportWizard", "obj", "DAEImportWizard", "dae", "FBXImportWizard", "fbx",
				"GLTFImportWizard", "glb gltf", "USDImportWizard", "usd usda usdc usdz", "IFCImportWizard", "ifc", "DWGImportWizard", "dwg");
		List<String> seen = new ArrayList<>();
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.importWizards")) {
			// Registered import wizards that are not GenericPRTImportWizard are skipped.
			if (!(e.createExecutableExtension("class") instanceof GenericPRTImportWizard w))
				continue;
			String name = w.getClass().getSimpleName();
			seen.add(name);
			w.init(null, StructuredSelection.EMPTY);
			Dialog d = new Dialog(w);
			TreeSet<String> accepted = new TreeSet<>();
			for (String ext : ALL.split(" ")) {
				// An empty file per extension is enough, since only whether the page is complete
				// is checked.
				w.getParams().put("File", file("f." + ext, "").getFullPath().toString());
				if (d.getCurrentPage().isPageComplete())
					accepted.add(ext);
			}
			d.close();
			assertEquals(new TreeSet<>(List.of(own.get(name).split(" "))), accepted, name);
			// The generic wizard has merit 0, and each format-specific one has 1000.
			assertEquals(name.equals("GenericPRTImportWizard") ? 0 : 1000, w.getMerit(), name);
		}
		// Every expected wizard was found, and no other GenericPRTImportWizard is registered.
		assertEquals(own.keySet(), new TreeSet<>(seen));
	}
}
