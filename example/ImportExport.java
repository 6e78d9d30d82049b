/*
 * Creates a workspace project holding two OBJ files and a DAE file with only a root element, then
 * drives the registered import wizards, a point shape drop in the 3D view, registered command
 * handlers and the shape export wizard, printing the scene between steps. wizard and command look
 * their classes up in the extension registry, so they run whatever plugin.xml contributes under
 * those ids. first reads an object by its layer's index, which depends on the order in which the
 * earlier imports added layers. A throwable is printed and the process exits with status 1;
 * otherwise the finally block exits with 0.
 */
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Map;

import org.corebounce.math.Vector3Df;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;

import com.talmetra.ceexport.ExportFormatsPage;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.PointShapeCreator;
import com.talmetra.ceshape.wizards.ShapeExportWizard;
import com.talmetra.ceui.HostApplication;
import com.talmetra.ceui.views.CE3DView;
import com.talmetra.formats.generic.GenericPRTImportWizard;

/**
 * Runs the geometry import wizards, a point shape drop, convert models to shapes, the align commands and the shape
 * export wizard as the workbench runs them, on two OBJ files it writes into a workspace project, and prints the scene.
 */
public class ImportExport {
	/**
	 * Model used by command for the selection and by first for its layers.
	 */
	static CEModel scene;

	/** Opens a registered wizard (as the workbench makes it) on a selection and presses Finish. */
	static IWizard wizard(String point, String id, Object selected, Map<String, Object> settings) throws Exception {
		// Scans every contribution of the extension point; only the one whose id matches is
		// created, and an id with no match ends in IllegalArgumentException.
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(point))
			if (id.equals(e.getAttribute("id"))) {
				IWizard w = (IWizard) e.createExecutableExtension("class");
				// An import wizard gets the single selected file and has the settings copied into
				// its parameter map; any other wizard is cast to the export wizard and given the
				// selection array.
				if (w instanceof GenericPRTImportWizard g) {
					g.init(null, new StructuredSelection(selected));
					for (Map.Entry<String, Object> s : settings.entrySet())
						g.getParams().put(s.getKey(), s.getValue());
				} else
					((ShapeExportWizard) w).init(null, new StructuredSelection((Object[]) selected));
				// The instance initializer runs inside the anonymous subclass, so it can call the
				// protected finishPressed; with blocking turned off, open returns at once and
				// Finish is pressed without user input.
				WizardDialog d = new WizardDialog(null, w) {
					{
						setBlockOnOpen(false);
						open();
						// The path from settings is put on the formats page between open and
						// Finish; main runs once with an empty path and once with a real file.
						if (w instanceof ShapeExportWizard x)
							((ExportFormatsPage) x.getSettingsPage()).setPath((String) settings.get("path"));
						finishPressed();
					}
				};
				// A null shell means the dialog closed itself after Finish; a shell that is still
				// there means Finish did not complete, and close below disposes it.
				System.out.println("== " + e.getAttribute("name") + (d.getShell() == null ? ": finished" : ": still open"));
				d.close();
				return w;
			}
		throw new IllegalArgumentException(id);
	}

	static void command(String name, Object... selection) throws Exception {
		scene.getSelectionProvider().setSelection(new StructuredSelection(selection));
		// Every handler whose command id ends in a dot plus the name is created and executed, so a
		// name matching several contributions runs each of them; the enabled state is printed
		// before execution.
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.handlers"))
			if (e.getAttribute("commandId").endsWith("." + name)) {
				IHandler h = (IHandler) e.createExecutableExtension("class");
				System.out.println("== " + name + " (enabled: " + h.isEnabled() + ")");
				h.execute(new ExecutionEvent());
			}
	}

	/**
	 * The index is a position in scene.getLayers(); that layer must be a geometry layer holding at
	 * least one object, or the cast or get fails.
	 */
	static Object first(int layer) {
		return ((CEGeometryLayer<?>) scene.getLayers().get(layer)).getLayerObjects().get(0);
	}

	public static void main(String[] args) throws Exception {
		// Creates the SWT display before any wizard dialog is opened.
		Display.getDefault();
		scene = HostApplication.newScene();
		try {
			IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("models");
			p.create(null);
			p.open(null);
			IFile two = p.getFile("two.obj"), box = p.getFile("box.obj"), dae = p.getFile("box.dae");
			dae.create(new ByteArrayInputStream("<COLLADA/>".getBytes()), true, null);
			// Eight vertices and two groups of one quad each: lower_part at y = 0 and roof at y =
			// 3.
			two.create(new ByteArrayInputStream(("v 0 0 0\nv 4 0 0\nv 4 0 2\nv 0 0 2\nv 0 3 0\nv 4 3 0\nv 4 3 2\nv 0 3 2\n"
					+ "g lower_part\nf 1 2 3 4\ng roof\nf 5 8 7 6\n").getBytes()), true, null);
			// A closed 2 x 2 x 2 cube made of six quads.
			box.create(new ByteArrayInputStream(("v 0 0 0\nv 2 0 0\nv 2 0 2\nv 0 0 2\nv 0 2 0\nv 2 2 0\nv 2 2 2\nv 0 2 2\n"
					+ "f 1 2 3 4\nf 5 8 7 6\nf 1 5 6 2\nf 2 6 7 3\nf 3 7 8 4\nf 4 8 5 1\n").getBytes()), true, null);
			String imports = "org.eclipse.ui.importWizards", pkg = "com.talmetra.formats.generic.";
			// The settings keys are the wizard's parameter names; this import gets scale 2 and an
			// offset of (100, 0, 50).
			wizard(imports, pkg + "prt.OBJImportWizard", two, Map.of("Scale", 2.0, "Offset", new double[] { 100, 0, 50 }));
			wizard(imports, pkg + "GenericPRTImportWizard", two, Map.of("Align to terrain", true));
			wizard(imports, pkg + "prt.DAEImportWizard", dae, Map.of());
			wizard(imports, pkg + "prt.OBJImportWizard", box, Map.of("Import as static model", true, "Offset", new double[] { 20, 3, 0 }));
			// Reads the model from the layer at index 2, which main then aligns and converts.
			Object model = first(2);
			Object drop = new CE3DView(scene).drop(new PointShapeCreator(), new Vector3Df(5, 0, 7), "drop");
			System.out.print(HostApplication.printScene(scene));
			command("alignShapes", first(1));
			command("alignStaticModels", model);
			command("convertModelsToShapes", model);
			// The export selection mixes a whole layer, the dropped point shape and a shape.
			Object[] selection = { scene.getLayers().get(3), drop, first(1) };
			// The output goes to out/shapes.obj under the project's file-system location and is
			// read back at the end.
			String out = p.getLocation().append("out/shapes.obj").toOSString();
			wizard("org.eclipse.ui.exportWizards", "com.talmetra.ceshape.wizards.ShapeExportWizard", selection, Map.of("path", ""));
			wizard("org.eclipse.ui.exportWizards", "com.talmetra.ceshape.wizards.ShapeExportWizard", selection, Map.of("path", out));
			System.out.print(HostApplication.printScene(scene));
			System.out.print("== " + out + "\n" + Files.readString(java.nio.file.Path.of(out)));
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		} finally {
			System.exit(0);
		}
	}
}
