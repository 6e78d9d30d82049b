/*
 * Turns the derived geometry of the selected models into standalone shapes placed on mesh layers.
 * Converted static models are then deleted; other derivables stop deriving. convertModelsToShapes
 * collects the derivation contexts and calls run() on the display thread again and again, either
 * in a plain loop during script execution or inside a cancellable progress dialog. Each run()
 * handles contexts for about 500 ms, then returns. dcs, numDCs, layer and the collected sets are
 * shared across those calls and reset when the conversion ends.
 */
package com.talmetra.ceshape.commands;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.MeshWrapper;
import com.talmetra.cejournal.Activator;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelTreeAdapter;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.ceshape.CEGeometryImporter;
import com.talmetra.ceshape.CEMeshLayer;
import com.talmetra.ceshape.I18N;
import com.talmetra.ceui.EditOperations;
import com.talmetra.ceui.commands.CEAbstractCommand;
import com.talmetra.cga.CEAbstractSingleDerivableSource;
import com.talmetra.cga.CEStaticModel;
import com.talmetra.cga.CGAUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.Log;
import org.corebounce.script.ScriptControl;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

public class ConvertModelCommand extends CEAbstractCommand implements Runnable {

	private final static Log log = Activator.getDefault().log;

	private CEModel model;
	/**
	 * Contexts to convert; run() consumes them from the last index down to 0.
	 */
	DerivationContext[] dcs;
	/**
	 * Remaining contexts; it falls to -1 once the finishing step in run() has started.
	 */
	AtomicInteger numDCs = new AtomicInteger();
	/**
	 * Layer that got the latest shapes, reused while consecutive contexts map to the same layer
	 * name.
	 */
	private CELayer layer;
	IProgressMonitor currMonitor;
	/**
	 * New shapes per target layer, keyed by identity and handed to each layer in one modify call
	 * at the end.
	 */
	private Map<CELayer, Set<CEAbstractSingleDerivableSource>> layerShapeAddedMap = new IdentityHashMap<CELayer, Set<CEAbstractSingleDerivableSource>>();
	private Map<CELayer, Set<ICELayerObject>> layerShapeRemovedMap = new IdentityHashMap<CELayer, Set<ICELayerObject>>();
	/**
	 * Static models already converted, deleted together in one operation at the end.
	 */
	private Set<IDerivable> staticModelsToDelete = new IdentityHashSet<IDerivable>();
	private int emptyGeometryCount = 0;
	/**
	 * One-element array reused for every context, because the importer takes an array of meshes;
	 * offset 0 and scale 1 keep the geometry where it is.
	 */
	private final MeshWrapper geoOneArray[] = new MeshWrapper[1];
	private final float zeroOffset[] = { 0, 0, 0 };
	private final float oneScale[] = { 1, 1, 1 };
	private final IProgressMonitor pm = new NullProgressMonitor();

	@Override
	public void execute(Event event, final CEModel model) {

		// Null means the caller gets no list of the new shapes.
		ArrayList<Object> addedObjs = null;
		convertModelsToShapes(model, model.getSelectionProvider().getSelectedObjects(), addedObjs);
	}

	public void convertModelsToShapes(final CEModel model, Object[] startObjs, ArrayList<Object> newObjs) {
		this.model = model;

		dcs = CGAUtilities.findDerivationContexts(startObjs);
		model.getSelectionProvider().clearSelection();

		ProgressMonitorDialog pmd = null;
		// A progress dialog is created only outside script execution; scripts run with a null
		// monitor.
		if (!ScriptControl.isSWTScriptExecution()) {
			pmd = new ProgressMonitorDialog(getShell());
		}

		// Relocation of the model origin is blocked for the whole conversion and re-allowed in
		// finally, even on failure.
		model.getOrigin().preventRelocate();
		try {
			if (pmd == null) {
				currMonitor = new NullProgressMonitor();
				numDCs.set(dcs.length);
				// numDCs counts down to 0 in run(). The final step decrements it once more to -1,
				// which ends this loop even when that step fails.
				while (numDCs.get() >= 0)
					Display.getDefault().syncExec(this);
			} else {
				// Forked and cancellable. Each step goes to the display thread through syncExec.
				// On cancel, the loop exits before the finishing step, so layers are not modified
				// and static models are not deleted.
				pmd.run(true, true, new IRunnableWithProgress() {
					@Override
					public void run(IProgressMonitor pm) {
						currMonitor = pm;

						numDCs.set(dcs.length);
						// Total work equals the context count; run() reports one unit per context,
						// empty ones included.
						currMonitor.beginTask(I18N.CONVERTING_MODELS_TO_SHAPES_.value(), numDCs.get());
						while (numDCs.get() >= 0) {
							if (currMonitor.isCanceled())
								break;
							Display.getDefault().syncExec(ConvertModelCommand.this);
						}
						currMonitor.done();
					}
				});
			}
		} catch (Exception e) {
			log.warning(e);
		} finally {
			model.getOrigin().allowRelocate();
		}

		// Only with a caller's list: it sizes the list to the total number of new shapes, then
		// appends them layer by layer.
		if (newObjs != null) {
			int n = 0;
			for (CELayer l : layerShapeAddedMap.keySet()) {
				n += layerShapeAddedMap.get(l).size();
			}

			newObjs.ensureCapacity(n);

			for (CELayer l : layerShapeAddedMap.keySet()) {
				for (CEAbstractSingleDerivableSource s : layerShapeAddedMap.get(l)) {
					newObjs.add(s);
				}
			}
		}

		// Resets the shared state so the instance can convert again; model and currMonitor keep
		// their last values.
		layer = null;
		layerShapeAddedMap.clear();
		layerShapeRemovedMap.clear();
		staticModelsToDelete.clear();
		dcs = null;
		emptyGeometryCount = 0;
	}

