// Stands in for the host application's com.talmetra.cemodel.AlgorithmOperations.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.lib3d2.MutableObjectsState;
import org.corebounce.lib3d2.ShapeOperation;
import org.corebounce.operations.OperationManager.OP;
import org.corebounce.ui.LeadStructuredSelection;

/** Applies the result of an algorithm (objects removed from and added to layers, attribute changes) as one operation. */
public class AlgorithmOperations {
	public static void execute(OP op, CEModel model, AlgorithmState state, String name) {
		if (name != null)
			state.setLabel(name);
		state.perform(op, model);
	}

	/**
	 * Do: per layer the removed objects leave it and the added ones join it, the new attributes are written into the
	 * scene's map and the added objects become the selection. Undo: the reverse; the keys of the new attributes are
	 * removed and the old attributes written back.
	 */
	public static class AlgorithmState extends ShapeOperation {
		private final CEModel model;
		private final Map<CELayer, LayerModification> mods = new LinkedHashMap<>();
		private final List<CEObjectAttributeMap[]> attributeMaps = new ArrayList<>();
		private LeadStructuredSelection oldSelection;

		public AlgorithmState(CEModel model) {
			super(model != null ? model.getOrigin() : null, "");
			this.model = model;
		}

		public Map<CELayer, LayerModification> getLayerModifications() {
			return mods;
		}

		public void setAttributeMaps(CEObjectAttributeMap newAttributes, CEObjectAttributeMap oldAttributes) {
			attributeMaps.clear();
			attributeMaps.add(new CEObjectAttributeMap[] { newAttributes, oldAttributes });
		}

		public void setAttributeMaps(CEObjectAttributeMap newAttributes, CEObjectAttributeMap oldAttributes, boolean flag) {
			setAttributeMaps(newAttributes, oldAttributes);
		}

		/** Takes over the modifications and attribute maps of other, so that one execute applies both. */
		public void append(AlgorithmState other) {
			for (Map.Entry<CELayer, LayerModification> e : other.mods.entrySet()) {
				LayerModification m = mods.computeIfAbsent(e.getKey(), k -> new LayerModification(false));
				m.removed.addAll(e.getValue().removed);
				m.added.addAll(e.getValue().added);
			}
			attributeMaps.addAll(other.attributeMaps);
		}

		@Override
		public void dodo() {
			oldSelection = model.getSelectionProvider().getSelection();
			List<Object> added = new ArrayList<>();
			for (Map.Entry<CELayer, LayerModification> e : mods.entrySet())
				if (e.getKey() != null) {
					e.getKey().modify(e.getValue().added, e.getValue().removed, false);
					added.addAll(e.getValue().added);
				}
			for (CEObjectAttributeMap[] m : attributeMaps)
				if (m[0] != null)
					m[0].copyInto(model.getAttributeMap());
			if (!added.isEmpty())
				model.getSelectionProvider().setSelection(new LeadStructuredSelection(added.toArray()));
		}

		@Override
		public void undo() {
			for (Map.Entry<CELayer, LayerModification> e : mods.entrySet())
				if (e.getKey() != null)
					e.getKey().modify(e.getValue().removed, e.getValue().added, false);
			for (CEObjectAttributeMap[] m : attributeMaps) {
				if (m[0] != null)
					m[0].removeFrom(model.getAttributeMap());
				if (m[1] != null)
					m[1].copyInto(model.getAttributeMap());
			}
			if (oldSelection != null)
				model.getSelectionProvider().setSelection(oldSelection);
		}

		@Override
		protected void relocateInner(OP op, double dx, double dy, double dz) {
			for (LayerModification m : mods.values())
				MutableObjectsState.relocateMutables(op == OP.UNDO ? m.removed : m.added, dx, dy, dz);
		}

		/** The objects an algorithm removes from and adds to one layer. */
		public static class LayerModification {
			final List<ICELayerObject> removed = new ArrayList<>();
			final List<ICELayerObject> added = new ArrayList<>();

			public LayerModification(boolean flag) {
			}

			public void addRemovedObjects(Collection<? extends ICELayerObject> objects) {
				removed.addAll(objects);
			}

			public void addAddedObjects(Collection<? extends ICELayerObject> objects) {
				added.addAll(objects);
			}
		}
	}
}
