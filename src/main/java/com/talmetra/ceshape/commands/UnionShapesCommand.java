/*
 * Merges the faces of the selected shapes into the lead shape of the selection. The faces are
 * combined first. Then two cleanup passes run on the lead shape: the first intersects edges and
 * splits coplanar faces, the second uses default attributes. All three steps form one composite,
 * undoable operation. A summary line with shape, face and layer counts is logged at the end.
 */
package com.talmetra.ceshape.commands;

import com.talmetra.cejournal.Activator;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.I18N;
import com.talmetra.ceshape.ShapeOperations;
import com.talmetra.ceshape.algos.CleanupShapeAttrib;
import com.talmetra.ceui.commands.CEAbstractCommand;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.cga.CGAUtilities;
import com.talmetra.cga.ScriptInterfaceCGA;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Event;

public final class UnionShapesCommand extends CEAbstractCommand
{

	static final private Log log = Activator.getDefault().log;	

	@Override
	public void execute(Event event, CEModel model)
	{
		try
		{
			List<Object> selected = Arrays.asList(model.getSelectionProvider().getSelectedObjects());

			// The lead element of the selection is the target that receives the merged faces. If
			// it cannot be derived, the command logs a warning and stops before any change.
			CESingleDerivableSource shape = CGAUtilities.getDerivableFromObject(model.getSelectionProvider().getSelection().getLeadElement());

			if (shape == null)
			{
				String message = I18N.WARNING_UNSUPPORTED_SHAPES.value();

				log.warning(message);
				return;
			}

			unionFaces(model, selected, shape);
		}
		catch (Exception e)
		{
			// execute catches anything unionFaces throws, including after the composite has been
			// closed in its finally block.
			log.warning(e);
		}
	}

	/**
	 * Union the faces defined by the selection, and replace the currently
	 * selected shape with the unioned faces.
	 */
	public static void unionFaces(CEModel model, List<Object> selection, CESingleDerivableSource shape)
	{
		ShapeOperations.CombineFacesState actionParameter = new ShapeOperations.CombineFacesState(model, selection, null, null, shape);

		// Counts are taken from the source shapes before combining, because the combine step
		// changes them. Each key of the source map counts as one layer.
		int faceCount = 0;
		int shapeCount = 0;

		Map<?, List<CESingleDerivableSource>> shapesToSubmit = actionParameter.getSourceShapes();
		for (List<CESingleDerivableSource> shapes : shapesToSubmit.values())
		{
			shapeCount += shapes.size();
			for (CESingleDerivableSource sds : shapes)
				faceCount += sds.getFaceCount();
		}
		int layerCount = shapesToSubmit.keySet().size();

		
		OperationManager.beginCompositeOperation(I18N.UNION_SHAPES.value(), model);
		try
		{

		ShapeOperations.combineFaces(OperationManager.OP.COMMIT, model, actionParameter);
		
		// intersect edges 
		CleanupShapeAttrib attributes = new CleanupShapeAttrib();
		attributes.setINTERSECTEDGES(true);
		attributes.setSPLITCOPLANAR(true);

		CleanupShapeCommand cleanupIntersect = new CleanupShapeCommand(attributes);
		// The cleanups must run after combineFaces, on the same target shape, inside the open
		// composite.
		cleanupIntersect.execute(model, new NullProgressMonitor(), ScriptInterfaceCGA.expandToSet(shape), attributes);
		
		// simplify the shape
		attributes = new CleanupShapeAttrib();
		CleanupShapeCommand cleanupSimplify = new CleanupShapeCommand(attributes);
		cleanupSimplify.execute(model, new NullProgressMonitor(), ScriptInterfaceCGA.expandToSet(shape), attributes);

		// Example: three one-face shapes on two layers logs "Selected 3 shapes with 3 faces across
		// 2 layers". A count of 1 or 0 gets no plural s.
		String message = String.format(
				"2D Union Tool: Selected %d shape%s with %d face%s across %d layer%s. Merged into 1 shape with %d face%s.",
				shapeCount,
				shapeCount > 1 ? "s" : "",
				faceCount,
				faceCount > 1 ? "s" : "",
				layerCount,
				layerCount > 1 ? "s" : "",
				shape.getFaceCount(),
				shape.getFaceCount() > 1 ? "s" : "");
		
		log.info(message);
		}
		finally
		{
			OperationManager.closeCompositeOperation();
		}
	}

}
