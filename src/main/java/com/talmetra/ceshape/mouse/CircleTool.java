/*
 * Draws a circle from two points: the first placed point is the center, and the second sets the
 * radius and start direction. Points are placed on mouse release in end, while move keeps the arc,
 * filled disk, radius line and constraint vertex preview in step with the pointer. The segment
 * count is held in circleSegments, edited through a tool option row or stepped through
 * autoSegments by changeDrawingResolution, and both paths clamp it to 3..72. Placing the second
 * point hands the arc's points to finishShape and resets the tool, unless the radius is too small.
 */
package com.talmetra.ceshape.mouse;

import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.I18N;
import com.talmetra.ceshape.ShapeOperationsUtils;
import com.talmetra.ceui.tools.CESnapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DINode;
import org.corebounce.lib3d2.attrib.C3DLineStyle;
import org.corebounce.lib3d2.attrib.C3DShineThrough;
import org.corebounce.lib3d2.leaf.C3DArc;
import org.corebounce.lib3d2.leaf.C3DLine;
import org.corebounce.lib3d2.leaf.C3DPoints;
import org.corebounce.lib3d2.ui.tools.ToolCursor;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.corebounce.ui.hid.UIVector;

public final class CircleTool extends AbstractDrawingTool 
{
	public final static String CIRCLE_SEGMENTS_VALUE_TOOL_OPTION_ID = "circleSegmentsValue";

	private static final int MIN_SEGMENTS = 3;
	private static final int MAX_SEGMENTS = 72;

	
	private int circleSegments = 24;
	private C3DArc circle = null;
	private C3DPoints constraintVertex = null; 

	private C3DArc disk = null;
	private C3DPoints centerPoint = null;
	private C3DLine radiusLine = null;

	private C3DINode ui = null;
	
	/**
	 * Sorted ascending, as Arrays.binarySearch in changeDrawingResolution requires; its first and
	 * last entries equal MIN_SEGMENTS and MAX_SEGMENTS.
	 */
	private static int[] autoSegments = new int[] 
	{
		3, 
		4,
		5, 
		6, 
		8,
		9,
		10,
		12,
		15,
		18,
		20,
		24,
		30,
		36,
		40,
		45,
		60,
		72
	};
	

	protected String getDrawOperationName() 
	{
		return I18N.DRAW_CIRCLE.value();
	}

	
	
	/**
	 * Resolution changes are accepted only while the center is placed and the preview exists.
	 */
	protected boolean acceptChangeToDrawingResolution()
	{
		if (numPointsPlaced() == 1 && circle != null) 
			return true;

		return false;
	}

	
	
	

	protected void changeDrawingResolution(int dir) 
	{
		int diff = dir < 0 ? -1 : +1;

		// Example: 24 is found at index 11, so a step up gives 30. A typed 25 is absent,
		// binarySearch returns -13, the insertion point is 12, a step up lands on 30 and a step
		// down on index 11, i.e. 24.
		int index = Arrays.binarySearch(autoSegments, circleSegments);

		index = index >= 0 ? index + diff : -index - 1 + (diff < 0 ? -1 : 0);
		index = MathUtilities.clamp(0, autoSegments.length - 1, index);

		// At either end of the table the clamp keeps the same index, so nothing changes and no
		// redraw happens.
		if(autoSegments[index] == circleSegments) return;

		// The new value goes through the tool option row, which parses, clamps and refreshes the
		// preview.
		circleSegmentsToolOption.setStringValue(Integer.toString(autoSegments[index]));
		fireToolOptionsChanged();
		
		redrawScene(td);
	}
	
	
	
	public boolean begin(UIVector aVec)
	{
		// Nothing happens on press; points are placed in end.
		return true;
	}



	public void drag(UIVector aVec)
	{
		move(aVec);
	}



	public boolean move(UIVector aVec)
	{
		updatePoint(aVec);
		updateDrawingUI();
		fireToolOptionsChanged();
		
		moved = numPointsPlaced() == 0 || getCurrentPoint().distance(getPreviousPoint()) > 0.0001f;
		redrawScene(td);


		updateCursor(ToolCursor.CIRCLE_TOOL, ToolCursor.CIRCLE_TOOL_HORIZ);
		
		return true;
	}



