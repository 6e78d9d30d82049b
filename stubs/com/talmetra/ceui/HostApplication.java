// Stands in for the host application's launcher: boots the OSGi framework with the plug-in, runs the plug-in's
// startup hooks as the workbench does, opens a scene and prints it as the scene view shows it.
package com.talmetra.ceui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;

public class HostApplication {
	public static final String PLUGIN_ID = "com.talmetra.ceshape";
	private static final String[] START = { "org.apache.felix.scr", "org.eclipse.equinox.registry",
			"org.eclipse.core.runtime", "org.eclipse.core.resources", PLUGIN_ID };
	/** The workbench's extension points that the plug-in contributes to; the workbench itself does not run here. */
	private static final String[] WORKBENCH_POINTS = { "commands", "handlers", "startup", "importWizards", "exportWizards" };
	private static Framework framework;

	/** Starts the framework once per process, with a fresh workspace, and returns it. */
	public static synchronized Framework start() {
		if (framework != null)
			return framework;
		try {
			Map<String, String> props = new HashMap<>();
			props.put("org.osgi.framework.storage", Files.createTempDirectory("host-osgi").toString());
			props.put("org.osgi.framework.storage.clean", "onFirstInit");
			props.put("osgi.instance.area", Files.createTempDirectory("host-workspace").toUri().toString());
			props.put("eclipse.registry.nulltoken", "true");
			Framework fw = Atomos.newAtomos().newFramework(props);
			fw.start();
			for (String name : START)
				for (Bundle b : fw.getBundleContext().getBundles())
					if (name.equals(b.getSymbolicName()))
						b.start();
			framework = fw;
			declarePoints("org.eclipse.ui", WORKBENCH_POINTS);
			declarePoints("com.talmetra.cemodel", "importers");
			runStartupHooks();
			return fw;
		} catch (IOException | BundleException e) {
			throw new IllegalStateException("The host could not start", e);
		}
	}

	/**
	 * Declares the extension points of the workbench and of the host's layer importers (point "com.talmetra.cemodel.importers",
	 * elements importer with a class), so that the plug-in's registrations in plugin.xml are read.
	 */
	static void declarePoints(String contributor, String... points) {
		StringBuilder xml = new StringBuilder("<plugin>");
		for (String point : points)
			xml.append("<extension-point id=\"").append(point).append("\" name=\"").append(point).append("\"/>");
		xml.append("</plugin>");
		Platform.getExtensionRegistry().addContribution(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)),
				ContributorFactorySimple.createContributor(contributor), false, null, null, null);
	}

	/** Calls earlyStartup() of every startup hook that the plug-in registers, as the workbench does after start. */
	static void runStartupHooks() {
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.startup")) {
			try {
				((IStartup) e.createExecutableExtension("class")).earlyStartup();
			} catch (CoreException ex) {
				throw new IllegalStateException(ex);
			}
		}
	}

	public static Bundle getPluginBundle() {
		for (Bundle b : start().getBundleContext().getBundles())
			if (PLUGIN_ID.equals(b.getSymbolicName()))
				return b;
		return null;
	}

	/** Starts the host when needed and opens a new, empty scene, which becomes the current one. */
	public static CEModel newScene() {
		start();
		CEModel model = new CEModel();
		CEModelProvider.getDefault().setCurrentModel(model);
		return model;
	}

	/** The scene as the scene view lists it: its layers, their shapes, and each face with its vertices. */
	public static String printScene(CEModel model) {
		StringBuilder sb = new StringBuilder("scene\n");
		for (CELayer layer : model.getLayers()) {
			sb.append("  layer '").append(layer.getLabel()).append("' (").append(layer.getTypeLabel()).append(")\n");
			if (layer instanceof CEGeometryLayer)
				for (Object o : ((CEGeometryLayer<?>) layer).getLayerObjects()) {
					CEGeometry shape = (CEGeometry) o;
					sb.append("    shape '").append(shape.getName()).append("'\n");
					float[] xyz = shape.getVertexAttr()[0];
					int[] corners = shape.getIndices()[0], counts = shape.getFaces()[0];
					for (int f = 0, c = 0; f < counts.length; c += counts[f++]) {
						sb.append("      face ").append(f).append(':');
						for (int k = c; k < c + counts[f]; k++)
							sb.append(String.format(" (%.2f %.2f %.2f)", xyz[3 * corners[k]], xyz[3 * corners[k] + 1], xyz[3 * corners[k] + 2]));
						sb.append('\n');
					}
				}
		}
		return sb.toString();
	}
}
