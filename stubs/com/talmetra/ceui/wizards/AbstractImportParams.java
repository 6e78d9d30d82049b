// Stands in for the host application's import settings base shared by GeometryImportParams and LongLatImportParams.
package com.talmetra.ceui.wizards;

import com.talmetra.cemodel.IImportParams;

import java.io.File;
import java.io.Serializable;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.corebounce.caf.Flags;
import org.corebounce.caf.IPathResolver;
import org.corebounce.io.WorkspaceResources;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

/**
 * Named settings with their defaults, in declaration order. "File" holds a workspace path string; getFile resolves
 * it (through the settings' own IPathResolver when they are one) to the local file or folder.
 */
public abstract class AbstractImportParams implements IImportParams, Serializable {
	private static final long serialVersionUID = 1L;

	final Map<String, Object> values = new LinkedHashMap<>();
	final Map<String, FieldInfo> fields = new LinkedHashMap<>();

	protected AbstractImportParams(Flags.Flag fileFlag) {
		field("File", "").set(fileFlag);
	}

	/** Declares a setting with its default value. */
	protected FieldInfo field(String key, Object value) {
		values.put(key, value);
		return fields.computeIfAbsent(key, k -> new FieldInfo());
	}

	public FieldInfo getFieldInfo(String key) {
		return fields.get(key);
	}

	@Override
	public Object get(String key) {
		return values.get(key);
	}

	@Override
	public void put(String key, Object value) {
		values.put(key, value);
	}

	@Override
	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	@Override
	public File getFile() {
		String s = String.valueOf(values.getOrDefault("File", ""));
		IResource r = this instanceof IPathResolver ? ((IPathResolver) this).resolve(s) : WorkspaceResources.toIResource(s, false);
		return r != null && r.getLocation() != null ? r.getLocation().toFile() : new File(s);
	}

	/** What a path setting accepts: workspace files with one of the extensions (null = any), workspace folders. */
	public static class FieldInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		private final EnumSet<Flags.Flag> flags = EnumSet.noneOf(Flags.Flag.class);
		private String[] extensions;

		/** Adds the flag and replaces the allowed extensions (entries may join several with ';' or ','). */
		public void set(Flags.Flag flag, String[] extensions) {
			flags.add(flag);
			this.extensions = extensions;
		}

		public void set(Flags.Flag flag) {
			flags.add(flag);
		}

		public boolean accepts(IResource r) {
			if (r instanceof IContainer)
				return flags.contains(Flags.Flag.WS_DIRECTORY) && r.exists();
			if (!(r instanceof IFile) || !flags.contains(Flags.Flag.WS_FILE) || !r.exists())
				return false;
			if (extensions == null)
				return true;
			for (String e : String.join(";", extensions).split("[;,]"))
				if (e.trim().equalsIgnoreCase(r.getFileExtension()))
					return true;
			return false;
		}
	}
}