	public void end(UIVector aVec)
	{
		// A release without movement since the last placed point is ignored, so clicking twice in
		// place cannot put the radius point on the center.
		if(!moved) return;
		
		layer = ShapeOperationsUtils.updateLayerReference(layer, (CEModel)td.getModel());

		c3dctx.enableViewFlagIfNotChecked("INITIAL_SHAPE");

		placeNextPoint();
		move(aVec);
	}



	protected void resetWithoutOperationMerger() 
	{
		changedAcceptDrawingResolution();
		super.resetWithoutOperationMerger();
	}



	protected void updateDrawingUI()
	{
		updateCircleObject();
		updateCirclePosition();
	}



	private void updateCirclePosition()
	{
		if(numPointsPlaced() == 1)
		{
			Vector3Df vCenter = getPoint(0);
			Vector3Df vRadius = getPoint(1);

			Vector3Df vDirStart = vRadius.sub(vCenter).normalize();
			Vector3Df normal = drawingPlane.getPlaneNormal().vec();
			
			// Unless planar drawing is forced, the normal is recomputed perpendicular to the
			// radius direction so a radius point off the plane still lies on the circle; e.g.
			// normal (0,0,1) and direction (0.6,0,0.8) give upVec (0,-1,0) and normal
			// (0.8,0,-0.6). A zero-length direction skips this.
			if(!drawingPlane.shouldForcePlanar() && vDirStart.length() > 0.0f)
			{
				Vector3Df upVec = vDirStart.cross(normal).normalize();
				
				if(upVec.length() > 0.0f) 
				{
					// adjust normal when planar drawing is not enforced
					normal = vDirStart.cross(upVec);
				}
			}

			float radius = vCenter.distance(vRadius);
			
			// circle and disk get the same geometry; they differ only in fill and in which of
			// their two colors is transparent.
			circle.setFullCircle(radius, vCenter, normal);
			circle.setDirStart(vDirStart);
			circle.setNumSegments(circleSegments);
			
			disk.setFullCircle(radius, vCenter, normal);
			disk.setDirStart(vDirStart);
			disk.setNumSegments(circleSegments);
			
			radiusLine.set(getFirstPoint(), getCurrentPoint());
			
			boolean hasLengthConstraint = constrLengthOption.hasLengthConstraint();
			radiusLine.setColor( hasLengthConstraint ? c3dctx.constraintColor : c3dctx.wireframeSelColor);

			constraintVertex.clearPoints();
			constraintVertex.addPoint(vRadius);
			constraintVertex.enableRendering(hasLengthConstraint);

			centerPoint.clearPoints();
			centerPoint.addPoint(getFirstPoint());
		}
	}



	private void updateCircleObject()
	{
		// The preview exists only while at least one point is placed; both transitions call
		// changedAcceptDrawingResolution because acceptChangeToDrawingResolution depends on it.
		if(numPointsPlaced() == 0 && ui != null)
		{
			td.getUIRoot().removeRenderNode(ui);
            ui.disposeThisAndAllChildren();
            ui = null;
            
			circle = null;

			disk = null;
			centerPoint = null;
			radiusLine = null;
			constraintVertex = null;
			
			changedAcceptDrawingResolution();
			
			return;
		}
		else if(numPointsPlaced() > 0 && ui == null)
		{
			ui = new C3DShineThrough(0.2f);
			
			circle = new C3DArc("circle");
			circle.setFilled(false);
			circle.setColor(new C3DColor(c3dctx.wireframeSelColor, 0.5f), new C3DColor(c3dctx.wireframeSelColor, 0.f));
			
			disk = new C3DArc("disk");
			disk.setFilled(true);
			disk.setColor(new C3DColor(c3dctx.wireframeSelColor, 0.0f), new C3DColor(c3dctx.wireframeSelColor, 0.25f));
			
			centerPoint = new C3DPoints(C3DColor.BLACK);
			radiusLine = new C3DLine(c3dctx.wireframeSelColor);
			constraintVertex = new C3DPoints(c3dctx.constraintColor, CONSTRAINT_VERTEX_SCALE);
			
			C3DLineStyle lineStyle = new C3DLineStyle(1);
			
			ui.add(disk);
			ui.add(lineStyle);
			lineStyle.add(circle, radiusLine);
			ui.add(centerPoint, constraintVertex);
			
			td.getUIRoot().addRenderNode(ui);
			
			changedAcceptDrawingResolution();
		}
		else if(ui != null && constrLengthOption.hasLengthConstraint())
		{
			// With a length constraint active, the existing preview is drawn on top on each
			// update.
			td.getUIRoot().drawRenderNodeOnTop(ui);
		}
	}



