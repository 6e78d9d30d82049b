/*
 * Runs the initial-shapes export from a wizard. The selection is expanded into derivable model
 * objects and sorted, the export context is validated against the settings page, the export runs,
 * and the folder holding the output is refreshed in the workspace. Errors thrown by the export are
 * only logged, so finishing still succeeds. getSelectionKey hands the base wizard a fixed
 * preference key.
 */
package com.talmetra.ceshape.wizards;

import com.talmetra.ceexport.AbstractExportContext;
import com.talmetra.ceexport.ExportResult;
import com.talmetra.ceexport.ExportSelection;
import com.talmetra.ceexport.IExportFormatsPage;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.ceshape.I18N;
import com.talmetra.ceui.wizards.AbstractExportWizard;
import com.talmetra.cga.Activator;
import com.talmetra.cga.CGAUtilities;

import java.io.File;
import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;

public class ShapeExportWizard extends AbstractExportWizard {
    private final static Log log = Activator.getDefault().log;
    private static final String PP_BATCH_FORMAT_PREVIOUS = "ce.ceshapeexport.previousformat";

    public String getSelectionKey() {
        return PP_BATCH_FORMAT_PREVIOUS;
    }

    /**
     * Collects the derivables that CGAUtilities finds in the raw selection into an
     * ExportSelection, then sorts it in place with CEModelUtilities.sort before returning it.
     */
    protected ExportSelection resolveSelection(Set<Object> selection, IProgressMonitor monitor) {
        monitor.setTaskName(I18N.FILTER_AND_EXPAND_SELECTION_.value());

        ExportSelection res = new ExportSelection();
        CollectionUtilities.addAll(res, CGAUtilities.findDerivables(selection.toArray(), true));

        CEModelUtilities.sort(res);

        return res;
    }

    @Override
    public void addPages() {
        super.addPages();
        addExportPages(IExportFormatsPage.Type.INITIAL_SHAPES);
    }

    /**
     * Only logs the failure. The result argument is null when doExport threw, because its
     * assignment never completed.
     */
    protected void handleExportException(AbstractExportContext context, Throwable t, ExportResult result) {
        log.severe("The shape export process could not be completed.", t);
    }

    @Override
    public boolean performFinish() {

        super.performFinish();

        final AbstractExportContext context = getContext();

        try {
            // A failed validation returns false so the wizard stays open. An ExecutionException
            // from this step also ends in false through the outer catch.
            if (!context.validate(getSettingsPage()))
                return false;

            ExportResult res = null;
            try {
                res = context.doExport(getContainer(), getSelection());
            } catch (Throwable t) {
                handleExportException(context, t, res);
            }

            try {
                File fullPath = new File(context.getPath());
                // If the configured path names an existing file, its parent folder is refreshed
                // instead, e.g. out/shapes.zip refreshes out. Any failure in this block is
                // swallowed, so a refresh problem never changes the outcome.
                if (fullPath.isFile()) {
                    fullPath = fullPath.getParentFile();
                }
                for (IResource r : WorkspaceResources.toIResource(fullPath, false)) {
                    WorkspaceResources.refresh(r, Exec.ASYNC);
                }
            } catch (Throwable t) {
                // ignore
            }

            // The success message is written only when the export returned a result that reports
            // success. res stays null after an exception.
            if (res != null && res.isSuccessful()) {
                log.info("The shape export was successfully finalized.");
            }

            // Returning true lets JFace close the wizard, even when the export failed and was only
            // logged.
            return true;
        } catch (ExecutionException e) {
            return false;
        }
    }

}
