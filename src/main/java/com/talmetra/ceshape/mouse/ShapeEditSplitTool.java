/*
 * Draws polylines and circular arcs point by point on a 3D model, turning each click into edits of
 * model geometry. A click can create a new open shape or extend it. It can also split an existing
 * face when the drawn line runs between two snapped points of that face. Clicking the first point
 * again closes the polygon, possibly as a hole in the face it was drawn on, and automatic closing
 * can finish a loop through neighbouring geometry. Mouse moves refresh the snapped current point,
 * the preview and the snap features. On release, end() builds the pending polyline, places a point
 * at each crossing with existing geometry, and placePoint tries splitting, closing, adding and
 * indirect closing in that order. Each edit is a partial operation in the operation merger;
 * firstCreatedGeometry, polylineToAdd, tangentsToAdd and tpState carry the stroke between calls.
 */
package com.talmetra.ceshape.mouse;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.guides.CEGuide;
import com.talmetra.ceshape.I18N;
import com.talmetra.ceshape.ShapeOperations;
import com.talmetra.ceshape.ShapeOperationsUtils;
import com.talmetra.ceshape.SplitShapeState;
import com.talmetra.ceui.EditOperations;
import com.talmetra.ceui.tools.CESnapper;
import com.talmetra.ceui.tools.OperationMerger;
import com.talmetra.cga.CGAUtilities;
import com.talmetra.cga.UIDerivationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.corebounce.collections.IntList;
import org.corebounce.graph.GraphModel;
import org.corebounce.graph.IGMEdge;
import org.corebounce.graph.IGMNode;
import org.corebounce.graph.utilities.FastLoopExtractor;
import org.corebounce.graph.utilities.GraphEdge;
import org.corebounce.graph.utilities.GraphFactory;
import org.corebounce.graph.utilities.GraphNodeSpatial;
import org.corebounce.graph.utilities.GraphUtilities;
import org.corebounce.lib3d2.Activator;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DINode;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.ShapeOperation;
import org.corebounce.lib3d2.attrib.C3DLineStyle;
import org.corebounce.lib3d2.attrib.C3DShineThrough;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.IC3DBufferObject;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.lib3d2.leaf.C3DArc;
import org.corebounce.lib3d2.leaf.C3DLine;
import org.corebounce.lib3d2.leaf.C3DPoints;
import org.corebounce.lib3d2.snapper.ISnapConstraint;
import org.corebounce.lib3d2.snapper.SnapFeature;
import org.corebounce.lib3d2.snapper.SnapResult;
import org.corebounce.lib3d2.snapper.SnapResults;
import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.snapper.Snapper;
import org.corebounce.lib3d2.state.C3DCameraState;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.lib3d2.ui.tools.ToolCursor;
import org.corebounce.lib3d2.ui3d.UI3DComponent;
import org.corebounce.lib3d2.ui3d.UI3DDirectionHandle;
import org.corebounce.math.BasisUtilities;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The tool is stateful across clicks: numPointsPlaced, the snap result lists and the operation
 * merger come from the base class, while the fields below hold the geometry being drawn and the
 * arc tangent plane. After an undo or redo, notifyHistory rebuilds the derived state from these
 * fields.
 */
public final class ShapeEditSplitTool extends AbstractDrawingTool{

	// Allow setting and getting values in tool options.
	public static final String ARC_RESOLUTION_VALUE_TOOL_OPTION_ID = "arcResolutionValue";
	/**
	 * Option ids used by the two ToolOptionRow instances further down; the arc row carries both a
	 * resolution value id and a toggle id, the closing row only a toggle id.
	 */
	public static final String ARC_MODE_TOGGLE_TOOL_OPTION_ID = "arcModeToggle";
	public static final String AUTOMATIC_CLOSING_TOGGLE_TOOL_OPTION_ID = "automaticClosing";

	/**
	 * Label for the draw operation, read from the localized EDIT_AND_SPLIT entry.
	 */
	@Override
	protected String getDrawOperationName() {
		return I18N.EDIT_AND_SPLIT.value();
	}

	/**
	 * Chooses how the pending piece is built: Segment yields two points, Arc yields the sampled
	 * arc. It also fixes the layout of OperationInfo.data, which is two points for a segment and
	 * four vectors for an arc.
	 */
	public static enum DrawingType{
		Segment, Arc
	}

	/**
	 * Compared directly with KeyEvent.keyCode in handleKeyEvent, so the toggle fires only for that
	 * key code with no modifier bits set.
	 */
	private static final char ARC_MODE_SHORTCUT = 'a';
	/**
	 * Bounds in degrees per arc segment; setStringValueImpl clamps every entered resolution into
	 * this range, so "3" becomes 5 and "100" becomes 60.
	 */
	private static final int MIN_RESOLUTION = 5;
	private static final int MAX_RESOLUTION = 60;

	/**
	 * The open shape being drawn. CreateFirstGeometryOperation sets it in dodo and clears it in
	 * undo, so it follows the undo history; it stays null until a second point creates geometry,
	 * and getCurrentVertex and getCurrentEdge return null while it is null.
	 */
	private CEGeometry firstCreatedGeometry;
	/**
	 * Holds the components of firstCreatedGeometry only while setupSnapper builds features; it is
	 * null again when setupSnapper returns.
	 */
	private C3DBufferGeometry.Components tmpComponents;
	private DrawingType drawingType = DrawingType.Segment;
	/**
	 * Degrees of arc covered by one segment; computeArc and getPointsForArc divide by it, so a 90
	 * degree arc at 15 becomes 6 segments.
	 */
	private int currentArcResolution = 15;
	/**
	 * Arc start direction and arc plane normal for the next piece; computeTangentPlane recomputes
	 * it after each placed point and each history change.
	 */
	private final TangentPlaneState tpState = new TangentPlaneState();
	private static final Vector3Df DEFAULT_TANGENT = Vector3Df._Z;
	/**
	 * Points of the pending piece. After computePolylineToAdd the first entry is the previous
	 * point and the last is the current point; with no points placed it holds only the current
	 * point. The intersection splitting rewrites it, and end() clears it after placePoint.
	 */
	private final List<Vector3Df> polylineToAdd = new ArrayList<Vector3Df>();
	/**
	 * Start and end tangent of the pending piece. Only arc-mode computePolylineToAdd and
	 * intersection splitting change them, and createOperationInfo stores them in arc OperationInfo
	 * records.
	 */
	private final Vector3Df[] tangentsToAdd = new Vector3Df[] {DEFAULT_TANGENT, DEFAULT_TANGENT};

	/**
	 * When zero or more, isValidObjectForSnap rejects vertices and edges of firstCreatedGeometry
	 * at or after this vertex index; -1 turns the filter off.
	 */
	private int snappingFilterIndex = -1;

	// Construction Lines & stuff
	private C3DLine drawLine = null;
	/**
	 * These scene nodes are created together in updateDrawingUI when the first point exists and
	 * are all set back to null when the preview is hidden, so null here means no preview is
	 * attached.
	 */
	private C3DPoints constraintVertex = null;
	private C3DShineThrough drawLineUi = null;
	private C3DArc drawArc = null;
	private C3DLine drawArcTangent = null;
	private C3DLine drawOutline = null;
	private C3DPoints drawOutlineVertices = null;
	/**
	 * Root of the solid and dashed construction line styles; its null state is the switch
	 * updateDrawingUI uses to decide whether to build or tear down the preview.
	 */
	private C3DINode ui = null;
	/**
	 * Holds the single direction handle used to edit the arc start tangent; the constructor makes
	 * the handle unidirectional and hidden.
	 */
	private UI3DComponent tangentUI = null;
	private UI3DDirectionHandle tangentHandle = null;

	/**
	 * Set by the automatic closing option; canAutomaticClosingApply also requires forceNewShape to
	 * be off before tryCloseLoopIndirectly is attempted.
	 */
	private boolean automaticClosing = false;
	/**
	 * Set when a click inserted vertices into existing edges. A double click with at most one
	 * point then finalizes those edits instead of cancelling them; resetWithoutOperationMerger
	 * clears it.
	 */
	private boolean addedPointsOnEdges = false;

	/**
	 * The handle stays hidden until updateTangentHandle shows it, which happens only in arc mode
	 * with at least one point placed.
	 */
	public ShapeEditSplitTool(){
		this.tangentUI = new UI3DComponent();
		this.tangentHandle = new UI3DDirectionHandle();
		this.tangentHandle.setBidirectional(false);
		this.tangentUI.addHandle(tangentHandle);
		this.tangentUI.setHandlesVisible(false);
	}

	/**
	 * Lets the mouse wheel change resolution only while an arc is being drawn from a placed point;
	 * segments have no resolution.
	 */
	@Override
	protected boolean acceptChangeToDrawingResolution(){
		if(numPointsPlaced() > 0 && drawingArc()){
			return true;
		}
		return false;
	}

	/**
	 * Steps the resolution in the given direction until the segment count of the current arc
	 * actually changes, then applies that value through the option row so the preview, the value
	 * and the option listeners stay in sync. If no value in range changes the count, nothing
	 * happens.
	 */
	@Override
	protected void changeDrawingResolution(int direction){
		if(drawArc == null){
			return;
		}
		// Check that we are actually incrementing number of curved segments when increasing numDegrees.
		final int curSegments = drawArc.getNumSegments();
		// this assumes that drawArc is up-to-date and has been computed earlier.
		final float degrees = (float)(drawArc.getSpanAngle() * 180.0 / Math.PI);
		// Example: a 90 degree arc at resolution 15 has 6 segments; direction +1 tries 16, and
		// floor(90/16)=5 differs, so 16 is applied. From 15 with direction -1, 14 gives
		// floor(90/14)=6 and is skipped, and 13 gives 6 too, so it keeps stepping down to 12,
		// where floor(90/12)=7.
		for(int nextResolution = currentArcResolution + direction; nextResolution <= MAX_RESOLUTION && nextResolution >= MIN_RESOLUTION; nextResolution = nextResolution + direction){
			// Same count formula as computeArc, so the comparison matches what the preview will
			// draw.
			final int nextSegments = Math.max(1, (int)Math.floor(degrees / nextResolution));
			if(nextSegments != curSegments){
				arcModeToolOption.setStringValue(Integer.toString(nextResolution));
				redrawScene(td);
				fireToolOptionsChanged();
				return;
			}
		}
	}

