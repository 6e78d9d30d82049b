// Stands in for the host application's com.talmetra.ceui.wizards.AbstractExportWizard.
package com.talmetra.ceui.wizards;

import com.talmetra.ceexport.AbstractExportContext;
import com.talmetra.ceexport.ExportFormatsPage;
import com.talmetra.ceexport.ExportResult;
import com.talmetra.ceexport.ExportSelection;
import com.talmetra.ceexport.IExportFormatsPage;
import com.talmetra.ceexport.OBJExportContext;
import com.talmetra.cemodel.CEModelProvider;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.rcp.Log;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Exports the workbench selection (else the scene's selection), as the subclass resolves it, with the chosen
 * format; the stand-in has one format, OBJ. The subclass's performFinish runs the export through getContext.
 */
public abstract class AbstractExportWizard extends Wizard implements IExportWizard {
	private static final Log LOG = Log.get(AbstractExportWizard.class);

	private IStructuredSelection initial;
	private ExportFormatsPage page;
	private AbstractExportContext context;

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		initial = selection;
		setWindowTitle("Export");
	}

	/** Key under which the last chosen format is remembered. */
	public abstract String getSelectionKey();

	protected abstract ExportSelection resolveSelection(Set<Object> selection, IProgressMonitor monitor);

	/** Adds the format page; the file defaults to models/export.obj in the first open project. */
	protected void addExportPages(IExportFormatsPage.Type type) {
		String dir = WorkspaceResources.getWorkspaceRoot().getLocation().toOSString();
		for (IProject p : WorkspaceResources.getWorkspaceRoot().getProjects())
			if (p.isOpen()) {
				dir = p.getLocation().append("models").toOSString();
				break;
			}
		page = new ExportFormatsPage(type, dir + "/export.obj");
		context = new OBJExportContext();
		addPage(page);
	}

	protected void handleExportException(AbstractExportContext context, Throwable t, ExportResult result) {
		LOG.severe("export failed", t);
	}

	public IExportFormatsPage getSettingsPage() {
		return page;
	}

	public AbstractExportContext getContext() {
		return context;
	}

	/** The objects to export: the subclass's resolution of the selection. */
	public ExportSelection getSelection() {
		Set<Object> sel = new LinkedHashSet<>();
		if (initial != null)
			sel.addAll(initial.toList());
		if (sel.isEmpty())
			sel.addAll(Arrays.asList(CEModelProvider.getDefault().getCurrentModel().getSelectionProvider().getSelectedObjects()));
		return resolveSelection(sel, new NullProgressMonitor());
	}

	/** Remembers the format; the export itself is run by the subclass. */
	@Override
	public boolean performFinish() {
		IDialogSettings s = getDialogSettings();
		if (s != null)
			s.put(getSelectionKey(), "OBJ");
		return true;
	}
}
