// Stands in for the host application's com.talmetra.ceui.EditOperations.
package com.talmetra.ceui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGeometry.Material;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.StreetWidthUtils;

import org.corebounce.lib3d2.IC3DComponentObject;
import org.corebounce.lib3d2.MutableObjectsState;
import org.corebounce.lib3d2.ShapeOperation;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils.HoleHelper;
import org.corebounce.operations.OperationManager.OP;
import org.corebounce.ui.LeadStructuredSelection;
import org.eclipse.core.commands.operations.IUndoableOperation;

/** Deleting scene objects: layers, shapes, and faces or vertices of shapes. */
public class EditOperations {
	/** A copy of the shape's arrays and materials. */
	public static C3DGeometryData<Material> createGeometryData(CEGeometry g) {
		C3DGeometryData<Material> d = new C3DGeometryData<>(g);
		d.deepCopyArrays();
		return d;
	}

	/** Performs the deletion with op and returns it (part: the active view or editor, may be null). */
	public static IUndoableOperation deleteSelection(OP op, CEModel model, Object part, DeleteSelectionState state) {
		state.perform(op, model);
		return state;
	}

	public static IUndoableOperation deleteSceneSelection(OP op, CEModel model, Object part, DeleteSceneElementState state) {
		state.perform(op, model);
		return state;
	}

	/**
	 * Deletes objects: layers leave the scene, shapes their layer (also shapes in no layer are accepted), faces and
	 * vertices their shape. Deleting faces keeps the hole array consistent (relations of deleted faces go, the others
	 * are renumbered), drops emptied material runs and moves street widths with their edges. Deleted vertices leave
	 * the position array and every face; faces left with no corner are deleted.
	 */
	public static class DeleteSelectionState extends ShapeOperation {
		private final CEModel model;
		private final Object[] objects;
		private final List<CELayer> layers = new ArrayList<>();
		private final Map<ICELayerObject, CELayer> shapes = new LinkedHashMap<>();
		private final Map<CEGeometry, BitSet> faces = new IdentityHashMap<>();
		private final Map<CEGeometry, BitSet> vertices = new IdentityHashMap<>();
		private final Map<CEGeometry, C3DGeometryData<Material>[]> data = new IdentityHashMap<>();
		private final Map<CEGeometry, double[][]> widths = new IdentityHashMap<>();
		private LeadStructuredSelection oldSelection;
		private boolean collected;

		public DeleteSelectionState(CEModel model, Object[] objects) {
			this(model, objects, true);
		}

		public DeleteSelectionState(CEModel model, Object[] objects, boolean flag) {
			super(model != null ? model.getOrigin() : null, "Delete");
			this.model = model;
			this.objects = objects.clone();
		}

