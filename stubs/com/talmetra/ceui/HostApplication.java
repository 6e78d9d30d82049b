// Stands in for the host application's launcher: boots the OSGi framework with the plug-in, runs the plug-in's
// startup hooks as the workbench does, opens a scene and prints it as the scene view shows it.
package com.talmetra.ceui;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;

public class HostApplication {
	public static final String PLUGIN_ID = "com.talmetra.ceshape";
	private static final String[] START = { "org.apache.felix.scr", "org.eclipse.equinox.registry",
			"org.eclipse.core.runtime", "org.eclipse.core.resources", PLUGIN_ID };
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
			Framework fw = Atomos.newAtomos().newFramework(props);
			fw.start();
			for (String name : START)
				for (Bundle b : fw.getBundleContext().getBundles())
					if (name.equals(b.getSymbolicName()))
						b.start();
			framework = fw;
			runStartupHooks();
			return fw;
		} catch (IOException | BundleException e) {
			throw new IllegalStateException("The host could not start", e);
		}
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
}
