/*
 * Splits shared vertices in each selected shape. For every index entry, the loop copies the
 * position of the vertex it points to into a new array. It then repoints that entry to its own new
 * slot. Old and new geometry data go to a ShapeModifyState, which commits the change.
 */
package com.talmetra.ceshape.commands;

import com.talmetra.cejournal.Activator;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.ShapeOperations;
import com.talmetra.ceui.commands.CEAbstractCommand;

import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.Log;
import org.eclipse.swt.widgets.Event;

public class SplitVerticesCommand extends CEAbstractCommand
{
	static final private Log log = Activator.getDefault().log;

	@Override
	protected void execute(Event event, CEModel model) {
		try {
			// Every corner of every face gets its own copy of its vertex; all shapes in one undo step.
			OperationManager.beginCompositeOperation(getName(), model);
			for (Object o : model.getSelectionProvider().getSelectedObjectsSet()) {
				if (!(o instanceof CEGeometry))
					continue;
				CEGeometry shape = (CEGeometry) o;
				C3DGeometryData oldData = new C3DGeometryData(shape);
				// The loop rewrites the index array of newData in place but reads positions from
				// oldData. So the two must not share arrays.
				oldData.deepCopyArrays();
				C3DGeometryData newData = new C3DGeometryData(shape);
				newData.deepCopyArrays();
				int[] indices = newData.getIndices()[0];
				// Only index set 0 and vertex attribute 0 are rebuilt, with three floats per
				// vertex. Example: indices [0,1,2,0,2,3] give six vertices and become
				// [0,1,2,3,4,5].
				float[] vertices = new float[indices.length * 3];
				for (int i = 0; i < indices.length; i++) {
					System.arraycopy(oldData.getVertexAttr()[0], indices[i] * 3, vertices, i * 3, 3);
					indices[i] = i;
				}
				newData.getVertexAttr()[0] = vertices;
				new ShapeOperations.ShapeModifyState(oldData, newData, shape, model).perform(OperationManager.OP.COMMIT, model);
			}
		} catch (Exception e) {
			// A failure is only logged. Shapes already committed stay in the composite, which
			// finally still closes.
			log.warning(e);
		} finally {
			OperationManager.closeCompositeOperation();
		}
	}

}
