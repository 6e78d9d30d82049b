// Stands in for the host application's com.talmetra.cemodel.ICEAlgorithm.
package com.talmetra.cemodel;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/** An algorithm the host runs as: init, loadParams, run, finish (one undoable operation), dispose. */
public interface ICEAlgorithm<A> {
	void init(CEModel model);

	void loadParams(Collection<?> selection, A attributes);

	void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException;

	void finish();

	void dispose();

	String getName();
}
