/*
 * Lets the user place ad hoc guide lines parallel to a straight model edge, or delete an existing
 * guide by clicking on it. The first press snaps to an edge, which becomes referenceEdge, and
 * places one point. The next click, or the release of a drag longer than 10 units, turns the
 * pointer's offset from that edge into a guide through AddAdHocGuideOperation. While one point is
 * placed, computeUiLines feeds both the preview nodes and the guide that is added, and
 * setupSnapper offers the edge's extension line as a snap target. Hovering a guide while no point
 * is placed arms deletion instead, which begin carries out through RemoveAdHocGuideOperation.
 */
package com.talmetra.ceshape.mouse;

import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.guides.CEGuide;
import com.talmetra.ceshape.I18N;
import com.talmetra.ceshape.commands.DeleteAllGuidesCommand;
import com.talmetra.ceui.tools.CESnapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.corebounce.lib3d2.C3DAdHocGuide;
import org.corebounce.lib3d2.C3DINode;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.Line3Df;
import org.corebounce.lib3d2.ShapeOperation;
import org.corebounce.lib3d2.attrib.C3DLineStyle;
import org.corebounce.lib3d2.attrib.C3DShineThrough;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.leaf.C3DLine;
import org.corebounce.lib3d2.leaf.C3DOrthoSign;
import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.ui.tools.ToolCursor;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.corebounce.ui.hid.UIVector;

public class AdHocGuidesTool extends AbstractDrawingTool 
{
	public final static String DELETE_ALL_GUIDES_TOOL_OPTION_ID = "deleteAllGuides";

	protected String getDrawOperationName() 
	{
		return I18N.ADD_GUIDE.value();
	}
	


	/**
	 * Set by drag once the pointer is more than 10 units from dragMousePos; together with moved it
	 * lets end place the guide when a drag is released.
	 */
	private boolean dragged = false;
	private UIVector dragMousePos = null;
	/**
	 * Straight edge the new guide runs parallel to; placeNextPoint adds the first point only after
	 * setting this to non-null, and the one-point code paths rely on that.
	 */
	private Line3Df referenceEdge = null;

	// if a hovered guide is present, a click will delete it instead of creating a new one
	private CEGuide hoveredGuide = null;
	
	
	// UI
	private C3DLine offsetLine = null;
	private C3DLine extLine = null;
	private C3DAdHocGuide guideLine = null;
	private C3DOrthoSign orthoSign = null;
	/**
	 * Parent of the four preview nodes; it exists only while exactly one point is placed, see
	 * updateLinesObjects.
	 */
	private C3DINode ui = null;

	
	
	
	
	public AdHocGuidesTool()
	{
	}
	
	
	
	private void addAdHocGuide(Line3Df aLine)
	{
		AddAdHocGuideOperation addGuideOperation = new AddAdHocGuideOperation(new CEGuide(aLine));
		// Goes through the operation merger, unlike removeAdHocGuide, which commits its operation
		// directly on the model.
		getOperationMerger().performPartialOperation(addGuideOperation);

		finalizeUndoOperations();
	}
	
	
	
	private void removeAdHocGuide(CEGuide aGuide)
	{
		RemoveAdHocGuideOperation removeGuideOperation = new RemoveAdHocGuideOperation(aGuide);
		removeGuideOperation.perform(OperationManager.OP.COMMIT, td.getModel());
	}

	
	
	protected void initSnapTargets()
	{
		snapTargets = (new SnapTargets()).snapToAll();
	}
	
	
	
	public boolean begin(UIVector v)
	{
		// A hovered guide turns the press into a delete: no point is placed, and the snapper and
		// preview are rebuilt for the changed set of guides.
		if(hoveredGuide != null)
		{
			removeAdHocGuide(hoveredGuide);
			setupSnapper();
			move(v);
			return true;
		}
		
		dragMousePos = v;
		
		placeNextPoint();

		return true;
	}
	
	
	
	public void drag(UIVector v)
	{
		// detect change in position to identify drag instead of move
		dragged = dragMousePos != null && v.distanceSWT(dragMousePos) > 10;
	
		move(v);
	}
	
	
	
	public boolean move(UIVector v)
	{
		// Hover detection runs only before the first point, so once a guide is started the same
		// gesture cannot delete one.
		if(numPointsPlaced() == 0)
			updateHoveredGuide(v);
		
		updatePoint(v);
		
		updateDrawingUI();

		fireToolOptionsChanged();

		// moved stays true while no point is placed; otherwise the current point must differ from
		// the previous one by more than 0.0001.
		moved = numPointsPlaced() == 0 || getCurrentPoint().distance(getPreviousPoint()) > 0.0001f;
		
		redrawScene(td);
		
		if(hoveredGuide != null)
			td.setToolCursor(ToolCursor.GUIDES_TOOL_DELETE);
		else
			updateCursor(ToolCursor.GUIDES_TOOL, ToolCursor.GUIDES_TOOL_HORIZ);

		return true;
	}
	
	
	