		private void collect() {
			for (Object o : objects) {
				if (o instanceof CELayer l)
					layers.add(l);
				else if (o instanceof C3DBufferGeometry.Face f && f.getContainer() instanceof CEGeometry g)
					faces.computeIfAbsent(g, k -> new BitSet()).set(f.getIndex());
				else if (o instanceof C3DBufferGeometry.Vertex v && v.getContainer() instanceof CEGeometry g)
					vertices.computeIfAbsent(g, k -> new BitSet()).set(v.getIndex());
				else if (o instanceof ICELayerObject s)
					shapes.put(s, s.getLayer());
			}
			faces.keySet().removeIf(shapes::containsKey);
			vertices.keySet().removeIf(shapes::containsKey);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void dodo() {
			if (!collected)
				collect();
			collected = true;
			oldSelection = model.getSelectionProvider().getSelection();
			Set<Object> gone = new HashSet<>(layers);
			gone.addAll(shapes.keySet());
			for (CELayer l : layers)
				model.removeLayer(l, true);
			for (Map.Entry<ICELayerObject, CELayer> e : shapes.entrySet())
				if (e.getValue() != null)
					e.getValue().modify(null, List.of(e.getKey()), false);
			Set<CEGeometry> edited = new HashSet<>(faces.keySet());
			edited.addAll(vertices.keySet());
			for (CEGeometry g : edited) {
				if (!data.containsKey(g)) {
					C3DGeometryData<Material> before = createGeometryData(g);
					double[] w = StreetWidthUtils.getStreetWidths(g);
					if (vertices.containsKey(g))
						deleteVertices(g, vertices.get(g));
					if (faces.containsKey(g))
						deleteFaces(g, faces.get(g), w);
					widths.put(g, new double[][] { w, StreetWidthUtils.getStreetWidths(g) });
					data.put(g, new C3DGeometryData[] { before, createGeometryData(g) });
				} else {
					g.set(data.get(g)[1]);
					data.get(g)[1] = createGeometryData(g);
					StreetWidthUtils.updateStreetWidths(g, widths.get(g)[1]);
				}
			}
			List<Object> keep = new ArrayList<>();
			for (Object o : oldSelection.toArray())
				if (!gone.contains(o) && !(o instanceof IC3DComponentObject c && (gone.contains(c.getSuperObject()) || edited.contains(c.getSuperObject()))))
					keep.add(o);
			if (keep.size() != oldSelection.size())
				model.getSelectionProvider().setSelection(new LeadStructuredSelection(keep.toArray()));
		}

		@Override
		public void undo() {
			for (Map.Entry<CEGeometry, C3DGeometryData<Material>[]> e : data.entrySet()) {
				e.getKey().set(e.getValue()[0]);
				e.getValue()[0] = createGeometryData(e.getKey());
				StreetWidthUtils.updateStreetWidths(e.getKey(), widths.get(e.getKey())[0]);
			}
			for (Map.Entry<ICELayerObject, CELayer> e : shapes.entrySet())
				if (e.getValue() != null)
					e.getValue().modify(List.of(e.getKey()), null, false);
			for (CELayer l : layers)
				model.addLayer(l);
			if (oldSelection != null)
				model.getSelectionProvider().setSelection(oldSelection);
		}

		/** Deleted shapes and layers are off-scene before an undo; the stored geometries always. */
		@Override
		protected void relocateInner(OP op, double dx, double dy, double dz) {
			if (op == OP.UNDO) {
				MutableObjectsState.relocateMutables(shapes.keySet(), dx, dy, dz);
				for (CELayer l : layers)
					if (l instanceof CEGeometryLayer<?> g)
						MutableObjectsState.relocateMutables(g.getLayerObjects(), dx, dy, dz);
			}
			for (C3DGeometryData<Material>[] d : data.values())
				for (C3DGeometryData<Material> x : d)
					x.relocate(dx, dy, dz);
		}
	}

	/** Deletes scene elements; also faces of shapes that are in no layer (the flags change nothing here). */
	public static class DeleteSceneElementState extends DeleteSelectionState {
		public DeleteSceneElementState(CEModel model, Object[] objects, boolean flag, boolean notInScene) {
			super(model, objects, flag);
		}
	}