	/**
	 * Adds a length rule on top of the base snap check: once a point exists and a length
	 * constraint is set, a candidate must lie at that distance from the previous point.
	 */
	@Override
	protected boolean isValidSnapInternal(IC3DIntersectableObject item, Vector3Df position){
		if(!super.isValidSnapInternal(item, position)){
			return false;
		}
		if(constrLengthOption.hasLengthConstraint() && numPointsPlaced() >= 1 && position != null){
			// Face snaps are exempt unless checkConstraintForInvalidSnap is set, so a face can
			// still be hit while the length is enforced elsewhere.
			if(checkConstraintForInvalidSnap || CESnapper.isFace(item) == null){
				final float l = constrLengthOption.getLengthConstraint();
				// Compares squared distances to avoid a square root: with l=2 the squared distance
				// must lie within 0.001 of 4, so a point 2.0002 away passes (4.0008) and one 2.001
				// away fails (about 4.004).
				if(!(Math.abs(position.sub(getPreviousPoint()).lengthSquared() - l * l) < 0.001f)){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * An arc counts as valid only after updateDrawingUI has computed it; it is null while no point
	 * is placed.
	 */
	private boolean isDrawingValidArc(){
		return drawArc != null && drawArc.isValid();
	}

	/**
	 * Filters snap candidates so the cursor does not stick to the end of the stroke it is drawing.
	 * It rejects the last edges, the current vertex, vertices on top of the current edge ends, the
	 * face of the current edge and, when the index filter is on, later parts of the drawn
	 * geometry.
	 */
	@Override
	protected boolean isValidObjectForSnap(IC3DIntersectableObject objectToSnapTo){
		if(!super.isValidObjectForSnap(objectToSnapTo)){
			return false;
		}
		// An arc with more than two segments may curve back onto its own neighbours, so the
		// neighbour exclusions below are relaxed while one is drawn.
		final boolean drawingValidArc = drawingArc() && isDrawingValidArc() && drawArc.getNumSegments() > 2;

		// Ignore current edge or its neighbor edges for snap,
		// but not if we have added an arc that may be special.
		if(!drawingValidArc
			&& getCurrentEdge() != null
			&& objectToSnapTo instanceof C3DBufferGeometry.Edge
			&& ((C3DBufferGeometry.Edge)objectToSnapTo).getContainer() == this.getCurrentEdge().getContainer()
			&& (
				((C3DBufferGeometry.Edge)objectToSnapTo).getIndex() == this.getCurrentEdge().getIndex()
				||
				((C3DBufferGeometry.Edge)objectToSnapTo).getIndex() == this.getCurrentEdge().getIndex() - 1
				)
			){
			// Reached for the current edge or the edge one index before it in the same container,
			// unless a valid multi-segment arc is being drawn.
			return false;
		}
		// Ignore current vertex or its neighbor vertex for snap,
		// but not if we have added an arc that may be special.
		if(getCurrentVertex() != null
			&& objectToSnapTo instanceof C3DBufferGeometry.Vertex
			&& ((C3DBufferGeometry.Vertex)objectToSnapTo).getContainer()
			== this.getCurrentVertex().getContainer()
			&& (
				((C3DBufferGeometry.Vertex)objectToSnapTo).getIndex()
				== this.getCurrentVertex().getIndex()
				||
				(!drawingValidArc && ((C3DBufferGeometry.Vertex)objectToSnapTo).getIndex()
					== this.getCurrentVertex().getIndex() - 1)
				)
			){
			// The current vertex is always rejected; the vertex just before it is rejected only
			// when no valid arc is being drawn, so an arc may still end on it.
			return false;
		}

		// Ignore vertices that are overlapping nearby vertex for snap,
		if(objectToSnapTo instanceof C3DBufferGeometry.Vertex
			&& getCurrentEdge() != null
			&& getCurrentEdge().getContainer() instanceof CEGeometry){
			final CEGeometry geom = (CEGeometry)getCurrentEdge().getContainer();
			// Looks at the edge before the current one; for edge index 0 the clamp makes it the
			// current edge itself.
			final int ceIndex = Math.max(0, getCurrentEdge().getIndex() - 1);
			final C3DBufferGeometry.Edge ce = geom.getEdge(getCurrentEdge().getFaceIndex(), ceIndex);
			final float d = 0.001f;
			final Vector3Df newPos = ((C3DBufferGeometry.Vertex)objectToSnapTo).getPosition(null);
			final Vector3Df v0 = ce.getVertex(0).getPosition(null);
			final Vector3Df v1 = ce.getVertex(1).getPosition(null);
			// Candidates within 0.001 of that edge's ends are rejected. While a valid arc is drawn
			// only the second end is tested, because of the else-if order.
			if(!drawingValidArc && newPos.distance(v0) < d){
				return false;
			}else if(newPos.distance(v1) < d){
				return false;
			}
		}
		// Don't allow snapping to face of curr edge.
		final C3DBufferGeometry.Face objectFace = CESnapper.isFace(objectToSnapTo);
		// Faces are compared by identity, so only the very face that owns the current edge is
		// excluded.
		if(objectFace != null
			&& getCurrentEdge() != null
			&& objectFace == getCurrentEdge().getFace()){
			return false;
		}
		// Index filter for the drawn geometry: a vertex at or after snappingFilterIndex, or an
		// edge whose first vertex is, is rejected.
		if(this.snappingFilterIndex >= 0
			&& this.firstCreatedGeometry != null
			&& objectToSnapTo instanceof C3DBufferGeometry.Component
			&& ((C3DBufferGeometry.Component)objectToSnapTo).getContainer() == this.firstCreatedGeometry){

			if(objectToSnapTo instanceof C3DBufferGeometry.Vertex){
				final C3DBufferGeometry.Vertex vertex = (C3DBufferGeometry.Vertex)objectToSnapTo;
				if(vertex.getIndex() >= this.snappingFilterIndex){
					// Disallow vertices after initial snapped vertex or vertices directly previous!
					return false;
				}
			}
			if(objectToSnapTo instanceof C3DBufferGeometry.Edge){
				final C3DBufferGeometry.Edge edge = (C3DBufferGeometry.Edge)objectToSnapTo;
				if(edge.getVertexIndex(0) >= this.snappingFilterIndex){
					// Disallow edge after initial snapped vertex
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void activate(){
		// The handle UI is attached only after the base activation, under the same UI root the
		// preview uses.
		super.activate();
		tangentUI.activate(td.getUIRoot());
	}

	@Override
	public void deactivate(){
		// The snap is released and the merger reverts its pending operations before the handle UI
		// is detached, so switching tools discards an unfinished stroke instead of committing it.
		td.getSnapper().unsnap(td);
		getOperationMerger().revertOperations((IOperationHistoryListener)td);
		tangentUI.deactivate();
		super.deactivate();
	}

	@Override
	public boolean begin(UIVector p){
		// Starts a handle drag only when hover already selected the handle; otherwise points are
		// placed on release in end(). Both paths return true.
		if(this.tangentHandle.isSelected()){
			setupSnapper();
			this.tangentHandle.begin(c3dctx, td, p);
		}else{
			return true; // to enable selecting other tool
		}
		return true;
	}

	private void placeIntermediatePoints(){
		// Intersection handling needs a previous point, so nothing happens before the first click.
		if(numPointsPlaced() <= 0){
			return;
		}

		int iters = 0;
		final List<Vector3Df> positions = new ArrayList<>();
		// Each pass places at most one crossing and records it in positions so it is not handled
		// twice; the cap of 10 bounds the work when a long arc crosses many edges.
		while(iters++ < 10 && handleCurrentlineShapeIntersections(positions)){
			// Loop until no more self-intersection on current line
		}
	}

	/**
	 * Runs on the second click of a double click. With at most one point the stroke is either
	 * kept, when edge vertices were inserted, or cancelled. Otherwise the point placed by the
	 * first click is undone and the polygon is closed if the drawn geometry still has at least
	 * three vertices; if not, the stroke stays open.
	 */
	private void beginDoubleClick(){
		if(numPointsPlaced() <= 1){
			if(addedPointsOnEdges){
				finalizeUndoOperations();
			}else{
				cancel();
			}
		}else{
			// Result of first click of double-click is already placed, do undo and remove it!
			try{
				// Undo runs through the workbench history with the model as context, which also
				// drives notifyHistory and so refreshes the tangent plane, preview and snapper
				// before the close.
				WorkbenchUtilities.getOperationHistory()
					.undo(td.getModel(), null, null);
			}catch(final ExecutionException e){
				e.printStackTrace();
			}
			final boolean closePolygon = numPointsPlaced() >= 2
				&& firstCreatedGeometry != null
				&& firstCreatedGeometry.getVertexCount() >= 3;
			if(closePolygon){
				deleteOverlapAndClose();
				finalizeUndoOperations();
			}
		}
	}

	@Override
	public void drag(UIVector screenPos){
		// Dragging without the handle behaves like moving, so a press-drag-release still places a
		// point on release.
		if(this.tangentHandle.isSelected()){
			dragTangentHandle(screenPos);
		}else{
			move(screenPos);
		}
	}

	/**
	 * Sets the tangent handle direction by snapping. When the snapped position lies in the handle
	 * plane and more than 10 pixels from the handle, the direction points at it. Otherwise the
	 * handle's own drag logic moves it and the snap features are rebuilt.
	 */
	private void dragTangentHandle(final UIVector screenPos){
		final Snapper snapper = td.getSnapper();
		final Vector3Df position = snapper.snap(c3dctx, td, screenPos, null, this.snapTargets)
			.getSnapPosition();
		boolean valid = false;
		if(position != null){
			final Vector3Df hPos = this.tangentHandle.getPosition();
			final Vector3Df planeNormal = this.tangentHandle.getPlaneNormal();
			// Converts 10 viewport pixels into model units at the handle position, so the dead
			// zone keeps the same screen size at any zoom.
			final float pixelLength = c3dctx.mapViewportToRenderScale(hPos, 10.0f);
			final Vector3Df matchDir = position.sub(hPos);
			final float planeDist = matchDir.dot(planeNormal);
			if(Math.abs(planeDist) < .01f && matchDir.length() > pixelLength){
				// Removes the out-of-plane part before normalizing. Example: handle at origin,
				// normal Y, snap at (3, 0.005, 4): planeDist 0.005 passes, matchDir becomes
				// (3,0,4) and then (0.6,0,0.8).
				matchDir.subEq(planeNormal.mul(planeDist));
				matchDir.normalize();
				this.tangentHandle.setDirection(matchDir);
				valid = true;
			}else{
				snapper.unsnap(td);
				setupSnapper();
			}
		}
		if(!valid){
			this.tangentHandle.drag(c3dctx, td, screenPos);
			// In case we earlier weren't snapped to some point, just recreate snapfeatures.
			setupSnapper();
		}
	}

	@Override
	public boolean move(UIVector screenPos){
		// Hovering the tangent handle takes priority and skips the point update entirely.
		if(moveTangentHandle(screenPos)){
			return true;
		}
		updatePoint(screenPos);
		updateDrawingUI();
		fireToolOptionsChanged();

		moved = true;
		if(numPointsPlaced() != 0){
			// ensure we've moved at least a small distance relative to the previous point
			moved = getCurrentPoint().distance(getPreviousPoint()) > 0.0001f;
		}
		redrawScene(td);
		updateCursor(ToolCursor.POLY_TOOL, ToolCursor.POLY_TOOL_HORIZ);
		return true;
	}

	/**
	 * Returns true while the cursor is over the visible handle, selecting it and switching the
	 * cursor. Leaving it deselects the handle and rebuilds the snap features so the point snapping
	 * returns.
	 */
	private boolean moveTangentHandle(final UIVector screenPos){
		if(this.tangentHandle.isVisible()){
			if(this.tangentUI.pickHandle(c3dctx, td, screenPos) == this.tangentHandle){
				this.tangentHandle.setSelected(c3dctx, td, true);
				updateDrawingUI(); // hides normal draw UI
				hideDrawingUI();
				td.setToolCursor(ToolCursor.HANDLE);
				return true;
			}else if(this.tangentHandle.isSelected()){
				this.tangentHandle.setSelected(c3dctx, td, false);
				// In case we earlier were dragging some point, just recreate snapfeatures.
				setupSnapper();
			}
		}
		return false;
	}

	@Override
	public void end(UIVector screenPos){
		// Releasing the handle records the tangent change as a MoveTangentOperation and merges it
		// immediately, so it is undoable on its own and no point is placed.
		if(this.tangentHandle.isSelected()){
			this.tangentHandle.end(c3dctx, td, screenPos);

			final MoveTangentOperation op = new MoveTangentOperation(((CEModel)td.getModel()).getOrigin(),
				tpState.currentTangent,
				this.tangentHandle.getDirection());

			getOperationMerger().performPartialOperation(op);
			getOperationMerger().mergePartialOperations();

			// In case we earlier weren't snapped to some point, just recreate snapfeatures.
			setupSnapper();
			move(screenPos);
			return;
		}
		// Ignores releases that did not move the point, but a double click still has to reach
		// beginDoubleClick.
		if(!moved && !td.getOptions().isDoubleClick()){
			return;
		}
		// The layer reference is refreshed from the model before any operation that creates
		// geometry on it.
		this.layer = ShapeOperationsUtils.updateLayerReference(this.layer, (CEModel)td.getModel());
		c3dctx.enableViewFlagIfNotChecked("INITIAL_SHAPE");

		// The pending polyline must exist before the crossing pass, because that pass splits it at
		// intersections and places points at them.
		computePolylineToAdd();
		placeIntermediatePoints();

		if(td.getOptions().isDoubleClick()){
			beginDoubleClick();
		}else{
			// polylineToAdd is cleared after placing, and move() then redraws the preview from the
			// new previous point at the same screen position.
			placePoint();
			polylineToAdd.clear();

			move(screenPos);
		}

	}

	/**
	 * Runs the decision chain for one click. The first point starts a stroke. Later points try to
	 * split a shape, then either add the second point or try closing before adding a further
	 * point, then optionally close through neighbours. Any success finalizes the undo operations
	 * and ends the stroke; otherwise the partial operations are merged and the tool waits for the
	 * next point.
	 */
	private void placePoint(){

		moved = false;
		boolean shapeWasCreatedOrUpdated = false;

		if(numPointsPlaced() == 0){

			// A new stroke starts with an empty merger, so leftovers of an earlier stroke cannot
			// be merged into it.
			this.getOperationMerger().clearOperations();

			insertPointOnSnappedEdges();
			placeFirstPoint();
		}else{
			// Snap results are read before insertPointOnSnappedEdges, which may call resnapHack
			// and set new results on the current snap results.
			final SnapResults snaps = getCurrentSnapResults();

			insertPointOnSnappedEdges();


			// Try to split an existing shape with the drawn line.
			if(!forceNewShape){
				// Splitting is skipped entirely when forceNewShape is on, so the line always
				// becomes its own shape.
				shapeWasCreatedOrUpdated = trySplittingShape(snaps);
			}

			// One point placed means this click is the second point, which creates the geometry;
			// closing needs more points, so it is not tried here.
			if(numPointsPlaced() == 1){

				// placing second point
				if(!shapeWasCreatedOrUpdated){
					placeSecondPoint();
				}

			}else{

				if(!shapeWasCreatedOrUpdated){
					shapeWasCreatedOrUpdated = tryClosingShape(snaps);
				}

				if(!shapeWasCreatedOrUpdated){
					placeNextPoint();
				}
			}

			if(!shapeWasCreatedOrUpdated
				&& canAutomaticClosingApply()){
				// Indirect loop closing is the last resort and only runs with automatic closing on
				// and forceNewShape off.
				shapeWasCreatedOrUpdated = tryCloseLoopIndirectly(snaps);
			}

			if(shapeWasCreatedOrUpdated){
				// A split, close or loop completes the stroke, so the remaining bookkeeping below
				// is skipped.
				finalizeUndoOperations();
				return;
			}
		}

		selectSnappedGeometry();
		// The partial operations of this click are merged, so undo removes the whole click at
		// once.
		getOperationMerger().mergePartialOperations();
		updateDrawingUI();
		setupSnapper();

		// The length constraint survives only while exactly one point is placed; after any other
		// placement it is reset to NaN, which hasLengthConstraint reports as unset.
		if(numPointsPlaced() != 1){
			constrLengthOption.setLengthConstraint(Float.NaN);
		}
	}

	/**
	 * Fills outArc with the arc from endPoint to firstPoint around center, and outLine with the
	 * tangent line at the arc end. In updateDrawingUI, endPoint receives the previous point and
	 * firstPoint the current point. The arc normal is flipped so the arc leaves its start along
	 * initialDirection.
	 */
	private static void computeArc(
		C3DContext c3dctx,
		Vector3Df center,
		Vector3Df endPoint,
		Vector3Df firstPoint,
		Vector3Df initialDirection,
		Vector3Df planeNormal,
		int currentArcResolution,
		C3DArc outArc,
		C3DLine outLine){
		final Vector3Df startToCenter = endPoint.sub(center).normalize();
		final Vector3Df endToCenter = firstPoint.sub(center).normalize();
		final float radius = endPoint.distance(center);

		final Vector3Df c = startToCenter.cross(initialDirection);
		// The sign test keeps the arc turning the way the start tangent points: if the normal from
		// the radius and the tangent opposes planeNormal, the negated plane normal is used.
		Vector3Df arcNormal = c.dot(planeNormal) >= 0 ? new Vector3Df(planeNormal) : planeNormal.negate(null);
		final double angle = startToCenter.angleRefplane(endToCenter, arcNormal);
		// Example: a 90 degree sweep at resolution 15 gives floor(6.0) = 6 segments; a sweep
		// smaller than one resolution step still gets 1.
		final int numSegments = Math.max(1, (int)Math.floor(angle * 180.0 / Math.PI / currentArcResolution));

		outArc.setNumSegments(numSegments);
		outArc.setArc(radius, center, startToCenter, endToCenter, arcNormal);

		// support arc continuation:
		final Vector3Df endTangent = outArc.getEndTangent();
		final Vector3Df end = outArc.getEndPoint();
		// The tangent line extends 100 viewport pixels to each side of the arc end, so it keeps
		// its screen size at any zoom.
		final float s = c3dctx.mapViewportToRenderScale(end, 100.0f);

		outLine.set(end.add(endTangent.mul(s)), end.sub(endTangent.mul(s)));
	}

	/**
	 * Returns the points of the pending arc, optionally without its first or last point. A valid
	 * arc yields its own sampled points. Otherwise the straight preview line is sampled into N
	 * equal steps with N = floor(180 / resolution), so at 15 the result has 13 points with both
	 * ends kept.
	 */
	private List<Vector3Df> getPointsForArc(boolean addFirstPoint, boolean addLastPoint){
		List<Vector3Df> pointsToAdd = null;
		if(isDrawingValidArc()){
			final List<Vector3Df> arcPoints = this.drawArc.getPoints();
			final int lastIndex = arcPoints.size() - 1;
			// Capacity: an arc of k segments has k+1 points and lastIndex = k, so the interior
			// count is k-1 and each kept end adds one; with 6 segments and both ends that is 7.
			pointsToAdd = new ArrayList<Vector3Df>(lastIndex - 1
				+ (addFirstPoint ? 1 : 0)
				+ (addLastPoint ? 1 : 0));
			final int firstIndex = addFirstPoint ? 0 : 1;
			final int lastIndex2 = lastIndex - (addLastPoint ? 0 : 1);
			for(int i = firstIndex; i <= lastIndex2; ++i){
				pointsToAdd.add(new Vector3Df(arcPoints.get(i)));
			}
		}else{
			final int N = Math.max(1, (int)Math.floor(180.0 / this.currentArcResolution));
			pointsToAdd = new ArrayList<Vector3Df>(N - 1
				+ (addFirstPoint ? 1 : 0)
				+ (addLastPoint ? 1 : 0));
			final int firstIndex = addFirstPoint ? 0 : 1;
			final int lastIndex2 = N - (addLastPoint ? 0 : 1);
			for(int i = firstIndex; i <= lastIndex2; ++i){
				final float t = (float)i / (float)N;
				pointsToAdd
					.add(LinearInterpolation.interpolate(this.drawLine.getVec(0),
						this.drawLine.getVec(1),
						t,
						null));
			}
		}
		return pointsToAdd;
	}

	/**
	 * The first click contributes only the current point; an arc contributes its sampled points
	 * and tangents, a segment the previous and current point.
	 */
	private void computePolylineToAdd(){
		polylineToAdd.clear();
		if(this.numPointsPlaced() == 0){
			polylineToAdd.add(getCurrentPoint().vec());
		}else if(drawingArc()){
			polylineToAdd.addAll(getPointsForArc(true, true));
			if(isDrawingValidArc()){
				tangentsToAdd[0] = drawArc.getStartTangent();
				tangentsToAdd[1] = drawArc.getEndTangent();
			}else{
				// Without a valid arc both tangents fall back to the chord direction, so arc
				// OperationInfo records still get usable tangents.
				final Vector3Df lastTangent = getCurrentPoint().sub(getPreviousPoint()).normalize();
				tangentsToAdd[0] = lastTangent;
				tangentsToAdd[1] = lastTangent;
			}
		}else{
			polylineToAdd.add(getPreviousPoint().vec());
			polylineToAdd.add(getCurrentPoint().vec());
		}

	}

	@Override
	protected void setupSnapper(){
		if(!attachedToValidView()){
			return;
		}

		final CESnapper snapper = getSnapper();
		final Collection<SnapFeature> features = new LinkedList<>();
		Vector3Df lastPos = null;
		// The last vertex of the drawn geometry takes precedence over the previous point, since
		// resnapHack and point placement keep it exact.
		if(this.getCurrentVertex() != null){
			lastPos = this.getCurrentVertex().getPosition(null);
		}else if(this.numPointsPlaced() > 0){
			lastPos = this.getPreviousPoint();
		}

		// Create features for guides
		createFeaturesForGuides(features, this.numPointsPlaced(), numPointsPlaced() > 0 ? lastPos : null);

		if(this.numPointsPlaced() > 0){

			if(this.firstCreatedGeometry != null){
				tmpComponents = this.firstCreatedGeometry.getComponents();
			}

			final Vector3Df planeNormal = this.drawingPlane.getPlaneNormal();
			final SnapResults firstSnapResults = getFirstSnapResults();
			final Set<C3DBufferGeometry.Face> faces = DrawingToolsUtils.getFacesForSnapFeatures(this.firstCreatedGeometry,
				firstSnapResults,
				planeNormal);
			final List<C3DBufferGeometry.Edge> edges = DrawingToolsUtils.getEdgesForSnapFeatures(firstSnapResults);
			CESnapper.addGlobalAxes(features, lastPos, c3dctx);

			CESnapper.addProjectionOnLineFeature(features, lastPos);

			// Create features with respect to the snapped guide reference point.
			createOrthoFeatureForSnappedGuide(features, lastPos);

			// Don't include the face of the geometry being drawn.
			C3DBufferGeometry.Face resumableFace = null;
			// Face 0 of the shape being drawn is removed so the cursor does not snap to the
			// polygon under construction.
			if(this.firstCreatedGeometry != null){
				resumableFace = firstCreatedGeometry.getFace(0);
				faces.remove(resumableFace);
			}

			DrawingToolsUtils.createFeaturesForSnapper(features,
				faces,
				edges,
				getFirstSnappedPosition(),
				lastPos,
				c3dctx);

			final Vector3Df normal = getNormalForSnapperHack(resumableFace, planeNormal);

			// The first and last piece each add a 90 degree feature at the stroke's start and end,
			// and every piece adds extension and parallel features.
			createFeaturesOfCurrentFaceForSnapperFirstOperation(features,
				normal,
				c3dctx);
			createFeaturesOfCurrentFaceForSnapperLastOperation(features,
				normal,
				c3dctx);
			createFeaturesOfCurrentFaceForSnapperAllOperations(features,
				lastPos,
				c3dctx);

			// The three tangent feature builders return early unless arc mode is on.
			createFeaturesForCurrentTangent(features, normal, c3dctx);
			createFeaturesForTangentWithGuides(features, normal, c3dctx);
			createFeaturesForTangentWithFace(features, c3dctx);

			// While the tangent handle is dragged, local axes along the initial tangent and along
			// normal × tangent let the handle snap to the tangent plane's main directions.
			if(this.tangentHandle.isSelected()){
				final Vector3Df n = this.tpState.normal;
				final Vector3Df t = this.tpState.initialTangent;
				CESnapper.addLocalAxes(features,
					this.tangentHandle.getPosition(),
					t.vec(),
					c3dctx);
				CESnapper.addLocalAxes(features,
					this.tangentHandle.getPosition(),
					n.cross(t),
					c3dctx);
			}
			tmpComponents = null;
		}
		snapper.setSnapFeatures(features);
	}

	/**
	 * Picks the normal for 90 degree features. The default is Y. A face with two or more vertices
	 * supplies its own normal, except that exactly two vertices use the drawing plane normal. A
	 * result shorter than 0.01 falls back to Y.
	 */
	private static Vector3Df getNormalForSnapperHack(C3DBufferGeometry.Face resumableFace, Vector3Df fromDrawPlane){

		Vector3Df normal = new Vector3Df(0, 1, 0);

		if(resumableFace != null){
			final List<Vector3Df> vertices = resumableFace.getVerticesList();
			if(vertices.size() >= 2){
				normal = resumableFace.getNormal();
				if(vertices.size() <= 2){
					normal = fromDrawPlane;
				}
				if(normal.length() < 0.01){
					normal = new Vector3Df(0, 1, 0);
				}
			}
		}
		return normal;
	}

	/**
	 * Adds a 90 degree feature at the start of the stroke, against the first segment or, for an
	 * arc, against its start tangent stretched to 200 viewport pixels.
	 */
	private void createFeaturesOfCurrentFaceForSnapperFirstOperation(Collection<SnapFeature> features, final Vector3Df normal, C3DContext c3dctx){
		final OperationInfo op = (OperationInfo)this.getOperationMerger().getFirstOperationInfo();
		if(op == null){
			return;
		}else if(op.type == DrawingType.Segment){
			final Vector3Df a = op.data.get(0);
			final Vector3Df b = op.data.get(1);
			CESnapper.addNinetyDegree(features,
				a,
				a,
				b,
				normal,
				c3dctx,
				SnapTargets.SnappingType.SHAPES);
		}else if(op.type == DrawingType.Arc){
			final Vector3Df a = op.data.get(0);
			final Vector3Df b = a.add(op.data.get(1).mul(c3dctx.mapViewportToRenderScale(a, 200.0f)));
			CESnapper.addNinetyDegree(features,
				a,
				a,
				b,
				normal,
				c3dctx,
				SnapTargets.SnappingType.SHAPES);
		}
	}

	/**
	 * Adds a 90 degree feature at the end of the last piece: for a segment at point b against a,
	 * for an arc at data index 2, its end point, against its end tangent stretched to 200 pixels.
	 */
	private void createFeaturesOfCurrentFaceForSnapperLastOperation(Collection<SnapFeature> features, final Vector3Df normal, C3DContext c3dctx){
		final OperationInfo op = (OperationInfo)this.getOperationMerger().getLastOperationInfo();
		if(op == null){
			return;
		}else if(op.type == DrawingType.Segment){
			final Vector3Df a = op.data.get(0);
			final Vector3Df b = op.data.get(1);
			CESnapper.addNinetyDegree(features,
				b,
				b,
				a,
				normal,
				c3dctx,
				SnapTargets.SnappingType.SHAPES);
		}else if(op.type == DrawingType.Arc){
			final Vector3Df center = op.data.get(2);
			final Vector3Df center2 = center.add(op.data.get(3).mul(c3dctx.mapViewportToRenderScale(center, 200.0f)));
			CESnapper.addNinetyDegree(features,
				center,
				center,
				center2,
				normal,
				c3dctx,
				SnapTargets.SnappingType.SHAPES);
		}
	}

	/**
	 * For every recorded piece adds an extension line and a parallel through currentPoint. Arcs
	 * use both tangents as directions, each turned into a segment 100 pixels to each side.
	 */
	private void createFeaturesOfCurrentFaceForSnapperAllOperations(Collection<SnapFeature> features, Vector3Df currentPoint, C3DContext c3dctx){
		for(final OperationMerger.IOperationInfo c : this.getOperationMerger().getAllOperationInfos()){
			final OperationInfo op = (OperationInfo)c;
			if(op.type == DrawingType.Segment){
				final Vector3Df a = op.data.get(0);
				final Vector3Df b = op.data.get(1);
				CESnapper.addExtensionLine(features,
					a,
					b,
					c3dctx,
					SnapTargets.SnappingType.SHAPES);
				CESnapper.addParallel(features,
					currentPoint,
					a,
					b,
					c3dctx,
					SnapTargets.SnappingType.SHAPES);
			}else if(op.type == DrawingType.Arc){
				// start tangent
				final Vector3Df p0 = op.data.get(0);
				final Vector3Df t0 = op.data.get(1);
				CESnapper.addExtensionLineDirection(features, p0, t0, c3dctx, SnapTargets.SnappingType.SHAPES);

				float s = c3dctx.mapViewportToRenderScale(p0, 100.0f);
				CESnapper.addParallel(features, currentPoint,
					p0.sub(t0.mul(s)),
					p0.add(t0.mul(s)),
					c3dctx, SnapTargets.SnappingType.SHAPES);

				// end tangent
				final Vector3Df p1 = op.data.get(2);
				final Vector3Df t1 = op.data.get(3);
				CESnapper.addExtensionLineDirection(features, p1, t1, c3dctx, SnapTargets.SnappingType.SHAPES);
				s = c3dctx.mapViewportToRenderScale(p1, 100.0f);
				CESnapper.addParallel(features, currentPoint,
					p1.sub(t1.mul(s)),
					p1.add(t1.mul(s)),
					c3dctx, SnapTargets.SnappingType.SHAPES);
			}
		}
	}

	/**
	 * Position and direction where the last piece ends; filled only by getLastTangentDirAndPos.
	 */
	private class LastTangentInfo{

		Vector3Df lastTangentDir = null;
		Vector3Df lastTangentPos = null;
	}

	/**
	 * Falls back to the previous point and the handle direction when the merger holds no piece, as
	 * it does right after the first point.
	 */
	private LastTangentInfo getLastTangentDirAndPos(){

		final LastTangentInfo tt = new LastTangentInfo();

		final OperationInfo op = (OperationInfo)this.getOperationMerger().getLastOperationInfo();

		if(op != null && op.type == DrawingType.Segment){
			// Place tangent at current position, with direction equal to last segment direction
			final Vector3Df a = op.data.get(0);
			final Vector3Df b = op.data.get(1);
			tt.lastTangentDir = b.sub(a).normalize();
			tt.lastTangentPos = b;
		}else if(op != null && op.type == DrawingType.Arc){
			final Vector3Df center = op.data.get(2);
			tt.lastTangentDir = op.data.get(3);
			tt.lastTangentPos = center;
		}else{
			tt.lastTangentPos = this.getPreviousPoint();
			tt.lastTangentDir = this.tangentHandle.getDirection();
		}
		return tt;
	}

	/**
	 * Arc mode only: adds tangent snapping at the end of the last piece, parallel or perpendicular
	 * to the active tangent and parallel to every earlier piece. A tangent set with the handle
	 * overrides the direction taken from geometry.
	 */
	private void createFeaturesForCurrentTangent(Collection<SnapFeature> features, Vector3Df currentPoint, C3DContext c3dctx){
		if(!drawingArc()){
			return;
		}

		final LastTangentInfo tt = this.getLastTangentDirAndPos();
		final Vector3Df tCenter = tt.lastTangentPos;
		final Vector3Df t = this.tpState.currentTangent != null ? this.tpState.currentTangent : tt.lastTangentDir;
		final float s = c3dctx.mapViewportToRenderScale(tt.lastTangentPos, 100.0f);

		// Allow snapping parallel to the current tangent of one previously placed point
		CESnapper.addTangentParallel(features, tCenter, t,
			tt.lastTangentPos.sub(t.mul(s)),
			tt.lastTangentPos.add(t.mul(s)),
			currentPoint, c3dctx, SnapTargets.SnappingType.SHAPES);

		// Allow snapping perpendicular to current tangent
		CESnapper.addTangentNinetyDegree(features, tCenter, t, tt.lastTangentPos, tt.lastTangentPos.add(t), currentPoint, c3dctx, SnapTargets.SnappingType.SHAPES);

		// Right after the first point no piece exists, so only the two features above apply.
		final List<OperationMerger.IOperationInfo> allOps = this.getOperationMerger().getAllOperationInfos();
		if(allOps.isEmpty()){
			return;
		}

		// Allow snapping parallel to any direction of previous segments
		for(final OperationMerger.IOperationInfo c : allOps){
			final OperationInfo op = (OperationInfo)c;
			if(op.type == DrawingType.Segment){
				final Vector3Df a = op.data.get(0);
				final Vector3Df b = op.data.get(1);
				CESnapper.addTangentParallel(features, tCenter, t, a, b, currentPoint, c3dctx, SnapTargets.SnappingType.SHAPES);
			}else if(op.type == DrawingType.Arc){
				// start tangent
				final Vector3Df p0 = op.data.get(0);
				final Vector3Df t0 = op.data.get(1);
				final float s0 = c3dctx.mapViewportToRenderScale(p0, 100.0f);
				final Vector3Df v0 = p0.add(t0.mul(s0));
				CESnapper.addTangentParallel(features, tCenter, t, p0.sub(t0.mul(s0)), v0, currentPoint, c3dctx, SnapTargets.SnappingType.SHAPES);

				// end tangent
				final Vector3Df p1 = op.data.get(2);
				final Vector3Df t1 = op.data.get(3);
				final float s1 = c3dctx.mapViewportToRenderScale(p1, 100.0f);
				final Vector3Df v1 = p1.add(t1.mul(s1));
				CESnapper.addTangentParallel(features, tCenter, t, p1.sub(t1.mul(s1)), v1, currentPoint, c3dctx, SnapTargets.SnappingType.SHAPES);
			}
		}
	}

	/**
	 * Adds tangent parallel and perpendicular features against every guide, projected onto the
	 * drawing plane when a plane guess exists, so arcs can start aligned with guides.
	 */
	private void createFeaturesForTangentWithGuides(Collection<SnapFeature> features, Vector3Df currentPoint, C3DContext c3dctx){
		if(!drawingArc()){
			return;
		}
		final LastTangentInfo tt = this.getLastTangentDirAndPos();
		final Vector3Df tCenter = tt.lastTangentPos;
		final Vector3Df t = this.tpState.currentTangent != null ? this.tpState.currentTangent : tt.lastTangentDir;
		final List<CEGuide> guides = getSnapper().getGuideLayer().getGuides();
		for(final CEGuide guide : guides){
			Vector3Df guideV0 = guide.getLine().getV0();
			Vector3Df guideV1 = guide.getLine().getV1();

			if(this.drawingPlane.hasPlaneGuess()){
				guideV0 = this.drawingPlane.projectOnDrawingPlane(guideV0);
				guideV1 = this.drawingPlane.projectOnDrawingPlane(guideV1);
			}

			CESnapper.addTangentParallel(features, tCenter, t, guideV0, guideV1, currentPoint,
				c3dctx, SnapTargets.SnappingType.GUIDES);
			CESnapper.addTangentNinetyDegree(features, tCenter, t, guideV0, guideV1, currentPoint,
				c3dctx, SnapTargets.SnappingType.GUIDES);
		}
	}

	/**
	 * Adds tangent parallel features against the edges of faces snapped at the last placed point.
	 * The shape being drawn, dummy derivation geometry and, with a plane guess, faces more than
	 * about 2.6 degrees from the drawing plane are skipped.
	 */
	private void createFeaturesForTangentWithFace(Collection<SnapFeature> features, C3DContext c3dctx){
		if(!drawingArc()){
			return;
		}

		final LastTangentInfo tt = this.getLastTangentDirAndPos();
		final Vector3Df tCenter = tt.lastTangentPos;
		final Vector3Df t = this.tpState.currentTangent != null ? this.tpState.currentTangent : tt.lastTangentDir;
		final Set<C3DBufferGeometry.Face> faces = CESnapper.getAllIndirectlySnappedFaces(getLastPlacedSnapResults());
		for(final C3DBufferGeometry.Face face : faces){
			if(face.getContainer() == this.firstCreatedGeometry
				|| face.getContainer() instanceof UIDerivationContext.C3DDummyGeometry){
				continue;
			}
			if(this.drawingPlane.hasPlaneGuess()
				&& Math.abs(this.drawingPlane.getPlaneNormal().dot(face.getNormal())) < 0.999){
				continue;
			}

			final ArrayList<Vector3Df> vertices = face.getVerticesList();
			final boolean isClosedPolygon = face.getGeometry().getIsClosedPolygon();

			// A closed face also uses the wrap-around edge: 4 vertices give 4 edges when closed
			// and 3 when open.
			final int endIndex = vertices.size() - (isClosedPolygon ? 0 : 1);
			for(int i = 0; i < endIndex; ++i){
				final Vector3Df v0 = vertices.get(i);
				final Vector3Df v1 = vertices.get((i + 1) % vertices.size());
				//readjust the tangents also along the other geometry (not only for guides).
				CESnapper.addTangentParallel(features, tCenter, t, v0, v1, face.getNormal(), c3dctx,
					SnapTargets.SnappingType.SHAPES);
			}

		}
	}

	/**
	 * Derives the arc start tangent and plane normal. With a previous piece, the tangent continues
	 * it and the drawing plane normal is kept, replaced from snapped faces, or made perpendicular
	 * to the tangent. Without one, the tangent is any direction orthogonal to the plane normal, or
	 * the defaults when no normal exists.
	 */
	private void computeTangentPlaneFromGeometry(){
		Vector3Df t = null;
		Vector3Df n = this.drawingPlane.getPlaneNormal();

		final OperationInfo lastOp = (OperationInfo)this.getOperationMerger().getLastOperationInfo();
		if(lastOp != null){
			if(lastOp.type == DrawingType.Segment){
				final Vector3Df a = lastOp.data.get(0);
				final Vector3Df b = lastOp.data.get(1);
				t = b.sub(a).normalize();
			}else if(lastOp.type == DrawingType.Arc){
				t = lastOp.data.get(3).vec();
			}

			if(n == null || vectorIsZero(n) || vectorsAreCollinear(n, t)){
				n = getArcNormalFromSnapping(t);
			}else if(Math.abs(t.dot(n)) > 0.1f){
				// (t × n) × t keeps the part of n perpendicular to t: t=(1,0,0), n=(0.6,0.8,0)
				// gives (0,0,0.8) then (0,0.8,0), normalized to (0,1,0).
				n = t.cross(n).cross(t).normalize();
			}
		}else{
			if(n == null || vectorIsZero(n)){
				t = DEFAULT_TANGENT;
				n = Vector3Df.Y;
			}else{
				t = n.getOrthogonal().normalize();
			}
		}

		tpState.normal = n;
		tpState.initialTangent = t;
	}

	/**
	 * Treats a vector as zero when all components are under 0.001 or any component is NaN, so
	 * degenerate normals are rejected either way.
	 */
	private static boolean vectorIsZero(Vector3Df v){
		return (Math.abs(v.c[0]) < 0.001f
			&& Math.abs(v.c[1]) < 0.001f
			&& Math.abs(v.c[2]) < 0.001f)
			|| Float.isNaN(v.c[0])
			|| Float.isNaN(v.c[1])
			|| Float.isNaN(v.c[2]);

	}

	/**
	 * For unit vectors this means an angle under about 2.6 degrees, or the same angle to the
	 * opposite direction.
	 */
	private static boolean vectorsAreCollinear(Vector3Df v1, Vector3Df v2){
		return Math.abs(v1.dot(v2)) > 0.999f;
	}

	/**
	 * Finds an arc normal from faces snapped at the first point, then at the last placed point
	 * when more than one point exists. If none fits it takes any direction orthogonal to t, and a
	 * fitting normal is made perpendicular to t as in computeTangentPlaneFromGeometry.
	 */
	private Vector3Df getArcNormalFromSnapping(Vector3Df t){
		Vector3Df n = pickNormalForArc(CESnapper.getAllIndirectlySnappedFaces(getFirstSnapResults()), t);
		if((n == null || vectorsAreCollinear(n, t))
			&& numPointsPlaced() > 1){
			n = pickNormalForArc(CESnapper.getAllIndirectlySnappedFaces(getLastPlacedSnapResults()), t);
		}
		if(n == null || vectorsAreCollinear(n, t)){
			n = t.getOrthogonal().normalize();
		}else if(Math.abs(n.dot(t)) > 0.1f){
			n = t.cross(n).cross(t).normalize();
		}
		return n;
	}

	/**
	 * Returns the normal of the face most perpendicular to t: normals with |dot| 0.9 and 0.1 yield
	 * the second. An empty collection gives null.
	 */
	private static Vector3Df pickNormalForArc(Collection<C3DBufferGeometry.Face> indirectlySnappedFaces, Vector3Df t){

		C3DBufferGeometry.Face bestFace = null;
		float bestDot = 2.0f;
		for(final C3DBufferGeometry.Face face : indirectlySnappedFaces){
			final Vector3Df n = face.getNormal();
			final float d = Math.abs(n.dot(t));
			if(bestFace == null || d < bestDot){
				bestFace = face;
				bestDot = d;
			}
		}
		return bestFace == null ? null : bestFace.getNormal();
	}

	/**
	 * Both fields are cleared first so isValid reflects only the new computation; on failure the
	 * defaults are restored and a warning is logged. currentTangent is left untouched.
	 */
	private void computeTangentPlane(){

		tpState.initialTangent = null;
		tpState.normal = null;

		this.computeTangentPlaneFromGeometry();
		if(!this.tpState.isValid()){
			this.tpState.reset();
			Activator.getDefault().log.warning("Problem computing arc tangent");
		}
	}

	/** Draws the construction lines while points are placed, removes them otherwise */
	@Override
	protected void updateDrawingUI(){
		// The preview shows only with points placed and the handle not selected. Hiding detaches
		// both scene roots and disposes them, and the fields are nulled so the next show rebuilds
		// them.
		final boolean showUI = numPointsPlaced() > 0 && !tangentHandle.isSelected();
		if(!showUI && ui != null){
			td.getUIRoot().removeRenderNode(ui);
			td.getUIRoot().removeRenderNode(drawLineUi);
			ui.disposeThisAndAllChildren();
			drawLineUi.disposeThisAndAllChildren();
			ui = null;
			drawLineUi = null;
			drawLine = null;
			constraintVertex = null;
			drawArc = null;
			drawArcTangent = null;
			drawOutline = null;
			drawOutlineVertices = null;
		}
		if(showUI){

			// Built once per stroke: ui holds a solid style for the line, arc and outline and a
			// dashed style for the arc tangent. drawLineUi is a separate root so it can be drawn
			// on top while a length constraint is active.
			if(ui == null){
				// Construction lines
				ui = new C3DShineThrough(0.2f);
				final C3DLineStyle ls = new C3DLineStyle(1.0f);
				final C3DLineStyle d = new C3DLineStyle(1.0f);
				d.dashLine();
				drawLine = new C3DLine();
				constraintVertex = new C3DPoints(c3dctx.constraintColor, CONSTRAINT_VERTEX_SCALE);
				final C3DLineStyle dlsUi = new C3DLineStyle(1.0f);
				dlsUi.add(drawLine);
				drawLineUi = new C3DShineThrough(0.2f);
				drawLineUi.add(new C3DNode[]{dlsUi, constraintVertex});
				drawArc = new C3DArc("arc");
				drawArcTangent = new C3DLine();
				drawOutline = new C3DLine(C3DColor.BLACK);
				drawOutlineVertices = new C3DPoints(C3DColor.BLACK);
				// Add to UI
				ui.add(new C3DNode[]{ls, d});
				ls.add(new C3DNode[]{drawLine, drawArc, drawOutline, drawOutlineVertices});
				d.add(drawArcTangent);
				td.getUIRoot().addRenderNode(ui);
				td.getUIRoot().addRenderNode(drawLineUi);
			}

			final Vector3Df previous = getPreviousPoint();
			final Vector3Df point = getCurrentPoint();

			Vector3Df ccPoint = null;

			if(drawingArc()){
				final Vector3Df currTangent = tpState.getDir();
				final Vector3Df arcPlaneNormal = tpState.normal;

				// Arc center: the line through the previous point perpendicular to the tangent in
				// the arc plane meets the chord's perpendicular bisector. Example: previous at
				// origin, tangent X, normal Y, current (2,0,2) gives the center (0,0,2) and radius
				// 2.
				final IntersectionUtilities.LineLine3DResult res = IntersectionUtilities.lineLine3D(
					previous,
					currTangent.cross(arcPlaneNormal).normalize(),
					previous.add(point).mul(0.5f),
					point.sub(previous).cross(arcPlaneNormal).normalize(), null);

				// A current point on the tangent line makes both lines parallel; then no center
				// exists and a straight line is drawn instead.
				if(res.type != IntersectionUtilities.LineLine3DResult.Type.PARALLEL){
					ccPoint = res.getMidPoint(null);
				}
			}

			final boolean enableArc = ccPoint != null;
			drawLine.enableRendering(!enableArc);
			drawArc.enableRendering(enableArc);
			drawArcTangent.enableRendering(enableArc);

			final boolean enableCLV = constrLengthOption.hasLengthConstraint();
			// The constraint color marks a length-constrained preview, otherwise the selection
			// wireframe color is used.
			final C3DColor constraintColor = enableCLV ? c3dctx.constraintColor : c3dctx.wireframeSelColor;

			drawLine.setColor(constraintColor);
			drawArc.setColor(constraintColor);
			drawArcTangent.setColor(constraintColor);

			if(enableArc){
				computeArc(c3dctx, ccPoint, previous, point, tpState.getDir(),
					tpState.normal, currentArcResolution, drawArc, drawArcTangent);
			}else{
				drawLine.set(previous, point);
				drawArc.reset();
			}

			if(enableCLV){
				td.getUIRoot().drawRenderNodeOnTop(drawLineUi);
				constraintVertex.clearPoints();
				// The constraint marker sits at the arc's computed end when an arc is shown,
				// otherwise at the current point.
				constraintVertex.addPoint(enableArc ? drawArc.getEndPoint() : point);
			}
			constraintVertex.enableRendering(enableCLV);

			// Show full polygon outline
			drawOutlineVertices.clearPoints();
			// The outline adds the first vertex of every edge of the drawn geometry. Before
			// geometry exists only the first point is marked, and only while exactly one point is
			// placed.
			if(firstCreatedGeometry != null){
				drawOutline.enableRendering(true);
				drawOutline.clear();
				for(int ei = 0; ei < firstCreatedGeometry.getEdgeCount(); ++ei){
					final C3DBufferGeometry.Edge e = firstCreatedGeometry.getEdge(ei);
					final Vector3Df v0 = e.getVertex(0).getPosition(null);
					drawOutline.add(v0);
					drawOutlineVertices.addPoint(v0);
				}
			}else{
				drawOutline.enableRendering(false);
				drawOutline.clear();
				if(numPointsPlaced() == 1){
					drawOutlineVertices.addPoint(getFirstPoint());
				}
			}
		}
	}

	/**
	 * Puts the handle at the previous point with the active tangent and plane. Outside arc mode,
	 * or before a point exists, it is deselected and hidden.
	 */
	private void updateTangentHandle(){
		if(numPointsPlaced() > 0 && drawingArc()){
			this.tangentHandle.setPosition(getPreviousPoint());
			this.tangentHandle.setDirection(tpState.getDir());
			this.tangentHandle.setPlaneNormal(tpState.normal);
		}else{
			this.tangentHandle.setSelected(c3dctx, td, false);
		}
		this.tangentUI.setHandlesVisible(numPointsPlaced() > 0 && drawingArc());
	}

	/**
	 * Starts the stroke. The layer follows the snapped geometry, a PolyDrawingToolOperation
	 * records the point, and any tangent set with the handle is discarded before the plane is
	 * computed.
	 */
	private void placeFirstPoint(){
		updateLayerReferenceWithSnappedGeometry(getFirstSnappedGeometry(), false);

		final ShapeOperation operation = new PolyDrawingToolOperation((CEModel)td.getModel(),
			I18N.CREATE_SHAPE.value());

		getOperationMerger().performPartialOperation(operation);

		tpState.currentTangent = null;

		this.computeTangentPlane();
		this.updateTangentHandle();
	}

	/**
	 * Tries to split a face of a geometry snapped at both the stroke start and this click. With no
	 * geometry yet the single segment from the first point is used; otherwise the drawn vertices
	 * plus the pending interior points form the cut. It returns true after a split, and also for
	 * generated geometry, which is left unsplit.
	 */
	private boolean trySplittingShape(final SnapResults prevSnap){
		boolean shapeWasUpdated = false;
		boolean firstSnap = firstCreatedGeometry == null;

		// Once geometry exists, the click must snap to a vertex or edge, not a face, and the
		// stroke must have started on geometry.
		if(!firstSnap){
			if(prevSnap.getSnapPosition() == null){
				// None of the snaps where on a shape
				return shapeWasUpdated;
			}
			if(prevSnap.getValidSnapFace() != null){
				// Can't self-split if clicked on a face
				return shapeWasUpdated;
			}
			if(getFirstSnappedGeometry() == null){
				return shapeWasUpdated;
			}
		}

		final CEGeometry commonGeometry = findCommonGeometry(getFirstSnapResults(), prevSnap);
		// Geometry in a locked group hierarchy is never split.
		if(commonGeometry == null
			|| commonGeometry.getLayer() != null && commonGeometry.getLayer().getGroupHierarchyLockState()){
			return shapeWasUpdated;
		}

		boolean commonGeomIsGenerated = false;
		if(firstSnap && ShapeOperationsUtils.isGenerated(commonGeometry)){
			commonGeomIsGenerated = true;
		}
		// Geometry without a layer can be split only when it is generated, and only on the first
		// segment; that case then returns without changing anything.
		if(commonGeometry.getLayer() == null && !commonGeomIsGenerated){
			return shapeWasUpdated;
		}

		final List<SnapResult> lastSnaps = CESnapper.findSnapObjectsIgnoreFacesnap(getFirstSnapResults(), commonGeometry, true);
		final List<SnapResult> currentSnaps = CESnapper.findSnapObjectsIgnoreFacesnap(prevSnap, commonGeometry, true);

		if(lastSnaps == null || currentSnaps == null){
			return shapeWasUpdated;
		}

		// Each bundle pairs a start snap and an end snap that touch the same face index; only the
		// first bundle forming a valid cut is used.
		final List<ShapeOperationsUtils.FindCommonFacesResult> commonSnappedFaces = ShapeOperationsUtils.findSnapResultCommonFaces(lastSnaps, currentSnaps);
		for(final ShapeOperationsUtils.FindCommonFacesResult resultBundle : commonSnappedFaces){
			final SnapResult s1 = resultBundle.s1;
			final SnapResult s2 = resultBundle.s2;

			final List<Vector3Df> shapeOutline = new ArrayList<Vector3Df>();
			if(firstSnap){
				shapeOutline.add(s1.getSnapPosition());
			}else{
				// Shape contains at least two vertices
				final List<Vector3Df> shapeVertices = firstCreatedGeometry.getFace(0).getVerticesList();
				shapeOutline.addAll(shapeVertices);
			}

			// Only interior points of the pending piece are added, since its ends are already
			// given by the outline and the end snap; a 7-point arc adds 5.
			shapeOutline.addAll(polylineToAdd.subList(1, polylineToAdd.size() - 1));
			shapeOutline.add(s2.getSnapPosition());
			assert (commonGeometry == CESnapper.getSnappedGeometry(resultBundle.s1));
			final C3DBufferGeometry.Face theFace = commonGeometry.getFace(resultBundle.faceIdx);

			final IC3DGeometryContainerUtils.HoleHelper faceHoleHelper = commonGeometry.hasHoles() ? new IC3DGeometryContainerUtils.HoleHelper(
				commonGeometry.getFaces()[2]) : null;

			// A cut is valid on a face that is not an unfilled hole, when every snap touches the
			// face and the outline lies inside it. The capped test counts first; otherwise both
			// the face and the outline must be free of self-intersections in 2D projection and the
			// outline must lie inside the projected face.
			boolean isValidCut = (faceHoleHelper == null || !faceHoleHelper.isUnfilledHole(theFace.getIndex()))
				&& allSnappedToFace(theFace)
				&& (DrawingToolsUtils.isPolylineInsideFaceCapped(shapeOutline, theFace, true)
					|| (!IC3DGeometryContainerUtils.isFaceSelfIntersecting2DProjection(theFace)
						&& !IC3DGeometryContainerUtils.isPolylineSelfIntersecting2DProjection(shapeOutline)
						&& IC3DGeometryContainerUtils.isPolylineInsideFace2DProjection(shapeOutline, theFace)))
					;

			if(isValidCut){

				// Returning true still makes placePoint finalize and end the stroke, even though
				// nothing was split.
				if(commonGeomIsGenerated){
					// Generated geometry is not split.
					return true;
				}

				// Update CEModel
				Set<IC3DObject> addedObjects;

				shapeWasUpdated = true;
				final CEGeometry splitMe;

				// splitMe is the object replaced in isolation views. For a face with holes it is
				// the geometry snapped by this click; otherwise the shape snapped at the start, or
				// the drawn geometry once it exists.
				if(commonGeometry.hasHoles()
					&& commonGeometry.getGeometry().getHoleHelper().hasHoles(resultBundle.faceIdx)){
					splitMe = CESnapper.getSnappedGeometry(prevSnap.getFirstSnapResult());
				}else{
					splitMe = firstSnap ? commonGeometry : firstCreatedGeometry;
				}

				addedObjects = splitShape(s1, s2, theFace, shapeOutline);

				addToIsolationAllContexts((CEModel)td.getModel(),
					addedObjects,
					Collections.singleton(splitMe));

				// At most one face is split per click.
				break;
			}
		}
		return shapeWasUpdated;
	}

	/**
	 * Inserts the loop points found by tryCloseLoopIndirectly after the current edge, then closes
	 * the drawn geometry with normals aligned to the view at vertex 0, combined with the first
	 * snapped geometry unless forceNewShape is on. It returns the shapes added by the close.
	 */
	private Set<IC3DObject> closeShapeAfterIndirectLoop(List<Vector3Df> positions){

		if(positions.size() > 0){
			final ShapeOperations.InsertVerticesState state = new ShapeOperations.InsertVerticesState(
				getCurrentEdge(),
				positions);
			getOperationMerger().performPartialOperation(state);
		}

		final ShapeOperations.ClosePolygonAlignNormalsCombineState state = new ShapeOperations.ClosePolygonAlignNormalsCombineState(
			firstCreatedGeometry,
			C3DCameraState.getNegatedViewVectorRelative(c3dctx, firstCreatedGeometry.getVertexPosition(0).c),
			getFirstSnappedGeometry(),
			!forceNewShape,
			false);
		getOperationMerger().performPartialOperation(state);

		selectShape(state.getNewGeometry());

		return state.getNewShapes();
	}

	private Set<IC3DObject> splitShape(SnapResult s1, SnapResult s2, C3DBufferGeometry.Face theFace, List<Vector3Df> shapeOutline){
		// The drawn geometry is passed only when the outline has interior points; a two-point
		// outline is a single straight cut between the snaps.
		assert (shapeOutline.size() >= 2);

		final SplitShapeState state = new SplitShapeState(
			(CEModel)td.getModel(),
			shapeOutline.size() > 2 ? firstCreatedGeometry : null,
			shapeOutline,
			(C3DBufferGeometry.Vertex)s1.getValidSnapVertex(),
			(C3DBufferGeometry.Edge)s1.getValidSnapEdge(),
			(C3DBufferGeometry.Vertex)s2.getValidSnapVertex(),
			(C3DBufferGeometry.Edge)s2.getValidSnapEdge(),
			theFace);
		getOperationMerger().performPartialOperation(state);

		selectShape(state.getNewShape());

		return state.getIC3DObjectsToAdd();
	}

	// PlaceSecond point method
	private boolean placeSecondPoint(){
		// A second point within 0.01 of the first is rejected, so no zero-length geometry is
		// created; placePoint does not read the result.
		if(polylineToAdd.get(0).distance(polylineToAdd.get(1)) < 0.01f){
			return false;
		}
		createFirstShapeOperation((CEModel)this.td.getModel());
		// The current point jumps to the stored last vertex so later distance and snap checks use
		// the exact model position.
		getCurrentPoint().set(getCurrentVertex().getPosition(null));
		this.computeTangentPlane();
		this.updateDrawingUI();
		this.updateTangentHandle();
		if(c3dctx.isolationEnabled){
			c3dctx.addToIsolation(Collections.singleton(this.firstCreatedGeometry));
		}
		this.redrawScene(td);
		return true;
	}

	/**
	 * Arc records hold start, start tangent, end and end tangent at data indices 0 to 3; segment
	 * records hold start and end. The snap feature builders rely on this layout.
	 */
	private OperationInfo createOperationInfo(){

		final OperationInfo op;

		if(drawingArc()){
			op = new OperationInfo(DrawingType.Arc,
				polylineToAdd.get(0).vec(),
				tangentsToAdd[0].vec(),
				polylineToAdd.get(polylineToAdd.size() - 1).vec(),
				tangentsToAdd[1].vec());
		}else{
			assert (polylineToAdd.size() == 2);
			op = new OperationInfo(DrawingType.Segment,
				polylineToAdd.get(0).vec(),
				polylineToAdd.get(1).vec());
		}

		return op;
	}

	/**
	 * Performs three partial operations in order: create the shape from the whole pending
	 * polyline, set firstCreatedGeometry through an undoable operation, and record the point with
	 * its OperationInfo. The last operation must be constructed after the geometry is set, since
	 * it captures the tool state at construction.
	 */
	private void createFirstShapeOperation(CEModel model){
		final List<Vector3Df> tmpPolylineToAdd = polylineToAdd.stream()
			.collect(Collectors.toList());
		final ShapeOperations.CreateShapeState state = new ShapeOperations.CreateShapeState(model,
			this.layer,
			tmpPolylineToAdd,
			true,
			I18N.INSERT_VERTEX.value());

		getOperationMerger().performPartialOperation(state);

		CreateFirstGeometryOperation createFirstGeom = new CreateFirstGeometryOperation(state.getGeometry());

		getOperationMerger().performPartialOperation(createFirstGeom);

		final ShapeOperation operation = new PolyDrawingToolOperation(model,
			I18N.INSERT_VERTEX.value());

		final OperationInfo op = createOperationInfo();
		getOperationMerger().performPartialOperation(operation, op);
	}

	private void createFurtherShapeOperation(final CEModel model){
		// The first pending point equals the current vertex, so it is skipped to avoid a duplicate
		// vertex.
		final List<Vector3Df> tmpPolylineToAdd = polylineToAdd.stream()
			.skip(1)
			.collect(Collectors.toList());
		final ShapeOperations.InsertVerticesState stateInsert = new ShapeOperations.InsertVerticesState(
			getCurrentEdge(),
			tmpPolylineToAdd);

		final PolyDrawingToolOperation operation = new PolyDrawingToolOperation(model,
			I18N.INSERT_VERTEX.value());

		final OperationInfo op = createOperationInfo();

		// Vertices are inserted before the point operation so that operation sees the extended
		// geometry.
		getOperationMerger().performPartialOperation(stateInsert);
		getOperationMerger().performPartialOperation(operation, op);
	}

	/**
	 * Before an arc is closed onto the first point its interior points are inserted, because the
	 * close itself adds only a straight edge. A 7-point pending arc inserts 5, a 2-point one none;
	 * segments insert nothing.
	 */
	private void createLastArcOperation(CEModel model){
		if(!this.drawingArc()){
			return;
		}

		// Insert arc points, drop first and last, which are equal to the PolyStart and CurrentPoint
		final int NP = polylineToAdd.size();
		assert (NP >= 2);

		final List<Vector3Df> tmpPointsToAdd = polylineToAdd.stream()
			.skip(1) // Skip First
			.limit(NP - 2) // Limit -> drop last
			.collect(Collectors.toList());

		if(tmpPointsToAdd.size() > 0){
			final ShapeOperations.InsertVerticesState stateInsert = new ShapeOperations.InsertVerticesState(
				getCurrentEdge(),
				tmpPointsToAdd);

			getOperationMerger().performPartialOperation(stateInsert);
		}
	}

	private void closePolygonAndHandleDonut(){
		final CEGeometry target = getFirstSnappedGeometryAllsnaps();
		final C3DBufferGeometry.Face snapFace = CESnapper.getFirstSnappedFace(getFirstSnapResults());

		// Donut mode is off with forceNewShape; otherwise isDonut decides from the first snapped
		// face and the drawn vertices, which are supplied lazily.
		final boolean donutMode = forceNewShape
			? false
			: isDonut(
				snapFace,
				() -> firstCreatedGeometry.getFace(0).getVerticesList());

		if(donutMode){
			// Keep layer reference the same, so drawing of donut is applied on the same layer.
			layer = target.getLayer();
		}

		// Without a render context no view vector is available and null is passed.
		final Vector3Df negatedView = this.c3dctx != null
			? C3DCameraState.getNegatedViewVectorRelative(c3dctx, firstCreatedGeometry.getVertexPosition(0).c)
			: null;

		final ShapeOperations.ClosePolygonAlignNormalsCombineState state = new ShapeOperations.ClosePolygonAlignNormalsCombineState(
			firstCreatedGeometry,
			negatedView,
			target,
			!forceNewShape,
			false,
			donutMode);

		getOperationMerger().performPartialOperation(state);

		selectShape(state.getNewGeometry());

		if(c3dctx.isolationEnabled){
			c3dctx.addToIsolation(state.getNewShapes());
		}

		if(donutMode){
			// The merged geometry receives the hole flag, addressed by the new face indices of the
			// snapped face and of the drawn face 0 after combining.
			final ShapeOperations.SetHoleState holeState = new ShapeOperations.SetHoleState(
				state.getNewGeometry(),
				state.getNewFaceIndex(
					target,
					snapFace.getIndex()),
				state.getNewFaceIndex(
					firstCreatedGeometry,
					0),
				true);
			getOperationMerger().performPartialOperation(holeState);
		}
	}

	/**
	 * Closes the polygon when the click snaps to an edge or vertex within 0.001 of the first
	 * point. Three points suffice; two points suffice when the geometry already has three vertices
	 * or the pending piece has at least three points. For example, an arc preview of 7 points
	 * after two placed points can close.
	 */
	private boolean tryClosingShape(final SnapResults snaps){
		final CEModel model = (CEModel)td.getModel();

		final boolean hasSnapPosition = snaps.getSnapPosition() != null;
		boolean closePolygon = numPointsPlaced() >= 3;
		if(numPointsPlaced() == 2){
			closePolygon = firstCreatedGeometry != null && firstCreatedGeometry.getVertexCount() >= 3
				|| polylineToAdd.size() >= 3;
		}

		if(closePolygon && hasSnapPosition){
			// Can't self-split if clicked on a face
			if(snaps.getValidSnapFace() == null){
				final SnapResult closest = CESnapper.findFirstSnapObjectIgnoreFacesnap(snaps, null);
				if(closest != null
					&& closest.getSnapPosition() != null
					&& closest.getSnapPosition().distance(getFirstPoint()) < 0.001f){

					// Move all previous faces to static.
					((CEModel)td.getModel()).getUI().getScene().moveAllDynamicBufferObjectsToStatic();

					createLastArcOperation(model);
					closePolygonAndHandleDonut();
					return true;
				}
			}
		}
		return false;
	}

	private boolean placeNextPoint(){
		// Rejects pieces shorter than 0.01, as in placeSecondPoint.
		if(polylineToAdd.get(0).distance(polylineToAdd.get(1)) < 0.01f){
			return false;
		}
		final CEModel model = (CEModel)td.getModel();

		final CEGeometry addedNodeContainer = (CEGeometry)getCurrentEdge().getContainer();
		createFurtherShapeOperation(model);
		// The container of the current edge is marked open again, since inserted vertices must not
		// turn the stroke into a closed polygon yet.
		addedNodeContainer.setIsClosedPolygon(false);
		if(firstCreatedGeometry == null){
			firstCreatedGeometry = addedNodeContainer;
		}
		getCurrentPoint().set(getCurrentVertex().getPosition(null));
		tpState.currentTangent = null;
		this.computeTangentPlane();
		updateDrawingUI();
		this.updateTangentHandle();

		// The model's object set is refreshed for the changed container so the viewport shows the
		// new vertices.
		model.getC3DObjectSet()
			.updateAll(Collections.singleton(addedNodeContainer));

		return true;
	}

	/**
	 * When the click snaps onto existing edges, the snap position is inserted as a vertex into
	 * each modifiable geometry. For example, a click on the border shared by two shapes adds one
	 * vertex to each. With forceNewShape only the drawn geometry is touched. Afterwards the snap
	 * is recomputed so later steps see the new vertices.
	 */
	private void insertPointOnSnappedEdges(){

		final SnapResults snaps = getCurrentSnapResults();

		final Vector3Df snapPosition = snaps.getSnapPosition();

		if(snapPosition == null){
			return;
		}

		final List<C3DBufferGeometry.Edge> edges = CESnapper.getAllSnappedEdgeComponents(snaps, true);
		final HashMap<IC3DGeometryContainer, List<C3DBufferGeometry.Edge>> edgesByContainer = new HashMap<>();
		for(final C3DBufferGeometry.Edge e : edges){

			final IC3DGeometryContainer container = e.getContainer();
			if(forceNewShape && container != firstCreatedGeometry){
				// As long as we force new shape, don't add a vertex on an existing geometry.
				continue;
			}
			if(!isObjectModifiableComponent(e)){
				// Ignore frozen layers
				continue;
			}

			// Edges are grouped by container so each geometry gets one insert operation for all
			// its snapped edges.
			if(!edgesByContainer.containsKey(container)){
				final List<C3DBufferGeometry.Edge> edgesList = new ArrayList<>();
				edgesList.add(e);
				edgesByContainer.put(container, edgesList);
			}else{
				edgesByContainer.get(container).add(e);
			}
		}

		for(final IC3DGeometryContainer container : edgesByContainer.keySet()){

			ShapeOperations.InsertVerticesState s = new ShapeOperations.InsertVerticesState(
				edgesByContainer.get(container),
				new Vector3Df(snapPosition));

			getOperationMerger().performPartialOperation(s);

			// The changed buffer is moved to dynamic; resetWithoutOperationMerger and
			// tryClosingShape later move all such buffers back to static.
			if(container instanceof IC3DBufferObject){
				((CEModel)td.getModel()).getUI().getScene().moveBufferObjectToDynamic((IC3DBufferObject)container);
			}

		}
		if(!edgesByContainer.isEmpty()){
			addedPointsOnEdges = true;
			// All edges are added for all containers - now recompute the snapper context to
			// account for this change in geometry.
			resnapHack(snapPosition);
		}
	}

	/**
	 * Recreates the snap features and snaps again at the given position,
	 * replacing the current snap results and the current point.
	 */
	@Deprecated
	private void resnapHack(Vector3Df snapPosition){
		this.setupSnapper();
		final UIVector screenPos = c3dctx.mapToViewport(snapPosition).getScreenPos();
		final List<ISnapConstraint> constraints = new ArrayList<>(1);
		// The resnap is restricted to a ball of 7 viewport pixels around the position, so it can
		// only find components at that spot.
		final float ballR = c3dctx.mapViewportToRenderScale(snapPosition, 7.0f);
		constraints.add(new ISnapConstraint.Ball(snapPosition, ballR));
		final SnapResults rsnaps = getSnapper().snap(c3dctx, td, screenPos, constraints, this.snapTargets);
		// Every result is pinned to the exact position so a slightly offset snap cannot move the
		// point off the inserted vertex.
		for(final SnapResult r : rsnaps.getList()){
			r.setSnapPosition(snapPosition);
		}
		getCurrentSnapResults().set(rsnaps);
		getCurrentPoint().set(snapPosition);
	}

	/**
	 * True only for a component of a CEGeometry whose layer is absent or not locked in its group
	 * hierarchy.
	 */
	private static boolean isObjectModifiableComponent(Object item){
		if(!(item instanceof C3DBufferGeometry.Component)){
			return false;
		}

		if(!(((C3DBufferGeometry.Component)item).getContainer() instanceof CEGeometry)){
			return false;
		}

		final CEGeometry geom = (CEGeometry)((C3DBufferGeometry.Component)item).getContainer();

		if(geom.getLayer() != null && geom.getLayer().getGroupHierarchyLockState()){
			return false;
		}

		return true;
	}

	/**
	 * Collects, per container, the face indices touched by the given snaps: the face itself, or
	 * the faces around a snapped edge or vertex. Locked and non-geometry snaps are ignored, and
	 * indices are merged without duplicates when a container appears in several snaps.
	 */
	private static HashMap<IC3DGeometryContainer, IntList> findSnappedFaces(List<SnapResults> ssnaps){
		final HashMap<IC3DGeometryContainer, IntList> touchedFaces = new HashMap<>();
		for(final SnapResults snaps : ssnaps){
			for(final SnapResult snap : snaps.getList()){
				if(!isObjectModifiableComponent(snap.getValidSnapObject())){
					continue;
				}

				final IC3DGeometryContainer csnap = snap.getSnappedContainer();
				IntList touchedFacesForContainer = touchedFaces.get(csnap);
				boolean touched = false;

				final IntList faceIdxList = new IntList();

				if(snap.getValidSnapFaceComponent() != null){
					faceIdxList.addIfUnique(snap.getValidSnapFaceComponent().getIndex());
				}else{
					faceIdxList.addAllIfUnique(ShapeOperationsUtils.getFaceIdx(
						snap.getValidSnapEdgeComponent(),
						snap.getValidSnapVertexComponent()));
				}

				if(faceIdxList.size() > 0){
					if(touchedFaces.containsKey(csnap)){
						touchedFacesForContainer = touchedFaces.get(csnap);
						touchedFacesForContainer.addAllIfUnique(faceIdxList);
						touched = true;
					}
					if(!touched){
						if(touchedFacesForContainer == null){
							touchedFacesForContainer = faceIdxList;
							touchedFaces.put(csnap, touchedFacesForContainer);
						}
					}
				}
			}
		}
		return touchedFaces;
	}

	/**
	 * Finds where the pending piece crosses the snapped faces or the drawn shape and handles the
	 * crossing nearest the previous point that is not yet in positions. The piece is cut there, a
	 * point is placed at the crossing, and the rest becomes the new pending piece from that point.
	 * It returns false when no crossing remains.
	 */
	private boolean handleCurrentlineShapeIntersections(List<Vector3Df> positions){

		final List<SnapResults> ssnaps = new ArrayList<>();
		ssnaps.add(getLastPlacedSnapResults());
		ssnaps.add(getCurrentSnapResults());
		final Vector3Df previousPoint = getPreviousPoint();

		// With forceNewShape no existing faces are examined; only the drawn geometry, added just
		// below, is tested.
		final HashMap<IC3DGeometryContainer, IntList> touchedFaces = forceNewShape ? new HashMap<IC3DGeometryContainer, IntList>() : findSnappedFaces(
			ssnaps);

		if(firstCreatedGeometry != null){
			final IntList faceIdxList = new IntList();
			for(int fi = 0; fi < this.firstCreatedGeometry.getFaceCount(); ++fi){
				faceIdxList.add(fi);
			}
			touchedFaces.put(firstCreatedGeometry, faceIdxList);
		}

		IC3DGeometryContainer geomMinDist = null;
		Vector3Df posMinDist = null;
		int idxInPolyline = -1;
		for(final IC3DGeometryContainer container : touchedFaces.keySet()){

			final GraphFactory graphFactory = new GraphFactory();
			final GraphModel graph = new GraphModel();
			final FastLoopExtractor.INodePositionDelegate positionDelegate = GraphUtilities.graphNodePositionDelegate;

			// Each container gets its own graph of its touched faces plus the pending polyline as
			// a chain of nodes, so crossings are found per geometry.
			GraphUtilities.addGeometryToGraph(
				graph,
				container,
				container != this.firstCreatedGeometry,
				positionDelegate,
				graphFactory,
				null,
				null,
				touchedFaces.get(container));

			GraphNodeSpatial prev = null;
			final List<GraphEdge> addGraphEdges = new LinkedList<GraphEdge>();

			for(final Vector3Df p : polylineToAdd){

				final GraphNodeSpatial curr = new GraphNodeSpatial(p);
				graph.addNode(curr);

				if(prev != null){
					final GraphEdge e = new GraphEdge(prev, curr);
					graph.addEdges(e);
					addGraphEdges.add(e);
				}
				prev = curr;
			}

			final HashMap<IGMEdge, ArrayList<GraphUtilities.IntersectionDescriptionEdge>> selfIntersections = GraphUtilities.findSelfIntersectionsSorted(
				graph,
				GraphUtilities.graphNodePositionDelegate,
				true);

			for(final GraphEdge addGraphEdge : addGraphEdges){
				if(selfIntersections.get(addGraphEdge) == null){
					continue;
				}

				final ArrayList<GraphUtilities.IntersectionDescriptionEdge> intersectDesc = selfIntersections.get(addGraphEdge);
				for(final GraphUtilities.IntersectionDescriptionEdge descEdge : intersectDesc){
					// Only proper crossings count: non-parallel segment pairs whose closest
					// distance is under 0.001.
					final boolean isValidIntersection = descEdge.getIntersectionResult().type == IntersectionUtilities.SegmentSegment3DResult.Type.NOT_PARALLEL
						&& descEdge.getIntersectionResult().distance < 0.001f;

					if(!isValidIntersection){
						continue;
					}

					boolean skip = false;
					// Crossings within 0.01 of an already handled position are skipped, which
					// keeps the loop in placeIntermediatePoints moving forward.
					for(final Vector3Df phole : positions){
						if(descEdge.intersectionPosition
							.distance(phole) < 0.01f){
							skip = true;
							break;
						}
					}
					if(skip){
						continue;
					}

					if(posMinDist == null
						|| previousPoint.distance(
							posMinDist) > previousPoint
								.distance(
									descEdge.intersectionPosition)){
						posMinDist = descEdge.intersectionPosition;
						geomMinDist = container;
						idxInPolyline = addGraphEdges.indexOf(addGraphEdge);
					}
				}
			}
		}
		if(geomMinDist != null){

			positions.add(posMinDist);

			final Vector3Df backupCurrentPoint = getCurrentPoint().vec();
			final List<Vector3Df> backupPolylineToAdd = polylineToAdd.stream().collect(Collectors.toList());
			final Vector3Df backupTgtEnd = tangentsToAdd[1];

			// Example: pending p0,p1,p2,p3 crossed on piece p1→p2 at X becomes p0,p1,X for
			// placement, with the end tangent along p1→p2. Afterwards it becomes previous point,
			// p2, p3.
			polylineToAdd.clear();
			for(int i = 0; i <= idxInPolyline; ++i){
				polylineToAdd.add(backupPolylineToAdd.get(i));
			}

			polylineToAdd.add(posMinDist.vec());
			tangentsToAdd[1] = backupPolylineToAdd.get(idxInPolyline + 1)
				.sub(backupPolylineToAdd.get(idxInPolyline)).normalize();

			this.resnapHack(posMinDist);
			placePoint();
			// If that placement finished the stroke and left no points, the crossing is placed
			// again so it starts a new stroke.
			if(numPointsPlaced() == 0){
				this.resnapHack(posMinDist);
				placePoint();
			}

			polylineToAdd.clear();
			polylineToAdd.add(getPreviousPoint().vec());

			for(int i = idxInPolyline + 1; i < backupPolylineToAdd.size(); ++i){
				polylineToAdd.add(backupPolylineToAdd.get(i));
			}
			// The remaining piece starts along the direction of the cut piece and keeps the
			// original end tangent.
			tangentsToAdd[0] = tangentsToAdd[1];
			tangentsToAdd[1] = backupTgtEnd;

			// The cursor position and snap are restored so the next pass and the final placePoint
			// work from the real click.
			getCurrentPoint().set(backupCurrentPoint);
			resnapHack(backupCurrentPoint);
			return true;
		}
		return false;
	}

	/**
	 * Returns the first geometry, in list order, that has a valid snap in both result lists, or
	 * null.
	 */
	private static CEGeometry findCommonGeometry(SnapResults snapsA, SnapResults snapsB){
		for(final SnapResult s1 : snapsA.getList()){
			if(s1.getValidSnapObject() == null){
				continue;
			}

			for(final SnapResult s2 : snapsB.getList()){
				if(s2.getValidSnapObject() == null){
					continue;
				}

				final CEGeometry geom = CESnapper.getSnappedGeometry(s1);
				if(geom != null && geom == CESnapper.getSnappedGeometry(s2)){
					return geom;
				}
			}
		}

		return null;
	}

	/**
	 * Closes the stroke without clicking the start point. The drawn edges, the geometries snapped
	 * at both ends and nearby geometry are combined into one planar graph, and the smaller loop
	 * beside the last drawn edge gives the vertices that lead back to the first point. It gives up
	 * on face snaps, large or locked geometry, crossings of the drawn line, or loops that revisit
	 * a node.
	 */
	private boolean tryCloseLoopIndirectly(final SnapResults currentSnaps){
		final CEGeometry second = CESnapper.getSnappedGeometry(currentSnaps.getFirstSnapResult());
		final CEGeometry first = getFirstSnappedGeometry();

		if(first == null
			|| currentSnaps.getSnapPosition() == null
			|| currentSnaps.getValidSnapFace() != null){
			return false;
		}else if(second == null){
			return false;
		}else if(getFirstSnappedFace() != null){
			// Geometries with more than 200 vertices (position attribute length divided by 3) are
			// rejected to bound the graph size.
			return false;
		}else if(first.getVertexAttr()[0].length / 3 > 200
			|| second.getVertexAttr()[0].length / 3 > 200){
			return false;
		}else if(second.getLayer() != null && second.getLayer().getGroupHierarchyLockState()
			|| first.getLayer() != null && first.getLayer().getGroupHierarchyLockState()){
			return false;
		}

		final CEGeometry last = (CEGeometry)getCurrentEdge().getContainer();
		final int curFaceIdx = getCurrentEdge().getFaceIndex();
		// With C read from getFaces()[0] for the current face, curEdge has index C-2 and firstEdge
		// index 0; the set built below holds edges 0 through C-2, so it spans from firstEdge to
		// curEdge.
		final C3DBufferGeometry.Edge curEdge = last.getEdge(curFaceIdx,
			last.getFaces()[0][curFaceIdx] - 2);
		final C3DBufferGeometry.Edge firstEdge = last.getEdge(curFaceIdx, 0);
		final GraphFactory graphFactory = new GraphFactory();
		final GraphModel graph = new GraphModel();
		GraphUtilities.addGeometryToGraph(graph,
			first,
			true,
			GraphUtilities.graphNodePositionDelegate,
			graphFactory,
			null,
			null);

		if(second != first){
			GraphUtilities.addGeometryToGraph(graph,
				second,
				true,
				GraphUtilities.graphNodePositionDelegate,
				graphFactory,
				null,
				null);
		}

		final Set<C3DBufferGeometry.Edge> addedSegmentEdgeSet = new HashSet<>();
		final Map<C3DBufferGeometry.Edge, IGMEdge> addedToGmEdgeMap = new HashMap<C3DBufferGeometry.Edge, IGMEdge>();
		for(int i = 0; i < last.getFaces()[0][curFaceIdx] - 1; ++i){
			addedSegmentEdgeSet.add(last.getEdge(curFaceIdx, i));
		}

		GraphUtilities.addGeometryToGraph(graph,
			getCurrentEdge().getContainer(),
			false,
			GraphUtilities.graphNodePositionDelegate,
			graphFactory,
			addedSegmentEdgeSet,
			addedToGmEdgeMap);

		final C3DBoundingBox boundbox = first.getBoundingBox();
		boundbox.add(second.getBoundingBox());
		boundbox.add(getCurrentEdge().getContainer().getBoundingBox());

		final Set<IDerivable> excluded = new HashSet<>();
		excluded.add((IDerivable)first);
		excluded.add((IDerivable)second);
		excluded.add((IDerivable)getCurrentEdge().getContainer());

		final CEModel model = (CEModel)td.getModel();
		Set<IDerivable> adjacentDerivables = CGAUtilities.findDerivablesInBoundingbox(boundbox,
			model,
			0.0f);

		// Nearby geometry is added only below 200 vertices each, and adding stops once the graph
		// exceeds 600 nodes.
		addNeighborsToGraph(200, graphFactory, graph, excluded, adjacentDerivables);

		// Runs a single expansion pass: geometries near the first ring of neighbours are added as
		// well.
		for(int i = 0; i < 1; ++i){
			final Set<IDerivable> expandedAdjacentDerivables = new HashSet<>();
			for(final IDerivable e : adjacentDerivables){
				if(excluded.contains(e)
					|| !(e instanceof CEGeometry)){
					continue;
				}
				final CEGeometry g = (CEGeometry)e;
				final Set<IDerivable> nearby = CGAUtilities.findDerivablesInBoundingbox(g.getBoundingBox(),
					model,
					0.0f);
				expandedAdjacentDerivables.addAll(nearby);
			}
			addNeighborsToGraph(200, graphFactory, graph, excluded, expandedAdjacentDerivables);
			adjacentDerivables.addAll(expandedAdjacentDerivables);
		}

		// Coincident nodes are merged so shared corners of neighbouring shapes connect in the
		// graph.
		GraphUtilities.combineIntersectingNodes(graph,
			GraphUtilities.graphNodePositionDelegate,
			graphFactory,
			addedToGmEdgeMap,
			true);

		final HashMap<IGMEdge, ArrayList<GraphUtilities.IntersectionDescriptionEdge>> intersections = GraphUtilities.findSelfIntersectionsSorted(graph,
			GraphUtilities.graphNodePositionDelegate,
			true,
			false);

		// Check that we have no intersections with segments of the current line.
		for(final IGMEdge e : intersections.keySet()){

			final ArrayList<GraphUtilities.IntersectionDescriptionEdge> currentEdgeIntersections = intersections.get(e);

			for(final C3DBufferGeometry.Edge currentLoopEdge : addedSegmentEdgeSet){
				if(addedToGmEdgeMap.get(currentLoopEdge) == e){

					// A crossing on any drawn edge other than the first or last rejects the loop;
					// those two may touch other geometry only through a single shared-vertex
					// contact.
					if(currentLoopEdge != curEdge && currentLoopEdge != firstEdge){
						return false;
					}else if(currentEdgeIntersections.size() > 1
						|| (
						currentEdgeIntersections.size() == 1
							&& currentEdgeIntersections.get(0)
							.getIntersectionResult().isIntersectingIgnoreSharedTvert()
						)
					){
						return false;
					}

				}
			}
		}

		GraphUtilities.splitOnIntersectionsAdvanced(GraphUtilities.graphNodePositionDelegate,
			graph,
			intersections,
			graphFactory,
			addedToGmEdgeMap);

		final Vector3Df normal = this.drawingPlane.getPlaneNormal();
		// Loops are traced in a basis built from the drawing plane normal, on both sides of the
		// last drawn edge.
		final Matrix4x4f m = BasisUtilities.createBasisYUp(normal);

		final ArrayList<ArrayList<IGMNode>> leftLoops = FastLoopExtractor.extract(
			graph.edges(),
			Collections.singleton(addedToGmEdgeMap.get(curEdge)),
			0.0f,
			false,
			GraphUtilities.graphNodePositionDelegate,
			m,
			normal);

		final ArrayList<ArrayList<IGMNode>> rightLoops = FastLoopExtractor.extract(
			graph.edges(),
			Collections.singleton(addedToGmEdgeMap.get(curEdge)),
			0.0f,
			true,
			GraphUtilities.graphNodePositionDelegate,
			m,
			normal);

		ArrayList<ArrayList<IGMNode>> loops = leftLoops;
		if(leftLoops.size() == 0){
			// special case
			loops = rightLoops;
		}
		// With loops on both sides the one whose first loop has fewer nodes wins: 8 nodes on the
		// left and 5 on the right picks the right.
		if(leftLoops.size() > 0
			&& rightLoops.size() > 0){
			final int leftLoopsArea = leftLoops.get(0).size();
			final int rightLoopsArea = rightLoops.get(0).size();
			loops = leftLoopsArea > rightLoopsArea
				? rightLoops
				: leftLoops;
		}
		if(loops.size() > 0){

			final ArrayList<IGMNode> loop = loops.get(0);
			final IGMNode prevNode = addedToGmEdgeMap.get(curEdge).getToGMNode();
			final IGMNode closeNode = addedToGmEdgeMap.get(firstEdge).getFromGMNode();

			int idx = loop.indexOf(prevNode);
			// Check that loop doesn't contain same GMNode.
			for(int i = 0; i < loop.size() - 1; ++i){
				for(int j = i + 1; j < loop.size(); ++j){
					if(loop.get(i) == loop.get(j)){
						return false;
					}
				}
			}

			// The loop is reversed when needed so walking forward from the end of the last drawn
			// edge leads away from it.
			if(loop.get((idx + 1) % loop.size())
				== addedToGmEdgeMap.get(curEdge).getFromGMNode()){
				// Reverse order.
				Collections.reverse(loop);
				idx = loop.indexOf(prevNode);
			}

			final List<Vector3Df> pointsOnLoop = new ArrayList<>();
			// Example: loop A,P,B,C,Q with P the end of the last drawn edge and Q the start of the
			// first drawn edge collects B and C.
			for(int i = idx + 1; i < idx + loop.size(); ++i){
				final IGMNode g2 = loop.get(i % loop.size());
				if(g2 == closeNode){
					break;
				}else{
					pointsOnLoop.add(GraphUtilities.graphNodePositionDelegate.getPosition(g2));
				}
			}

			Set<IC3DObject> addedShapes = closeShapeAfterIndirectLoop(pointsOnLoop);
			if(c3dctx.isolationEnabled){
				c3dctx.addToIsolation(addedShapes);
			}

			addToIsolationAllContexts((CEModel)td.getModel(),
				addedShapes,
				Collections.singleton(first));

			return true;
		}
		return false;
	}

	/**
	 * Adds each non-excluded geometry below thres vertices to the graph, returning early once the
	 * graph holds more than thres × 3 nodes.
	 */
	private static void addNeighborsToGraph(
		int thres,
		GraphUtilities.IGraphFactory graphFactory,
		GraphModel graph,
		Set<IDerivable> excluded,
		Set<IDerivable> adjacentDerivables){

		for(final IDerivable e : adjacentDerivables){
			if(excluded.contains(e)){
				continue;
			}

			if(graph.nodes().size() > thres * 3){
				return;
			}

			if(e instanceof CEGeometry
				&& ((CEGeometry)e).getVertexAttr()[0].length / 3 < thres){
				GraphUtilities.addGeometryToGraph(graph,
					(CEGeometry)e,
					true,
					GraphUtilities.graphNodePositionDelegate,
					graphFactory,
					null,
					null);
			}
		}

	}

	/**
	 * Finishes the stroke from outside the mouse handling, closing it like a double click when at
	 * least two points were placed and the drawn geometry has three or more vertices; otherwise
	 * nothing happens.
	 */
	public void accept(){
		boolean createGeometry = numPointsPlaced() >= 2
			&& firstCreatedGeometry != null
			&& firstCreatedGeometry.getVertexCount() >= 3;
		if(createGeometry){
			deleteOverlapAndClose();
			this.finalizeUndoOperations();
			this.redrawScene(td);
		}
	}

	@Override
	public void notifyHistory(OperationManager.OP op, IUndoableOperation operation){
		// The hover object is cleared first, since undo or redo may have removed the hovered
		// geometry.
		if(c3dctx != null){
			c3dctx.setHoverObject(null);
		}
		// Mid-stroke history changes go to the merger and then rebuild the tangent plane, preview,
		// handle and snapper from the restored state; with no points left the whole tool resets.
		if(numPointsPlaced() > 0){
			getOperationMerger().notifyHistory(op, operation);

			computeTangentPlane();
			updateDrawingUI();
			updateTangentHandle();
			setupSnapper();
		}else{
			reset();
		}
	}

	/**
	 * Returns a component of the drawn geometry hit by any stored snap, preferring the edge of a
	 * snap over its vertex; a later snap overwrites an earlier one.
	 */
	private C3DBufferGeometry.Component findSelfsnap(){

		if(this.firstCreatedGeometry == null){
			return null;
		}

		C3DBufferGeometry.Component selfsnap = null;
		for(final SnapResults snaps : this.snapResults){
			for(final SnapResult snap : snaps.getList()){
				if(CESnapper.getSnappedGeometry(snap) != this.firstCreatedGeometry){
					continue;
				}else if(snap.getValidSnapEdgeComponent() != null){
					selfsnap = snap.getValidSnapEdgeComponent();
				}else if(snap.getValidSnapVertexComponent() != null){
					selfsnap = snap.getValidSnapVertexComponent();
				}
			}
		}
		return selfsnap;
	}

	/**
	 * Before closing, removes the part of the drawn geometry that overlaps itself. Starting from
	 * the position of the self-snapped vertex, or the first vertex of the self-snapped edge, it
	 * walks the face forward and backward and collects vertices until that position is met.
	 * Deletion is queued on the merger, not performed at once, and the close follows.
	 */
	private void deleteOverlapAndClose(){

		if(this.firstCreatedGeometry == null){
			return;
		}

		C3DBufferGeometry.Component selfsnap = findSelfsnap();
		final boolean overlapped = selfsnap != null;
		if(overlapped){

			Vector3Df pos = null;
			final List<C3DBufferGeometry.Component> components = new ArrayList<>();

			if(selfsnap instanceof C3DBufferGeometry.Vertex){
				pos = ((C3DBufferGeometry.Vertex)selfsnap).getPosition(null);
				components.add(selfsnap);
			}
			if(selfsnap instanceof C3DBufferGeometry.Edge){
				final C3DBufferGeometry.Edge e = (C3DBufferGeometry.Edge)selfsnap;
				pos = e.getVertex(0).getPosition(null);
			}
			if(pos != null){
				final C3DBufferGeometry.Face face = this.firstCreatedGeometry.getComponents().getFaces()[0];
				final int numFaceSides = face.getEdgeCount();
				int vi;
				for(vi = 0; vi < numFaceSides; ++vi){
					final C3DBufferGeometry.Vertex thisv = this.firstCreatedGeometry.getVertex(face.getIndex(), vi);
					if(pos.distance(thisv.getPosition(null)) < 0.00001f){
						break;
					}
					components.add(thisv);
				}
				for(int k = numFaceSides - 1; k >= 0; --k){
					final C3DBufferGeometry.Vertex thisv = this.firstCreatedGeometry.getVertex(face.getIndex(), k);
					if(pos.distance(thisv.getPosition(null)) < 0.00001f){
						break;
					}
					components.add(thisv);
				}

				final IWorkbenchPart part = WorkbenchUtilities.getActivePart();
				final IUndoableOperation deleteOperation = EditOperations.deleteSelection(
					OperationManager.OP.COMMIT,
					(CEModel)td.getModel(),
					part, new EditOperations.DeleteSelectionState(
						(CEModel)td.getModel(),
						components.toArray()));
				// Queued rather than performed, so the merger runs it later in its own order.
				getOperationMerger().queuePartialOperation(deleteOperation);
			}
		}
		closePolygonAndHandleDonut();
	}

	@Override
	protected void resetWithoutOperationMerger(){
		this.addedPointsOnEdges = false;
		this.firstCreatedGeometry = null;
		this.tpState.reset();
		this.tpState.currentTangent = null;
		this.drawingType = DrawingType.Segment;
		this.changedAcceptDrawingResolution();
		((CEModel)td.getModel()).getUI().getScene().moveAllDynamicBufferObjectsToStatic();
		super.resetWithoutOperationMerger();
		this.updateTangentHandle();
	}

	@Override
	protected boolean handleKeyEvent(KeyEvent e){
		// A bare 'a' key toggles arc mode through the option row, which also refreshes the handle
		// and snapper via setDrawingType.
		if(e.keyCode == ARC_MODE_SHORTCUT && e.stateMask == 0){
			arcModeToolOption.setToggleValue(!arcModeToolOption.getToggleValue());
			return true;
		}
		return super.handleKeyEvent(e);
	}

	/**
	 * Switching mode refreshes the handle, wheel behaviour, snap features and option display in
	 * one place.
	 */
	private void setDrawingType(DrawingType type){
		this.drawingType = type;
		updateTangentHandle();
		changedAcceptDrawingResolution();
		setupSnapper();
		fireToolOptionsChanged();
	}

	private C3DBufferGeometry.Face getFirstSnappedFace(){
		return (C3DBufferGeometry.Face)getFirstSnapResults().getValidSnapFace();
	}

	/**
	 * Returns the geometry snapped by any stored snap, but never the shape being drawn.
	 */
	@Override
	protected CEGeometry getGeometryToSelectOnAddPoint(){

		CEGeometry target = getFirstSnappedGeometryAllsnaps();

		if(target == this.firstCreatedGeometry){
			target = null;
		}
		return target;
	}

	/**
	 * Searches the stored snap results in order and returns the first geometry found.
	 */
	private CEGeometry getFirstSnappedGeometryAllsnaps(){
		for(final SnapResults snaps : snapResults){
			final CEGeometry target = CESnapper.getSnappedGeometryAllSnaps(snaps);
			if(target != null){
				return target;
			}
		}

		return null;
	}

	private Vector3Df getFirstSnappedPosition(){
		return getFirstSnapResults().getSnapPosition();
	}

	/**
	 * The last vertex and last edge of the drawn geometry mark where the next piece attaches.
	 */
	private C3DBufferGeometry.Vertex getCurrentVertex(){
		return this.firstCreatedGeometry != null
			? this.firstCreatedGeometry.getVertex(this.firstCreatedGeometry.getVertexCount() - 1)
			: null;
	}

	private C3DBufferGeometry.Edge getCurrentEdge(){
		return this.firstCreatedGeometry != null
			? this.firstCreatedGeometry.getEdge(this.firstCreatedGeometry.getEdgeCount() - 1)
			: null;
	}

	private boolean drawingArc(){
		if(this.drawingType == DrawingType.Arc){
			return true;
		}
		return false;
	}

	@Override
	protected String getLengthConstraintToolOptionLabel(){
		return I18N.EDGE_LENGTH.value();
	}

	/**
	 * The fixed indices insert the length option at 4, arc mode at 5 and force new shape at 6, so
	 * the base class must supply at least two rows; with fewer, List.add throws
	 * IndexOutOfBoundsException.
	 */
	@Override
	public List<IToolOptionRow> getToolOptions(){
		final List<IToolOptionRow> options = new ArrayList<>();

		options.add(getSnappingToolOption());
		options.add(getSeparatorToolOption());
		options.addAll(super.getToolOptions());
		options.add(4, getLengthConstraintToolOption());
		options.add(5, arcModeToolOption);
		options.add(6, getForceNewShapeToolOption());
		options.add(automaticClosingToolOption);
		return options;
	}

	/**
	 * The value is the arc resolution and the toggle is arc mode. validate accepts any integer and
	 * clamping happens on set, while unparsable text leaves the value unchanged. The value is
	 * editable only while arc mode is on.
	 */
	private IToolOptionRow arcModeToolOption = new ToolOptionRow(
		I18N.ARC_MODE.value(),
		Character.toString(ARC_MODE_SHORTCUT),
		ARC_RESOLUTION_VALUE_TOOL_OPTION_ID,
		ARC_MODE_TOGGLE_TOOL_OPTION_ID){

		@Override
		protected void setStringValueImpl(String stringValue){
			try{
				final int resolution = Integer.parseInt(stringValue);
				currentArcResolution = MathUtilities.clamp(MIN_RESOLUTION,
					MAX_RESOLUTION,
					resolution);
				updateDrawingUI();
			}catch(final NumberFormatException e){
				// ignore and don't update the value
			}
		}

		@Override
		public Integer getValue(){
			return currentArcResolution;
		}

		@Override
		protected void setToggleValueImpl(boolean value){
			setDrawingType(value ? DrawingType.Arc : DrawingType.Segment);
		}

		@Override
		public boolean getToggleValue(){
			if(drawingType == DrawingType.Arc){
				return true;
			}
			return false;
		}

		@Override
		public boolean validate(String value){
			try{
				Integer.parseInt(value);
				return true;
			}catch(final NumberFormatException e){
				return false;
			}
		}

		@Override
		public boolean isEnabled(){
			return getToggleValue();
		}

		@Override
		public Type getType(){
			return Type.TOGGLE_AND_VALUE;
		}

		@Override
		public String getTextTooltip(){
			return createTooltip(I18N.RESOLUTION.value(),
				I18N.MOUSE_WHEEL.value());
		}
	};

	/**
	 * Only editable before the first point and without forceNewShape, so the choice cannot change
	 * mid-stroke.
	 */
	private IToolOptionRow automaticClosingToolOption = new ToolOptionRow(
		I18N.AUTOMATIC_CLOSING.value(),
		"",
		null,
		AUTOMATIC_CLOSING_TOGGLE_TOOL_OPTION_ID){

		@Override
		protected void setToggleValueImpl(boolean value){
			automaticClosing = value;
		}

		@Override
		public boolean getToggleValue(){
			return automaticClosing;
		}

		@Override
		public Type getType(){
			return Type.TOGGLE;
		}

		@Override
		public boolean isEnabled(){
			return numPointsPlaced() == 0 && !forceNewShape;
		}
	};

	/**
	 * Reports the straight distance from the previous point to the current point, also for arcs; 0
	 * before any point.
	 */
	@Override
	public float getConstrainableLength(){
		if(numPointsPlaced() > 0){
			final Vector3Df previousPoint = getPreviousPoint();
			return getCurrentPoint().distance(previousPoint);
		}
		return 0f;
	}

	@Override
	protected IToolOptionRow initForceNewShapeToolOption(){
		return new ToolOptionRow(
			I18N.FORCE_NEW_SHAPE.value(),
			null,
			"forceNewShape"){

			@Override
			protected void setToggleValueImpl(boolean value){
				forceNewShape = value;
			}

			@Override
			public boolean getToggleValue(){
				return forceNewShape;
			}

			@Override
			public Type getType(){
				return Type.TOGGLE;
			}
		};
	}

	/**
	 * True only with automatic closing on and forceNewShape off.
	 */
	private boolean canAutomaticClosingApply(){
		return !forceNewShape && automaticClosing;
	}

	/**
	 * Wraps the add-point operation and keeps the arc tangent in step with undo: dodo clears the
	 * handle tangent and undo restores the one captured when the operation was built. The inner
	 * undo runs only while points remain.
	 */
	private final class PolyDrawingToolOperation extends ShapeOperation {
		private final ShapeOperation drawingOp;
		private Vector3Df tangentBefore;

		public PolyDrawingToolOperation(CEModel model, String name){
			super(model != null ? model.getOrigin() : null, name);

			this.tangentBefore = tpState.currentTangent != null ? tpState.currentTangent.vec() : null;
			this.drawingOp = createAddPointOperation();
		}

		@Override
		public void dodo(){
			drawingOp.dodo();
			tpState.currentTangent = null;
		}

		@Override
		public void undo(){
			if(numPointsPlaced() > 0){
				drawingOp.undo();
			}
			tpState.currentTangent = tangentBefore != null ? tangentBefore.vec() : null;
		}
	}

	/**
	 * Makes firstCreatedGeometry undoable: dodo sets it and marks it open, undo clears it.
	 */
	private final class CreateFirstGeometryOperation extends ShapeOperation {
		private final CEGeometry firstGeometry;

		public CreateFirstGeometryOperation(CEGeometry firstGeometry){
			super(firstGeometry.getOrigin(), I18N.CREATE_SHAPE.value());
			this.firstGeometry = firstGeometry;
		}

		@Override
		public void dodo(){
			firstCreatedGeometry = firstGeometry;
			firstCreatedGeometry.setIsClosedPolygon(false);
		}

		@Override
		public void undo(){
			firstCreatedGeometry = null;
		}
	}

	/**
	 * Records a handle tangent change; both vectors are copied so later edits of the handle
	 * direction do not alter them, and both dodo and undo refresh the handle.
	 */
	private final class MoveTangentOperation extends ShapeOperation {
		private Vector3Df tangentBefore;
		private Vector3Df tangentAfter;

		public MoveTangentOperation(C3DOrigin<?> origin,
			Vector3Df tangentBefore,
			Vector3Df tangentAfter){
			super((C3DOrigin)origin, I18N.MOVE_TANGENT.value());
			this.tangentBefore = tangentBefore != null ? tangentBefore.vec() : null;
			this.tangentAfter = tangentAfter != null ? tangentAfter.vec() : null;
		}

		@Override
		public void dodo(){
			tpState.currentTangent = this.tangentAfter != null ? this.tangentAfter.vec() : null;
			updateTangentHandle();
		}

		@Override
		public void undo(){
			tpState.currentTangent = this.tangentBefore != null ? this.tangentBefore.vec() : null;
			updateTangentHandle();
		}
	}

	/**
	 * Per-piece record kept with the merger; see createOperationInfo for the layout. Arrays.asList
	 * makes the list fixed-size.
	 */
	private static final class OperationInfo implements OperationMerger.IOperationInfo {
		DrawingType type;
		List<Vector3Df> data;

		OperationInfo(DrawingType type,
			Vector3Df... positions){
			this.type = type;
			this.data = Arrays.asList(positions);
		}
	}

	/**
	 * initialTangent and normal come from geometry; currentTangent is set only by the handle and,
	 * when present, overrides initialTangent in getDir. reset does not clear currentTangent.
	 */
	private static class TangentPlaneState {
		Vector3Df initialTangent = DEFAULT_TANGENT;
		Vector3Df normal = Vector3Df.Y;
		Vector3Df currentTangent = null;

		void reset(){
			this.initialTangent = DEFAULT_TANGENT;
			this.normal = Vector3Df.Y;
		}

		boolean isValid(){
			return this.initialTangent != null && this.normal != null && !vectorIsZero(this.normal);
		}

		Vector3Df getDir(){
			return currentTangent != null ? currentTangent : initialTangent;
		}
	}

	@Override
	public void cancel() {
		// When every placed point sits on consecutive vertices of one existing geometry, the
		// collected operations are finalized before the base cancel runs.
		if(this.allPointsAreContiguousSnaps()) {
			finalizeUndoOperations();
		}		
		super.cancel();
	}

	/**
	 * True when every placed point matches a snap position and exactly one candidate geometry
	 * remains.
	 */
	private boolean allPointsSnapOnSameGeometry(List<SnapResults> currentSnaps, Set<IC3DGeometryContainer> snappedGeometriesIds, List<Vector3Df> placedPoints) {
		return allPlacedPointsSnap(currentSnaps, placedPoints)
			&& snappedGeometriesIds.size() == 1;
	}

	/**
	 * Is every placed point equal to the position of one of the snap results?
	 * */
	private boolean allPlacedPointsSnap(List<SnapResults> currentSnaps, List<Vector3Df> placedPoints) {
		// An empty list counts as not snapped, which also keeps contiguousPointsOnGeometry from
		// being called without points.
		if(placedPoints.size() == 0) return false;
		for(Vector3Df placedPoint : placedPoints) {
			// Positions are compared with equals, so a point must equal a snap position exactly.
			if(!currentSnaps.stream().anyMatch(s -> s.getSnapPosition().equals(placedPoint)))
				return false;
		}
		return true;
	}
	
	/**
	 * Walks the points in order, requiring each to be the exact position of a vertex joined by an
	 * edge to the vertex of the previous point.
	 */
	private boolean contiguousPointsOnGeometry(Collection<Vector3Df> placedPoints, CEGeometry geometry) {	
		if(placedPoints.size() == 1) {
			// only first point placed -> all contiguous
			return true;
		}
		
		// get first vertex and check if that vertex has a vertex equal to the next point
		var pointsIt = placedPoints.iterator();
		
		var previousVertex = getFirstVertex(pointsIt.next(), geometry.getGeometry());		
		if(previousVertex == null) return false;
		while(pointsIt.hasNext()) {
			var point = pointsIt.next();
			previousVertex = getVertexForNextPoint(point, previousVertex, geometry.getGeometry());
			if(previousVertex == null) return false;
		}		
		return true;
	}

	/**
	 * Returns the vertex across one of the edges from previousVertex whose position equals point
	 * exactly, or null.
	 */
	private C3DBufferGeometry.Vertex getVertexForNextPoint(Vector3Df point, C3DBufferGeometry.Vertex previousVertex, C3DBufferGeometry g) {		
		var previousVertexIndex = previousVertex.getIndex();
		var connectedEdges = g.findEdgesFromVertex(previousVertex, false);
		for(C3DBufferGeometry.Edge e : connectedEdges) {
			var opp = e.getOtherVertexPosition(previousVertexIndex);
			if(opp.equals(point))
				return e.getOtherVertex(previousVertexIndex);
		}
		return null;
	}

	/**
	 * Returns the first vertex, in component order, whose position equals point exactly, or null.
	 */
	private C3DBufferGeometry.Vertex getFirstVertex(Vector3Df point, C3DBufferGeometry g) {
		C3DBufferGeometry.Vertex firstVertex = null;
		for(C3DBufferGeometry.Vertex v : g.getComponents().getVertices()) {
			var pos = v.getPosition(null);
			if(!pos.equals(point)) continue;
			firstVertex = v;
			break;
		}		
		return firstVertex;
	}

	/**
	 * Copies the placed points in placement order.
	 */
	private List<Vector3Df> getPlacedPoints(){
		final int n = numPointsPlaced();
		final List<Vector3Df> points = new ArrayList<>(n);

		for(int i = 0; i < n; i++)
			points.add(getPoint(i));

		return points;
	}

	/**
	 * Checks whether all placed points lie on consecutive vertices of a single snapped geometry.
	 */
	private boolean allPointsAreContiguousSnaps(){

		// Check if all snapped against the same line
		final List<SnapResults> currentSnaps = this.snapResults.stream()
			.filter(s -> s.getSnapPosition() != null && s.getFirstSnapResult().getSnappedContainer() != null)
			.collect(Collectors.toList());

		// check that all geometries have additional points, to avoid checking against many lines
		final Set<IC3DGeometryContainer> snappedGeometries = currentSnaps.stream()
			.map(s -> s.getFirstSnapResult().getSnappedContainer())
			.filter(c -> c.getVertexCount() > this.numPointsPlaced())
			.collect(Collectors.toCollection(HashSet::new));

		final List<Vector3Df> placedPoints = this.getPlacedPoints();

		if(allPointsSnapOnSameGeometry(currentSnaps, snappedGeometries, placedPoints)){
			// only one geometry
			IC3DGeometryContainer snappedGeometry = snappedGeometries.iterator().next();
			// Non-CEGeometry containers cannot be walked by vertex, so they count as not
			// contiguous.
			if(!(snappedGeometry instanceof CEGeometry)) return false;
			return contiguousPointsOnGeometry(placedPoints, (CEGeometry)snappedGeometry);
		}
		return false;
	}	
}