	public void end(UIVector aVec)
	{
		// Completes a press-drag-release: begin placed the first point and this release places the
		// guide. A plain click leaves dragged false, so the guide waits for the next begin.
		if(moved && dragged && numPointsPlaced() > 0) 
			placeNextPoint();
		
		move(aVec);
	}
	
	
	
	protected void resetWithoutOperationMerger() 
	{
		dragged = false;
		dragMousePos = null;
		hoveredGuide = null;
		referenceEdge = null;
		
		super.resetWithoutOperationMerger();
	}

	
	
	// verify if any of the existing Ad Hoc Guides is hovered - by the mouse
	private void updateHoveredGuide(UIVector position)
	{
		hoveredGuide = null;
		
		if(numPointsPlaced() == 0)
			hoveredGuide = getSnapper().getGuideLayer().intersectAdHocGuide(c3dctx, position, 14);
	}

	
	
	private void computeReferenceEdge()
	{
		referenceEdge = null;
		
		// Only a snapped edge counts; without one referenceEdge stays null and placeNextPoint
		// ignores the click.
		IC3DIntersectableObject snappedObject = getCurrentSnapResults().getValidSnapEdge();
		
		if(snappedObject != null)
		{
			Vector3Df v0 = null;
			Vector3Df v1 = null;
		
			if(snappedObject instanceof C3DBufferGeometry.Edge edge)
			{
				v0 = edge.getVertex(0).getPosition(null);
				v1 = edge.getVertex(1).getPosition(null);
			}
			else if(snappedObject instanceof CEGraphEdge graphEdge)
			{
				// Graph edges qualify only when the curve handles at both ends are straight; a
				// curved edge yields no reference edge.
				if(graphEdge.getCurveHandleState(true) == CEGraphEdge.CurveHandleState.STRAIGHT && graphEdge.getCurveHandleState(false) == CEGraphEdge.CurveHandleState.STRAIGHT)
				{
					v0 = new Vector3Df(graphEdge.getNode0().getPosition());
					v1 = new Vector3Df(graphEdge.getNode1().getPosition());
				}
			}

			if(v0 != null && v1 != null)
				referenceEdge = new Line3Df(v0, v1);
		}
	}

	
	
	protected void updateDrawingUI()
	{
		updateLinesObjects();
		updateLinesPositions();
	}
	
	
	
	private void updateLinesObjects()
	{
		// The preview is torn down whenever the point count is not exactly one, and built once
		// when it becomes one.
		if(numPointsPlaced() != 1 && ui != null) 
		{
			td.getUIRoot().removeRenderNode(ui);
            ui.disposeThisAndAllChildren();
            ui = null;
            
			extLine = null;
			offsetLine = null;
			guideLine = null;
			orthoSign = null;
		}
		
		if(numPointsPlaced() == 1 && ui == null) 
		{
			ui = new C3DShineThrough(0.2f);
			
			C3DLineStyle guidesLineStyle = new C3DLineStyle(1);
			guidesLineStyle.dashLine();
			
			// Color and constraint flag chosen here are set again on every update in
			// updateLinesPositions, so toggling the length constraint mid-drag still shows.
			if(constrLengthOption.hasLengthConstraint())
			{
				guideLine = new C3DAdHocGuide(true, c3dctx.constraintColor);
			}
			else
			{
				guideLine = new C3DAdHocGuide(false, C3DAdHocGuide.ADHOC_GUIDE_COLOR);
			}

			extLine = new C3DLine(C3DAdHocGuide.ADHOC_GUIDE_COLOR);
			offsetLine = new C3DLine(C3DAdHocGuide.ADHOC_GUIDE_COLOR);
			orthoSign = new C3DOrthoSign(C3DAdHocGuide.ADHOC_GUIDE_COLOR);
			
			// Only extLine and offsetLine sit under the dashed line style; guideLine and orthoSign
			// are added beside it.
			ui.add(guideLine, orthoSign, guidesLineStyle);
			guidesLineStyle.add(extLine, offsetLine);
			
			td.getUIRoot().addRenderNode(ui);
		}
	}

	
	