	/** Removes the faces; oldWidths: the street widths before, moved to the edges' new positions. */
	static void deleteFaces(CEGeometry g, BitSet del, double[] oldWidths) {
		int[][] ix = g.getIndices();
		int[][] f = g.getFaces();
		int[] counts = f[0];
		int[] starts = f.length > 1 && f[1] != null && f[1].length > 0 ? f[1] : new int[] { 0 };
		Material[] mats = g.getMaterials();
		int kept = counts.length - del.cardinality();
		int[] newCounts = new int[kept];
		int[][] newIx = new int[ix.length][];
		int corners = 0;
		for (int i = 0; i < counts.length; i++)
			if (!del.get(i))
				corners += counts[i];
		for (int s = 0; s < ix.length; s++)
			newIx[s] = ix[s] == null ? null : new int[corners];
		double[] newWidths = new double[corners];
		Arrays.fill(newWidths, Double.NaN);
		int[] newFaceIndex = new int[counts.length];
		for (int i = 0, first = 0, nf = 0, nc = 0; i < counts.length; first += counts[i], i++) {
			newFaceIndex[i] = nf;
			if (del.get(i))
				continue;
			for (int s = 0; s < ix.length; s++)
				if (ix[s] != null)
					System.arraycopy(ix[s], first, newIx[s], nc, counts[i]);
			for (int k = 0; k < counts[i]; k++)
				if (first + k < oldWidths.length)
					newWidths[nc + k] = oldWidths[first + k];
			newCounts[nf++] = counts[i];
			nc += counts[i];
		}
		List<Integer> newStarts = new ArrayList<>();
		List<Material> newMats = new ArrayList<>();
		for (int j = 0; j < starts.length; j++) {
			int end = j + 1 < starts.length ? starts[j + 1] : counts.length;
			int start = Math.min(starts[j], counts.length);
			int left = (end < counts.length ? newFaceIndex[end] : kept) - (start < counts.length ? newFaceIndex[start] : kept);
			if (left > 0) {
				newStarts.add(newFaceIndex[start]);
				newMats.add(mats != null && j < mats.length ? mats[j] : new Material(null));
			}
		}
		if (newStarts.isEmpty()) {
			newStarts.add(0);
			newMats.add(mats != null && mats.length > 0 ? mats[0] : new Material(null));
		}
		int[] holes = null;
		if (g.hasHoles()) {
			HoleHelper h = new HoleHelper(f[2]);
			h.removeFaces(del);
			holes = h.createArray();
		}
		int[][] newF = holes != null && holes.length > 0
				? new int[][] { newCounts, newStarts.stream().mapToInt(Integer::intValue).toArray(), holes }
				: new int[][] { newCounts, newStarts.stream().mapToInt(Integer::intValue).toArray() };
		g.set(g.getVertexAttr(), newIx, newF, newMats.toArray(new Material[0]));
		StreetWidthUtils.updateStreetWidths(g, oldWidths.length > 0 ? newWidths : oldWidths);
	}

	/** Removes the vertices from the position array and from every face; faces left without corners are deleted. */
	static void deleteVertices(CEGeometry g, BitSet del) {
		float[][] va = g.getVertexAttr();
		int[][] ix = g.getIndices();
		int[] counts = g.getFaces()[0];
		int n = va[0].length / 3;
		int[] newIndex = new int[n];
		float[] p = new float[3 * (n - del.cardinality())];
		for (int v = 0, k = 0; v < n; v++) {
			newIndex[v] = del.get(v) ? -1 : k;
			if (!del.get(v))
				System.arraycopy(va[0], 3 * v, p, 3 * k++, 3);
		}
		int[][] newIx = new int[ix.length][];
		int[] newCounts = counts.clone();
		int corners = 0;
		for (int v : ix[0])
			if (newIndex[v] >= 0)
				corners++;
		for (int s = 0; s < ix.length; s++)
			newIx[s] = ix[s] == null ? null : new int[corners];
		BitSet empty = new BitSet();
		for (int i = 0, c = 0, nc = 0; i < counts.length; i++)
			for (int k = 0; k < counts[i]; k++, c++) {
				if (newIndex[ix[0][c]] < 0) {
					if (--newCounts[i] == 0)
						empty.set(i);
					continue;
				}
				newIx[0][nc] = newIndex[ix[0][c]];
				for (int s = 1; s < ix.length; s++)
					if (ix[s] != null)
						newIx[s][nc] = ix[s][c];
				nc++;
			}
		float[][] newVa = va.clone();
		newVa[0] = p;
		int[][] f = g.getFaces().clone();
		f[0] = newCounts;
		g.set(newVa, newIx, f, g.getMaterials());
		StreetWidthUtils.removeStreetWidths(g);
		if (!empty.isEmpty())
			deleteFaces(g, empty, new double[0]);
	}
}