	protected void setupSnapper()
	{
		if(!attachedToValidView()) return;

		CESnapper snapper = getSnapper();

		LinkedList snapFeatures = new LinkedList<>();

		if(numPointsPlaced() == 1)
		{
			Vector3Df normal = drawingPlane.getPlaneNormal();
			
			// With the center placed, snap features start from it: global axes, projection onto
			// lines, an orthogonal to a snapped guide, and features from the faces and edges the
			// center snapped to, with faces chosen using the plane normal.
			Set validNormalSnapFaces = DrawingToolsUtils.getFacesForSnapFeatures(null, getFirstSnapResults(), normal);
			List validNormalSnapEdges = DrawingToolsUtils.getEdgesForSnapFeatures(getFirstSnapResults());

			CESnapper.addGlobalAxes(snapFeatures, getFirstPoint(), c3dctx);

			CESnapper.addProjectionOnLineFeature(snapFeatures, getFirstPoint());
			createOrthoFeatureForSnappedGuide(snapFeatures, getFirstPoint());
			DrawingToolsUtils.createFeaturesForSnapper(snapFeatures, validNormalSnapFaces, validNormalSnapEdges, getFirstPoint(), getFirstPoint(), c3dctx);
		}
		
		createFeaturesForGuides(snapFeatures, numPointsPlaced(), numPointsPlaced() == 1 ? getFirstPoint() : null);
		
		snapper.setSnapFeatures(snapFeatures);
	}



	
	private void placeNextPoint()
	{
		if(numPointsPlaced() == 1)
		{
			// reset runs only when the circle was accepted; a rejected radius leaves the center
			// placed and the tool waits for another release.
			if(placeLastPoint()) reset();
			
			return;
		}

		moved = false;
		addPoint();
		selectSnappedGeometry();
		
		setupSnapper();
		
		return;
	}



	private boolean placeLastPoint()
	{
		if(c3dctx == null) return false;
		
		// A radius below this threshold returns false, keeping the center placed.
		if(circle.getRadius() < 0.012999999f) return false;
		
		finishShape(circle.getPoints());

		return true;
	}



	protected String getLengthConstraintToolOptionLabel()
	{
		return I18N.RADIUS.value();
	}
	
	
	
	private IToolOptionRow circleSegmentsToolOption = new ToolOptionRow(I18N.SEGMENTS.value(), I18N.MOUSE_WHEEL.value(), CIRCLE_SEGMENTS_VALUE_TOOL_OPTION_ID, null)
	{
		protected void setStringValueImpl(String newValue)
		{
			try
			{
				// Parsed values are clamped, e.g. 100 becomes 72 and 1 becomes 3; text that fails
				// to parse leaves circleSegments unchanged.
				circleSegments = Integer.parseInt(newValue);
				circleSegments = MathUtilities.clamp(MIN_SEGMENTS, MAX_SEGMENTS, circleSegments);
				updateDrawingUI();
			}
			catch(NumberFormatException nfEx)
			{
				// do nothing
			}
		}

		
		public Integer getValue() 
		{
			return circleSegments;
		}

		
		public Type getType()
		{ 
			return Type.VALUE;
		}
	};

	
	
	public List<IToolOptionRow> getToolOptions()
	{
		List<IToolOptionRow> options = new ArrayList<>();
		
		options.add(getSnappingToolOption());
		options.add(getSeparatorToolOption());

		options.addAll(super.getToolOptions());

		// Inserting at index 4 needs at least four rows already, so the base options must add at
		// least two after snapping and separator, or add throws IndexOutOfBoundsException.
		options.add(4, getLengthConstraintToolOption());
		options.add(5, circleSegmentsToolOption);

		options.add(6, getForceNewShapeToolOption());
		
		return options;
	}
	
	
	
	
	@Override
	public float getConstrainableLength()
	{
		// The constrainable length is the radius, 0 before the center is placed.
		return numPointsPlaced() == 1 ? getCurrentPoint().distance(getFirstPoint()) : 0;
	}
}