	private void updateLinesPositions()
	{
		if(numPointsPlaced() == 1)
		{
			GuideUiLines guideLines = computeUiLines();
			
			offsetLine.set(guideLines.offsetLine.getV0(), guideLines.offsetLine.getV1());
			
			// A zero-length extension, when the projection falls inside the edge, is hidden
			// instead of drawn.
			if(guideLines.extensionLine.getLength() > 0.001f)
			{
				extLine.enableRendering(true);
				extLine.set(guideLines.extensionLine.getV0(), guideLines.extensionLine.getV1());
			}
			else
				extLine.enableRendering(false);
			
			// Dash size follows the guide's length at 30 percent, e.g. 1.8 for a guide 6 long.
			float guideDashSize = 0.3f * guideLines.guideLine.getLength();
			
			if(constrLengthOption.hasLengthConstraint())
			{
				guideLine.set(guideLines.guideLine, c3dctx.constraintColor, guideDashSize, true);
			}
			else
			{
				guideLine.set(guideLines.guideLine, C3DAdHocGuide.ADHOC_GUIDE_COLOR, guideDashSize, false);
			}
			
			// The ortho sign is shown only when the offset line is longer than the sign's viewport
			// size converted to render scale at the offset line's start, so short offsets hide it.
			if(c3dctx.mapViewportToRenderScale(guideLines.offsetLine.getV0(), C3DOrthoSign.ORTHO_SIGN_SIZE) < guideLines.offsetLine.getLength())
			{
				Vector3Df vDir = referenceEdge.getDir();

				// vDir is flipped if needed so it points from the projected foot, the extension
				// line's end, toward the edge center, orienting the sign toward the edge.
				Vector3Df vDirOffset = referenceEdge.getCenter().sub(guideLines.extensionLine.getV1());
				if(vDir.dot(vDirOffset) < 0.0f) vDir.negateEq();
				
				Vector3Df vDirReferenceAxis = guideLines.offsetLine.getDir(); 

				orthoSign.set(guideLines.offsetLine.getV0(), vDir, vDirReferenceAxis);
				orthoSign.enableRendering(true);
			}
			else
				orthoSign.enableRendering(false);
		}
	}
	
	
	
	//  if a point is already placed, add a guide along the current line, otherwise add a point on the reference edge
	private void placeNextPoint()
	{
		if(numPointsPlaced() == 1)
		{
			GuideUiLines guideLines = computeUiLines();
			addAdHocGuide(guideLines.guideLine);
			
			return;
		}
		
		computeReferenceEdge();
		
		if(referenceEdge == null) return;
		
		// Clearing moved and dragged means the release of this same press places the guide only if
		// the pointer then drags past the threshold.
		moved = false;
		dragged = false;

		addPoint();
	
		// Snap features depend on the point count, so they are rebuilt after the point is added.
		setupSnapper();
	}
	
	
	
	private GuideUiLines computeUiLines()
	{
		GuideUiLines ret = new GuideUiLines();
		
		Vector3Df v0 = referenceEdge.getV0();
		Vector3Df v1 = referenceEdge.getV1();
		
		// fDot is compared with the edge length, so it acts as distance along the edge from v0.
		// Example: edge (0,0,0)-(4,0,0) and point (6,2,0) give fDot 6 and vProj (6,0,0); since 6 >
		// 4 the extension runs (4,0,0)-(6,0,0), the offset line (6,0,0)-(6,2,0), and the guide
		// (0,2,0)-(6,2,0), covering the edge plus its extension.
		Vector3Df vPos = getPoint(1).sub(v0);
		
		Vector3Df vDir = referenceEdge.getDir();
		float fMaxDist = referenceEdge.getLength();
		float fDot = vPos.dot(vDir);
		
		Vector3Df vDirScaled = vDir.mul(fDot);
		Vector3Df vProj = v0.add(vDirScaled);
		
		Vector3Df vExtP0 = v0;
		
		if(fDot < 0.0f) 			vExtP0 = v0;
		else if(fDot > fMaxDist)	vExtP0 = v1;
		else						vExtP0 = vProj;
		
		ret.extensionLine = new Line3Df(vExtP0, vProj);

		// offset line components
		Vector3Df vOffset = vPos.sub(vDirScaled);
		ret.offsetLine = new Line3Df(vProj, vProj.add(vOffset));

		// The length constraint resizes the offset only after offsetLine has been built; guideLine
		// below is built from the result.
		if(constrLengthOption.hasLengthConstraint())
			vOffset.toLength(constrLengthOption.getLengthConstraint());
		
		// Each guide end is the edge end unless the projection lies beyond it on that side, in
		// which case the projection is used.
		Vector3Df guidePt0 = fDot > 0.0f ? v0 : vProj;
		Vector3Df guidePt1 = fDot < fMaxDist ? v1 : vProj;

		ret.guideLine = new Line3Df(guidePt0.add(vOffset), guidePt1.add(vOffset));

		return ret;
	}
	


