// Stands in for the host application's com.talmetra.ceui.wizards.CELayerImportWizard.
package com.talmetra.ceui.wizards;

import com.talmetra.cemodel.CEAbstractLayerImporter;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.IImportParams;

import org.corebounce.rcp.Log;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/** Imports one file (or folder) with an importer into the current scene; the page edits the settings. */
public abstract class CELayerImportWizard<P extends IImportParams> extends Wizard implements IImportWizard {
	private static final Log LOG = Log.get(CELayerImportWizard.class);

	protected final CEAbstractLayerImporter importer;
	/** The importer's extensions joined with ';'. */
	protected final String extensions;
	private final Class<P> paramsClass;
	private P params;

	public CELayerImportWizard(CEAbstractLayerImporter importer, Class<P> paramsClass) {
		this.importer = importer;
		this.paramsClass = paramsClass;
		extensions = String.join(";", importer.getExtensions());
		setWindowTitle("Import " + importer.getTypeLabel());
	}

	protected abstract CELayerImportWizardPage<P> newImportPage() throws Exception, CEModel.UserDoesntWantACoordinateSystemException;

	/** The settings of this wizard, made once. */
	public P getParams() throws Exception {
		if (params == null)
			params = paramsClass.getDeclaredConstructor().newInstance();
		return params;
	}

	/** A selected workspace resource becomes the file to import. */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		if (selection != null && selection.getFirstElement() instanceof IResource r) {
			try {
				getParams().put("File", r.getFullPath().toString());
			} catch (Exception e) {
				LOG.warning(e);
			}
		}
	}

	@Override
	public void addPages() {
		try {
			addPage(newImportPage());
		} catch (Exception e) {
			LOG.warning("cannot open the import page", e);
		}
	}

	@Override
	public boolean performFinish() {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		try {
			importer.importLayers(model, getParams(), new NullProgressMonitor());
			return true;
		} catch (Exception e) {
			LOG.warning("import failed", e);
			return false;
		}
	}
}
