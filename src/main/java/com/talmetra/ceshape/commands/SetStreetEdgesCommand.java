/*
 * Turns the selected edges into street edges, one step for all shapes. The selected edges are
 * grouped by the geometry that holds them. Each geometry gets a float array over its edges, with 1
 * for a selected edge and -1 for any other. buildState turns these arrays into edge attributes and
 * puts each geometry's existing street widths into a vertex attribute map. The state is committed
 * as one algorithm operation under the command name. update must run after the commit: it sends
 * one property-changed event per layer so views pick up the new attributes.
 */
package com.talmetra.ceshape.commands;

import com.talmetra.cemodel.AlgorithmOperations;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.StreetWidthUtils;
import com.talmetra.ceui.commands.CEAbstractCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.operations.OperationManager;
import org.eclipse.swt.widgets.Event;

public class SetStreetEdgesCommand extends CEAbstractCommand
{

	static final float[] streetWidths = new float[0]; // not used

	@Override
	public void execute(Event event, CEModel model)
	{
		// One array per geometry, made when that geometry's first selected edge is seen. If the
		// selection holds no edges, the map stays empty and the committed state carries empty
		// attribute maps.
		Map<CEGeometry, float[]> shapesToWidthPresets = new IdentityHashMap<CEGeometry, float[]>(); 
		for (Object object : model.getSelectionProvider().getSelectedObjects())
		{
			if (object instanceof C3DBufferGeometry.Edge)
			{
				C3DBufferGeometry.Edge edge = (C3DBufferGeometry.Edge) object;
				// The cast requires every selected edge's container to be a CEGeometry; any other
				// container throws ClassCastException.
				CEGeometry geometry = (CEGeometry)edge.getContainer();
				float[] widthFlags = shapesToWidthPresets.get(geometry);
				if (widthFlags == null)
				{
					// -1 marks edges that are not part of the selection
					widthFlags = new float[geometry.getEdgeCount()];
					Arrays.fill(widthFlags, -1f);
					shapesToWidthPresets.put(geometry, widthFlags);
				}
				// The index is the edge's absolute index in its geometry. Selecting the same edge
				// twice just writes 1 again.
				widthFlags[edge.getAbsoluteIndex()] = 1;
			}
		}
		AlgorithmOperations.AlgorithmState state = buildState(model, shapesToWidthPresets);
		AlgorithmOperations.execute(OperationManager.OP.COMMIT, model, state, this.getName());
		update(shapesToWidthPresets, model);
	}

	public static AlgorithmOperations.AlgorithmState buildState(CEModel model, Map<CEGeometry, float[]> shapesToWidthPresets)
	{
		CEObjectAttributeMap attributeMap = model.getAttributeMap();
		CEObjectAttributeMap edgeAttributesMap = new CEObjectAttributeMap();
		CEObjectAttributeMap vertexAttributesMap = new CEObjectAttributeMap();

		for (Map.Entry<CEGeometry, float[]> entry : shapesToWidthPresets.entrySet())
		{
			CEGeometry geometry = entry.getKey();
			float[] widthFlags = entry.getValue();

			// Existing widths go into the vertex map so they are kept next to the new edge
			// entries.
			if (StreetWidthUtils.hasStreetWidths(geometry, attributeMap))
				StreetWidthUtils.addStreetWidths(geometry, StreetWidthUtils.getStreetWidths(geometry, attributeMap),
						vertexAttributesMap);

			int edgeCount = geometry.getEdgeCount();
			// The loop stops at the smaller of the array length and the current edge count.
			// Example: flags [-1, 1, -1, -1, 1] on a five-edge shape write width 1 for edges 1 and
			// 4 only.
			for (int i = 0; i < Math.min(widthFlags.length, edgeCount); i++)
				if (widthFlags[i] != -1)
					StreetWidthUtils.addStreetWidthNoUpdate(geometry, i, widthFlags[i], edgeAttributesMap);
		}

		AlgorithmOperations.AlgorithmState state = new AlgorithmOperations.AlgorithmState(model);
		state.setAttributeMaps(edgeAttributesMap, vertexAttributesMap, true);
		return state;
	}

	public static void update(Map<CEGeometry, float[]> shapesToWidthPresets, CEModel model)
	{
		IdentityHashMap<CEGeometryLayer, List<CEGeometry>> layerToShapes = new IdentityHashMap<CEGeometryLayer, List<CEGeometry>>();

		// Geometries are grouped by layer so that each layer gets a single event listing all its
		// changed shapes, rather than one event per shape.
		for (CEGeometry geom : shapesToWidthPresets.keySet())
		{
			CEGeometryLayer layer = geom.getLayer();
			List<CEGeometry> shapes = layerToShapes.get(layer);
			if (shapes == null)
			{
				shapes = new ArrayList<CEGeometry>();
				layerToShapes.put(layer, shapes);
			}
			shapes.add(geom);
		}

		for (Map.Entry<CEGeometryLayer, List<CEGeometry>> e : layerToShapes.entrySet())
		{
			model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, e.getKey(), e.getValue());
		}
	}

}