	protected void setupSnapper()
	{
		if(!attachedToValidView()) return;
		
		CESnapper snapper = (CESnapper)td.getSnapper();

		LinkedList snapFeatures = new LinkedList<>();

		if(numPointsPlaced() == 1)
		{
			// With one point placed, the reference edge's extension line is offered so the pointer
			// can snap along its continuation.
			CESnapper.addExtensionLine(snapFeatures, referenceEdge.getV0(), referenceEdge.getV1(), c3dctx, null);
		}
		
		createFeaturesForGuides(snapFeatures, numPointsPlaced(), numPointsPlaced() == 1 ? getFirstPoint() : null);

		snapper.setSnapFeatures(snapFeatures);
	}
	
	
	
	protected String getLengthConstraintToolOptionLabel()
	{
		return I18N.OFFSET.value();
	}
	

	
	public List<IToolOptionRow> getToolOptions()
	{
		List<IToolOptionRow> options = new ArrayList<>();
		
		options.add(getLengthConstraintToolOption());
		options.add(getForcePlanarToolOption());
		
		// Button row that runs the workbench delete-all-guides command; its enabled state follows
		// that command's own enabled state.
		IToolOptionRow deleteAllGuidesToolOption = new ToolOptionRow(I18N.DELETE_ALL_GUIDES.value(), AdHocGuidesTool.DELETE_ALL_GUIDES_TOOL_OPTION_ID, null)
		{	
			@Override
			public Type getType()
			{ 
				return Type.BUTTON;
			}

			@Override
			protected void setValueImpl(Object newValue) 
			{
				WorkbenchUtilities.executeCommand(DeleteAllGuidesCommand.COMMAND_ID, Collections.emptyMap(), null);
			}   

			@Override
			public boolean isEnabled()
			{
				return WorkbenchUtilities.getCommand(null, DeleteAllGuidesCommand.COMMAND_ID).isEnabled();
			}
		};
		options.add(deleteAllGuidesToolOption);
		
		return options;
	}
	
	
	
	@Override
	public float getConstrainableLength()
	{
		// Reports the offset line's length, the distance from the edge, to the length constraint;
		// 0 before a point is placed or before the preview exists.
		return numPointsPlaced() == 1 && offsetLine != null ? offsetLine.getLength(0) : 0;
	}

	
	
	public void refresh() 
	{
		fireToolOptionsChanged();
	}


	

	private final class RemoveAdHocGuideOperation extends ShapeOperation
	{
		/**
		 * -1 until dodo runs; dodo reads the guide's index before removing it so undo reinserts it
		 * at the same position.
		 */
		int guideIdx = -1;
		CEGuide guideToRemove = null;

		public RemoveAdHocGuideOperation(CEGuide guideToRemove) 
		{
			super(null, I18N.REMOVE_GUIDE.value());
			
			this.guideToRemove = guideToRemove;
		}
		
		
		@Override
		public void dodo()
		{
			if(guideToRemove != null)
			{
				guideIdx = AdHocGuidesTool.this.getSnapper().getGuideLayer().getAdHocGuideId(guideToRemove);
				AdHocGuidesTool.this.getSnapper().getGuideLayer().removeAdHocGuide(guideToRemove);
				assert guideIdx >= 0;
			}
		}
		
		
		@Override
		public void undo() 
		{
			if(guideToRemove != null)
			{
				CEGuide result = AdHocGuidesTool.this.getSnapper().getGuideLayer().insertAdHocGuide(guideToRemove, guideIdx);
				assert (result == null);
			}
		}
	}
	

	
	/**
	 * Result of computeUiLines: the offset from the edge to the pointer, the extension from the
	 * edge end to the projection, and the guide itself.
	 */
	private static class GuideUiLines
	{
		Line3Df offsetLine = null;
		Line3Df extensionLine = null;
		Line3Df guideLine = null;
	}
	
	

	private final class AddAdHocGuideOperation extends ShapeOperation
	{

		CEGuide guideToAdd = null;
		/**
		 * Non-null value returned by appendAdHocGuide in dodo; undo reinserts it at index 0 after
		 * removing the added guide.
		 */
		CEGuide guideToRemove = null;

		public AddAdHocGuideOperation(CEGuide guideToAdd) 
		{
			super(null, I18N.ADD_GUIDE.value());
			
			this.guideToAdd = guideToAdd;
		}
		
		
		
		
		@Override
		public void dodo()
		{
			if(guideToAdd != null)
			{
				guideToRemove = AdHocGuidesTool.this.getSnapper().getGuideLayer().appendAdHocGuide(guideToAdd);
			}
		}
		
		
		@Override
		public void undo() 
		{
			if(guideToAdd != null)
			{
				AdHocGuidesTool.this.getSnapper().getGuideLayer().removeAdHocGuide(guideToAdd);
			}
			
			if(guideToRemove != null)
			{
				CEGuide result = AdHocGuidesTool.this.getSnapper().getGuideLayer().insertAdHocGuide(guideToRemove, 0);
				assert (result == null);
			}
		}
	}
	
}