	@Override
	public void run() {
		// Works in slices of about 500 ms so the display thread is freed between calls; the outer
		// loop keeps calling until numDCs is below 0.
		long ms = System.currentTimeMillis();
		try {
			while (System.currentTimeMillis() < ms + 500 && numDCs.get() > 0) {
				// decrementAndGet both claims an index and counts down. With 3 contexts, indices
				// 2, 1 and 0 are handled, and numDCs ends at 0.
				DerivationContext dc = dcs[numDCs.decrementAndGet()];
				MeshWrapper[] geo = CGAUtilities.getGeometry(dc.getDerivable());
				// All meshes of the derivable are merged into one, labelled with the source's
				// label.
				geoOneArray[0] = MeshWrapper.mergeMeshWrappers(dc.getDerivable().getDerivableSource().getLabel(), geo);

				// A model with no faces creates nothing and is only counted for the log message.
				if (geoOneArray[0].getFaceCount() != 0) {
					ArrayList<CEAbstractSingleDerivableSource> newObjs = CEGeometryImporter.createShapes(model, geoOneArray, zeroOffset, oneScale,
							pm);

					// The target name comes from the label of the layer that contains the source.
					String layerName = I18N.SHAPES_FROM_CELayer_dc_getDerivable_getDerivableSource_getContainer_getLabel__MODELS
							.value(((CELayer) dc.getDerivable().getDerivableSource().getContainer()).getLabel());

					// Looks up a layer only when the wanted name differs from the current layer's
					// label.
					if (layer == null || !layer.getLabel().equals(layerName)) {
						layer = null;

						java.util.List<CELayer> layers = model.getLayers();
						Set<String> usedNames = new HashSet<String>();
						// Takes the first layer whose label starts with the name and is visible
						// and unlocked. Hidden or locked matches are collected as used names.
						// Without a tree adapter, the first prefix match is taken.
						for (CELayer l : layers) {
							if (!l.getLabel().startsWith(layerName))
								continue;

							CEModelTreeAdapter mta = CEModel.getCEModelTreeAdapter(model);
							if (mta != null && !mta.isVisibleAndUnlocked(l)) {
								usedNames.add(l.getLabel());
								continue;
							}

							layer = l;

							if (layerShapeAddedMap.get(layer) == null)
								layerShapeAddedMap.put(layer, new IdentityHashSet<CEAbstractSingleDerivableSource>());

							break;
						}

						// When every match was hidden or locked, the name is made unique against
						// those names by adding a number.
						if (layer == null && !usedNames.isEmpty()) {
							layerName = TextUtilities.makeUniqueByNumber(layerName, "", usedNames, true);
						}
					}

					// With no usable layer, a new standard mesh layer is added under that name and
					// gets its own shape set.
					if (layer == null) {
						layer = new CEMeshLayer(CEMeshLayer.LOT_STANDARD_NAME);
						model.addLayer(layer);
						layer.setLabel(layerName);
						layerShapeAddedMap.put(layer, new IdentityHashSet<CEAbstractSingleDerivableSource>());
					}

					for (CEAbstractSingleDerivableSource newObj : newObjs) {
						layerShapeAddedMap.get(layer).add(newObj);
						// this is to try to save models properties before deleting models
						model.getAttributeMap().copy(dc.getDerivable().getDerivableSource().getUUID(), newObj.getUUID());
						// clear stuff that doesn't make sense
						model.getAttributeMap().putNoUpdate(newObj, "/ce/rule/ruleFile", "");
						model.getAttributeMap().putNoUpdate(newObj, "/ce/rule/startRule", "");
						model.getAttributeMap().putNoUpdate(newObj, "/ce/style/.", "");
						newObj.setDeriveAutomatically(false);
					}

					// Static models are queued for deletion. Other derivables remain but stop
					// deriving automatically and drop their derivation context.
					if (dc.getDerivable() instanceof CEStaticModel) {
						staticModelsToDelete.add(dc.getDerivable());
					} else {
						dc.getDerivable().setDeriveAutomatically(false);
						dc.getDerivable().disposeDerivationContext();
					}
				} else
					emptyGeometryCount++;

				currMonitor.worked(1);
			}
			// Finishing step. It runs once after the last context, or at once when there were
			// none. It decrements first, so the outer loop ends even if a later line throws.
			if (numDCs.get() <= 0) {
				numDCs.decrementAndGet();
				for (CELayer l : layerShapeAddedMap.keySet()) {
					// Hands each layer all of its collected shapes in a single modify call.
					l.modify(layerShapeAddedMap.get(l), null, false);
				}
				if (staticModelsToDelete.size() > 0) {
					// Deletes every converted static model as one committed operation.
					EditOperations.deleteSelection(OperationManager.OP.COMMIT, model, WorkbenchUtilities.getActivePart(),
							new EditOperations.DeleteSelectionState(model, staticModelsToDelete.toArray()));
				}
				SWTUtilities.processPendingEvents(Display.getDefault());
				if (emptyGeometryCount > 0) {
					log.info(new StringBuilder("Convert Models to Shapes: ").append(emptyGeometryCount)
							.append(" Models did not contain any faces, ignored.").toString());
				}
			}
		} catch (Exception e) {
			// Errors are only logged. The failing context's index was already consumed, so the
			// next call goes on with the one after it.
			log.warning(e);
		}
	}
}
