// Stands in for the host application's com.talmetra.ceexport.AbstractExportContext.
package com.talmetra.ceexport;

import java.io.File;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.wizard.IWizardContainer;

/** One export run: validate takes the page's settings, doExport writes the file. */
public abstract class AbstractExportContext {
	private String path;

	/** False when no file is chosen; an ExecutionException when its folder cannot be made. */
	public boolean validate(IExportFormatsPage page) throws ExecutionException {
		path = page.getPath();
		if (path == null || path.isBlank())
			return false;
		File dir = new File(path).getAbsoluteFile().getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new ExecutionException("cannot create folder " + dir);
		return true;
	}

	public abstract ExportResult doExport(IWizardContainer container, ExportSelection selection) throws Exception;

	/** The local path of the file written. */
	public String getPath() {
		return path;
	}
}
