package com.talmetra.ceshape.mouse;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.I18N;
import com.talmetra.ceshape.ShapeOperations;
import com.talmetra.ceshape.ShapeOperationsUtils;
import com.talmetra.ceui.tools.AbstractEditTool;
import com.talmetra.ceui.tools.CESnapper;
import com.talmetra.ceui.tools.OperationMerger;
import com.talmetra.cga.UIDerivationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.corebounce.collections.Tuple2;
import org.corebounce.lib3d2.AdHocGuide;
import org.corebounce.lib3d2.C3DINode;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.Line3Df;
import org.corebounce.lib3d2.ShapeOperation;
import org.corebounce.lib3d2.attrib.C3DLineStyle;
import org.corebounce.lib3d2.attrib.C3DShineThrough;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.lib3d2.buffers.C3DMaterialUtilities;
import org.corebounce.lib3d2.leaf.C3DLine;
import org.corebounce.lib3d2.snapper.ISnapConstraint;
import org.corebounce.lib3d2.snapper.SnapFeature;
import org.corebounce.lib3d2.snapper.SnapResult;
import org.corebounce.lib3d2.snapper.SnapResults;
import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.state.C3DCameraState;
import org.corebounce.lib3d2.ui.NavigationActions;
import org.corebounce.lib3d2.ui.tools.ConstrainedLengthToolOption;
import org.corebounce.lib3d2.ui.tools.IConstrainedLengthProvider;
import org.corebounce.lib3d2.ui.tools.ToolCursor;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.hid.HIDTargetManager;
import org.corebounce.ui.hid.IEventGrabber;
import org.corebounce.ui.hid.ITargetToolDispatcher;
import org.corebounce.ui.hid.IToolKeyFilter;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Event;

public abstract class AbstractDrawingTool extends AbstractEditTool implements IToolKeyFilter, IConstrainedLengthProvider {
	public static final String LENGTH_CONSTRAINT_VALUE_TOOL_OPTION_ID = "lengthConstraintValue"; 
	public static final String LENGTH_CONSTRAINT_TOGGLE_TOOL_OPTION_ID = "lengthConstraintToggle"; 
	public static final String FORCE_PLANAR_TOGGLE_TOOL_OPTION_ID = "forcePlanarToggle"; 
	public static final String FORCE_NEW_SHAPE_TOGGLE_TOOL_OPTION_ID = "forceNewShape"; 
	private static final String SHAPE_SUB_TOOLBAR_ID = "toolbar:com.talmetra.ceshape.mouse.tooloptionsSubToolbar";

	
	
	
    // Keycodes for toggles are all [a-z0-9] characters, see SWT spec
	private static final char PLANAR_MODE_SHORTCUT = 't';

	protected static final int ANGLE_DELTA = 5;

	protected static final float CONSTRAINT_VERTEX_SCALE = 0.5f;

	protected C3DINode projectionLine; 

	private OperationMerger operationMerger = null;

    protected final DrawingPlaneHeuristic drawingPlane = new DrawingPlaneHeuristic();
	protected CELayer layer; 
    protected boolean moved = false;
	protected ConstrainedLengthToolOption constrLengthOption = null;	
    protected boolean checkConstraintForInvalidSnap = true;
    /**
     * Static, so the toggle is shared by every drawing tool instance.
     */
    protected static boolean forceNewShape = false;

    // Placed points; the last entry is the point currently being moved
    private final List<Vector3Df> points = new ArrayList<>();
    protected final List<SnapResults> snapResults = new ArrayList<>();
    
    
	public AbstractDrawingTool() {
		constrLengthOption = new ConstrainedLengthToolOption(this);
		// Runs after the length option exists, and resetPoints seeds both lists with one moving
		// entry.
		initSnapTargets();
		resetPoints();
	}

	
    
    /* ------------------- ACTIVATION -------------------*/

    public final boolean filterKeyEvent(final KeyEvent e) {
        return handleKeyEvent(e);
    }

    /**
     * ESC is consumed only to switch off an active length constraint. Otherwise it falls through
     * to the caller. The planar shortcut works only with no modifier keys held.
     */
    protected boolean handleKeyEvent(final KeyEvent e) {
		if(e.keyCode == SWT.ESC) {
			if(getLengthConstraintToolOption().getToggleValue()) {
				getLengthConstraintToolOption().setToggleValue(false); 
				return true;
			}
			return false;
		} else if(e.keyCode == PLANAR_MODE_SHORTCUT && e.stateMask == 0  ) {
			forcePlanarToolOption.setToggleValue(!forcePlanarToolOption.getToggleValue()); 
			return true;
		}
		return false;
	}

	protected abstract String getDrawOperationName(); 

	/**
	 * The finalize operation resets the drawing state when it runs and does nothing on undo. It is
	 * merged before everything is wrapped into one composite named by the subclass, so undoing a
	 * shape does not restore the points in progress.
	 */
	protected void finalizeUndoOperations() {
        // Not sure if this is the place for it, but do some cleanup
		FinalizeOperation finalizeOp = new FinalizeOperation((CEModel) td.getModel(), I18N.CREATE_SHAPE.value());
		getOperationMerger().performPartialOperation(finalizeOp);
		getOperationMerger().mergePartialOperations();
		getOperationMerger().convertToComposite(getDrawOperationName());
	}
	
    /**
     * Created lazily because td may not be attached yet. Callers must not reach this before td is
     * set, which the assert checks.
     */
    protected OperationMerger getOperationMerger() {
		if(operationMerger == null && td != null) {
			operationMerger = new OperationMerger((CEModel)td.getModel());
		}
		assert operationMerger != null;
		return operationMerger;
	}

    public void setConstrainableLength(float length) {
		updateDrawingUI();
		fireToolOptionsChanged(); 
    }
    
    
    
    
    /* ------------------- SNAPPING -------------------*/

    protected boolean isValidObjectForSnap(IC3DIntersectableObject object) {
    	// While the flag is true every object passes. Only snapConstrainedEnd clears it, so lines,
    	// vertices, edges and graph elements are dropped only for the constrained-end snap.
    	if(checkConstraintForInvalidSnap)
    		return true;

		// Do not snap lines and vertices. We may enable them later, either on demand or
    	// by always reupdating the constraint, but for the time being it causes odd effects
    	// to snap to a point in space rather than on something.
    	return !(object instanceof Line3Df) 
    			&& !(object instanceof C3DBufferGeometry.Vertex) 
    			&& !(object instanceof C3DBufferGeometry.Edge)
    			&& !(object instanceof CEGraphNode)
    			&& !(object instanceof CEGraphEdge)
    			;
    }
    
    /**
     * Faces of real C3DGeometry are rejected for snapping. Faces of
     * UIDerivationContext.C3DDummyGeometry still pass.
     */
    protected boolean isValidSnapInternal(IC3DIntersectableObject object, Vector3Df snapPosition) {
    	if(object instanceof C3DBufferGeometry.Component) {
    		// Disallow flat face snapping - only if the geometry is not temporary
    		C3DBufferGeometry.Component face = (C3DBufferGeometry.Component) object;
    		if(face.getContainer() instanceof C3DGeometry && !(face.getContainer() instanceof UIDerivationContext.C3DDummyGeometry))
    			return false;
    	}
    	return true;
	}
    
	protected void initSnapTargets() {
		// Delegates to overridable methods, so subclasses can change the snap filters without
		// replacing the targets.
		snapTargets = new SnapTargets() {
    		public boolean isValidObject(IC3DIntersectableObject object, IC3DIntersectableObject from) {
    			return isValidObjectForSnap(object);
    		}
    		public boolean isValidSnap(IC3DIntersectableObject object, Vector3Df snapPosition) {
    			return isValidSnapInternal(object, snapPosition);
    		}
    	};
    	snapTargets
	    	.snapToAll()
	    	.dontSnapTo(SnapTargets.SnapTarget.GRAPH)
	    	.allowDisable();
    	snapTargets.setEnabledSnappingTypes(AbstractEditTool.getEnabledSnappingTypes());
	}
    

	/* -------------------  TOOL SETUP -------------------*/
    
    @Override
    public void activate() {
    	resetPoints();
		operationMerger = new OperationMerger((CEModel) td.getModel());
		HIDTargetManager.getDefault().addEventGrabber(drawingResolutionChanger);
		setupSnapper();
	}

	@Override
    public void deactivate() {
        // The layer is cleared, so the next shape picks its layer again. The merger is dropped and
        // rebuilt on activation.
        HIDTargetManager.getDefault().removeEventGrabber(drawingResolutionChanger);
		reset();
        layer = null;
	    operationMerger = null;
	}

    @Override
    public void cancel() {
        // The operations are reverted before reset(), because reset() clears the merger's
        // operations.
        getOperationMerger().revertOperations( (IOperationHistoryListener)td );
        reset();
        redrawScene(td);
    }

    /**
     * Once points are placed, history events go to the merger and the drawing UI is rebuilt. With
     * no points placed the tool just resets.
     */
    public void notifyHistory(final OperationManager.OP op, IUndoableOperation operation) {
        if(c3dctx != null)
        	c3dctx.setHoverObject(null);
        if (numPointsPlaced() > 0) {
            getOperationMerger().notifyHistory(op, operation);
            updateDrawingUI();
            setupSnapper();
        } else {
            reset();
        }
    }
    
    protected void resetWithoutOperationMerger() {
    	td.getSnapper().unsnap(td);
        resetPoints();
		drawingPlane.reset();
        moved = false;
        constrLengthOption.setLengthConstraint(Float.NaN);
        updateDrawingUI();
        setupSnapper();
        updateLaserLine(null);
        updateProjectionLine(null, null);
    }

    protected void reset() {
    	resetWithoutOperationMerger();
		if(operationMerger != null)
			operationMerger.clearOperations();
    }
    
	protected final void updateProjectionLine(Vector3Df a, Vector3Df b) {
		// The line is shown only when both ends are known. Otherwise the node is removed from the
		// UI root and disposed, so it is rebuilt on next use.
		if(a != null && b != null) {
			if(projectionLine == null) {
				projectionLine = new C3DShineThrough(0.2f);

				C3DLineStyle ls = new C3DLineStyle(1.0f);
				C3DLine lines = new C3DLine(c3dctx.highlightColor);
				((C3DINode)projectionLine.add(ls)).add(lines);
			}
			// Relies on the node tree built above, shine-through, then line style, then line.
			// Changing that nesting breaks this lookup.
			C3DLine projectionLine2 = (C3DLine) ((C3DINode)projectionLine.getChild(0)).getChild(0);
			projectionLine2.set(a, b);
			td.getUIRoot().drawRenderNodeOnTop(projectionLine);
		} else {
			if(projectionLine != null) {
				td.getUIRoot().removeRenderNode(projectionLine);
				projectionLine.disposeThisAndAllChildren();
				projectionLine = null;
			}
		}
	}

	// optionally overridden by subclasses
    protected boolean acceptChangeToDrawingResolution() {
		return false;
	}
	
    protected void changeDrawingResolution(int i) {
	}

	protected final void hideDrawingUI() {
    	// The hover object is saved across unsnap and set back afterwards, so hiding the drawing
    	// UI keeps the current hover.
    	IC3DObject hoverObject = c3dctx.getHoverObject();
    	td.getSnapper().unsnap(td);
    	c3dctx.setHoverObject(hoverObject);
    	updateLaserLine(null);
    	updateProjectionLine(null, null);
    	setupSnapper();		
	}

	/**
	 * When the tool accepts resolution changes, camera forward and backward moves are added to the
	 * filtered navigation actions. Otherwise they are removed again.
	 */
	void changedAcceptDrawingResolution() {
		if (acceptChangeToDrawingResolution()) {
			NavigationActions.getFilteredActions().add(NavigationActions.CameraMoveDirection.BACKWARD);
			NavigationActions.getFilteredActions().add(NavigationActions.CameraMoveDirection.FORWARD);
		}
		else {
			NavigationActions.getFilteredActions().remove(NavigationActions.CameraMoveDirection.BACKWARD);
			NavigationActions.getFilteredActions().remove(NavigationActions.CameraMoveDirection.FORWARD);
		}
	}

	/* ------------------------- GEOMETRY CREATION FUNCTIONS --------------------*/

	protected final void createFeaturesForGuides(Collection<SnapFeature> features, int blocked, Vector3Df currentLocation) {
		// With planar mode forced and a plane guessed, the ad hoc guides are projected onto that
		// plane.
		if(drawingPlane.hasPlaneGuess() && drawingPlane.shouldForcePlanar())
			getSnapper()
				.createFeaturesOfProjectedAdHocGuides(features, currentLocation, c3dctx, 
					drawingPlane.getPlaneNormal(), drawingPlane.getPlaneDistance());
		else
			getSnapper()
				.createFeaturesOfAdHocGuides(features, currentLocation, c3dctx);
	}
	
	/**
	 * Only runs when the last placed point snapped to a Line3Df and a plane normal is known.
	 */
	protected final void createOrthoFeatureForSnappedGuide(Collection<SnapFeature> features, Vector3Df currentLocation) {
		SnapResults results = getLastPlacedSnapResults();
		if(results == null || !(results.getValidSnapObject() instanceof Line3Df))
			return;
		if(!drawingPlane.hasPlaneGuess() || drawingPlane.getPlaneNormal() == null)
			return;
		Vector3Df planeNormal = drawingPlane.getPlaneNormal();
		
		 // If we snapped on a guide line, also create an ortho guide
		for(int i = 0, s = results.size(); i < s; i++) {
			SnapResult snapResult = results.getSnapResult(i);
			SnapFeature feature = snapResult.getSnapFeature();
			if(feature == null 
					|| feature.snapFeatureType != SnapFeature.SnapFeatureType.GUIDE_LINE_EXTENSION
					|| snapResult.getValidSnapObject() == null)
				continue;
			// This is a guide snap
			assert feature.data instanceof AdHocGuide;
			Line3Df guideLine =((AdHocGuide)feature.data).getMainLine();
			
			// Only guide snaps within sqrt(0.001), about 0.032 units, of the guide line yield a
			// 90-degree feature against the snapped line.
			float sqDist = GeometryUtilities.squaredDistanceToLine(guideLine.getV0(), guideLine.getDir(), currentLocation);
			if(sqDist > 0.001f) // NOTE: If this does not actually help, to make it smooth analytical computation is required
				continue;
			Line3Df snappedLine = (Line3Df) snapResult.getValidSnapObject();
			CESnapper.addNinetyDegree(features, currentLocation, snappedLine.getV1(), snappedLine.getV0(), planeNormal, 
					c3dctx, SnapTargets.SnappingType.GUIDES, feature.data);						
		}
	}
	
	
	/**
	 * The length constraint is skipped for the first point because it needs a previous point. With
	 * a constraint the snapped or projected position is pulled onto a sphere around the previous
	 * point, e.g. prev (0,0,0), raw (3,4,0) and length 10 give (6,8,0). If no position can be
	 * found, the unconstrained snap results are returned with a null position.
	 */
	protected Tuple2<SnapResults,Vector3Df> computePointAndSnapping(UIVector screenPos) {
		Vector3Df pos;
		// Check if we have length constraint, and it does not apply to the first vertex
		if(numPointsPlaced() != 0 && constrLengthOption.hasLengthConstraint()) {
			// 1. Compute the unconstrained position (guide and construction)
			SnapResults r = computePointAndSnapping(screenPos, false);
			Vector3Df unconstrainedPos = r.getSnapPosition();
			if (unconstrainedPos != null)
				pos = drawingPlane.projectPointOnPlaneIfNecessary(unconstrainedPos);
			else
				pos = drawingPlane.mapCursorToPlaneOrTerrain(c3dctx, screenPos, snapTargets);
			if(pos == null)
				return new Tuple2<>(r, unconstrainedPos);
			
			// 2. Compute a position that conforms the length constraint
			Vector3Df prevPos = getPreviousPoint();
			pos = prevPos.add(pos.sub(prevPos).toLength(constrLengthOption.getLengthConstraint()));
			
			// 3. Now try snap it, prioritising a construction snap
			SnapResults solution_r = trySnapConstrainedEnd(pos, r);
			return new Tuple2<>(solution_r, pos);
		}
		
		// Otherwise just compute the point and snapping according to given settings
		SnapResults r = computePointAndSnapping(screenPos, true);
		return new Tuple2<>(r, r.getSnapPosition());
	}

	
	protected SnapResults computePointAndSnapping(UIVector screenPos, boolean updateUI) {
		// 1. List required constraints. Add any planar constraint if we have one
		List<ISnapConstraint> constraints = null;
		if(drawingPlane.hasPlaneGuess() && drawingPlane.shouldForcePlanar()) {
			constraints = new ArrayList<>(1);
			constraints.add(new ISnapConstraint.Plane(drawingPlane.getPlaneNormal(), drawingPlane.getPlaneDistance()));
		}
		// NOTE: Could add guide snapping support to treat guide geometry as fixed placed. ideally should be disable in ortho guide case.
		// 2. Compute snapping at given screen position
		SnapResults r = getSnapper().computeSnaps(c3dctx, td, screenPos, constraints, snapTargets);
		if (updateUI) {
			td.getSnapper().highlightSnaps(r, td);
		}
		return r;
	}

	/**
	 * Snaps the length-constrained position alone. The snap filter is switched on and feature
	 * snapping is switched off, so only faces are candidates. Feature snapping is restored only if
	 * it was on before, and the filter is always set back to true afterwards.
	 */
	private SnapResult snapConstrainedEnd(Vector3Df pos) {
		UIVector screenPos = c3dctx.mapToViewport(pos).getScreenPos();
		checkConstraintForInvalidSnap = false;
		boolean snapFeaturesEnabled = snapTargets.isSnappingTo(SnapTargets.SnapTarget.FEATURES);
		snapTargets.dontSnapTo(SnapTargets.SnapTarget.FEATURES);

		SnapResults r = computePointAndSnapping(screenPos, false);

		if(snapFeaturesEnabled)
			snapTargets.snapTo(SnapTargets.SnapTarget.FEATURES);
		checkConstraintForInvalidSnap = true;

		// possible snaps are limited to faces, and only the first that is not infinite is returned, otherwise null
		return CESnapper.getFirstSnappedFaceResult(r);
	}
	
	private SnapResults trySnapConstrainedEnd(Vector3Df pos, SnapResults snapResults) {
		if(!td.getSnapper().isEnabled(td.getOptions()))
			return snapResults;
		
		// NOTE: this function should run cast a ray starting from heuristics and search only on drop masks.
		// If it really wanted to snap to edge, it should request to see if a line is within an orientation threshold. 
		// And then request the closest point on that line. It should only capture the snap if that is within reasonable 
		// distance. Otherwise fallback to the heuristics pos.
		
		// Now see if we can snap to something with the computed position as snap position.
		SnapResult constrSnapR = snapConstrainedEnd(pos);
		if(constrSnapR != null) {
			// All geoms have faces
	        C3DBufferGeometry.Face f = CESnapper.isFace(constrSnapR.getValidSnapObject());
	        // If we have, check if the computed position can fit on a plane with either the exact result, or something approximate
	        Vector3Df n = f.getNormal();
	        ISnapConstraint constr = new ISnapConstraint.Plane(n, f.getVertex(0).getPosition(null).dot(n));
		    // filterPoint returns false when the point lies on the face plane. Only then is the
		    // face snap forced into the results. It is added to the combined results only if they
		    // are empty or already lead with a face.
		    if(!constr.filterPoint(pos)) { 
		    	// It fits, so do snapping by force on the exact result 
				snapResults.add(constrSnapR);
				if (snapResults.combinedSnapResults.isEmpty() || snapResults.combinedSnapResults.get(0).getSnapFace() != null) 
					snapResults.combinedSnapResults.add(constrSnapR);
		    }
		} 

		getSnapper().highlightSnaps(snapResults, td);

		return snapResults;
	}


    protected abstract void setupSnapper();


    /* ------------------- DRAWINGUI -------------------*/
    
    protected abstract void updateDrawingUI();

    protected final void updatePoint(UIVector screenPos) {
    	// Compute point and snap, which applies forced length constraints and priortised construction behaviour
    	Tuple2<SnapResults,Vector3Df> point_r = computePointAndSnapping(screenPos);
    	Vector3Df pos = point_r.right;

		if (pos != null)
			pos = drawingPlane.projectPointOnPlaneIfNecessary(pos);
		else
			pos = drawingPlane.mapCursorToPlaneOrTerrain(c3dctx, screenPos, snapTargets);
		if(pos != null)
			getCurrentPoint().set(pos);
		
		// Every snap result is given the final, possibly projected, position before the results
		// are stored as the current ones.
		for(SnapResult sr : point_r.left.getList())
            sr.setSnapPosition( getCurrentPoint() );
            
        getCurrentSnapResults().set( point_r.left );
                
		// Passing a null pos clears the projection line.
		updateProjectionLine(pos, drawingPlane.getPositionOnTerrain(c3dctx, pos));
	}
	
    protected final void updateCursor(ToolCursor cursor, ToolCursor cursorForced) {
		if (drawingPlane.shouldForcePlanar()) {
			td.setToolCursor(cursorForced);
		} else {
			td.setToolCursor(cursor);
		}
	}

	/* -------------------  GEOMETRY BOOKKEEPING -------------------*/

	protected final CEGeometry getFirstSnappedGeometry() {
		return CESnapper.getSnappedGeometry( getFirstSnapResults().getFirstSnapResult() );
	}
    
	protected final SnapResults getFirstSnapResults() {
		return snapResults.get(0);
	}

    protected final SnapResults getCurrentSnapResults() {
		return snapResults.get( snapResults.size() - 1 );
	}

	/**
	 * Returns null until at least one point is placed, because the last entry is the moving one.
	 */
	protected final SnapResults getLastPlacedSnapResults() {
		return snapResults.size() > 1 ? snapResults.get( snapResults.size() - 2 ) : null;
	}
    
	protected final Vector3Df getFirstPoint() {
		return points.get(0);
	}

	/**
	 * Needs at least one placed point. With only the moving entry this index is -1.
	 */
	protected final Vector3Df getPreviousPoint() {
		return points.get( points.size() - 2 );
	}

	protected final Vector3Df getCurrentPoint() {
		return points.get( points.size() - 1 );
	}

	protected final Vector3Df getPoint(int i) {
		return points.get( i );
	}

	/**
	 * dodo changes the point lists right away. The UI and snapper are refreshed later by
	 * notifyHistory, not here.
	 */
	protected final void addPoint() {
		ShapeOperation operation = createAddPointOperation();
		getOperationMerger().performPartialOperation(operation);
		getOperationMerger().mergePartialOperations();
		// updateDrawingUI() and setupSnapper() are left to notifyHistory()
	}

	protected ShapeOperation createAddPointOperation() {
		assert points.size() > 0 && snapResults.size() > 0;
		
		return new AddPointOperation(getCurrentPoint(), getCurrentSnapResults());
	}
	
	protected CEGeometry getGeometryToSelectOnAddPoint() {
		return getFirstSnappedGeometry();
	}
	
	/**
	 * Skipped in force-new-shape mode. The snapped geometry is selected only if it lives on the
	 * current layer.
	 */
	protected void selectSnappedGeometry() {
		if (forceNewShape)
			return;
		CEGeometry selection = getGeometryToSelectOnAddPoint();
		if(selection != null && selection.getLayer() == layer)
			selectShape(selection);
	}
    
	protected void selectShape(CEGeometry selection) {
        ((CEModel)td.getModel()).getSelectionProvider().setSelection( new LeadStructuredSelection(Collections.singleton(selection), selection));
	}
    
	/**
	 * Keeps the current moving point and its snap results as the single remaining entry, so the
	 * cursor position survives a reset. On first use both lists are empty, so a fresh zero vector
	 * and an empty SnapResults are used instead.
	 */
	protected final void resetPoints() {
		Vector3Df cur = points.isEmpty() ? new Vector3Df() : getCurrentPoint();
		points.clear();
		points.add(cur);
		SnapResults curRes = snapResults.isEmpty() ? new SnapResults() : getCurrentSnapResults();
		snapResults.clear();
		snapResults.add(curRes);
		assert points.size() == snapResults.size();
	}
	
	protected final int numPointsPlaced() {
		return points.size() - 1;
	}


	/**
	 * Every entry, including the moving one, must have a result on this face's container, either
	 * on the face itself or on an edge or vertex next to it. An entry with no results fails the
	 * check.
	 */
	protected boolean allSnappedToFace(C3DBufferGeometry.Face face) {
		// Iterate over the results
	 	for(SnapResults singleResults : snapResults) {
	 		boolean contains = false;
	 		for( SnapResult singleResult : singleResults.getList() ) {
	 			// Check that container matches
				if(singleResult.getSnappedContainer() != face.getContainer())
					continue;
				if(singleResult.getValidSnapFaceComponent() != null && singleResult.getValidSnapFaceComponent().getIndex() == face.getIndex()) {
					contains = true;
					break;
				}
				// Check whether the face index is within the set of indices 
				if(ShapeOperationsUtils.getFaceIdx(singleResult.getValidSnapEdgeComponent(), singleResult.getValidSnapVertexComponent()).contains(face.getIndex())) {
					contains = true;
					break;
				}
	 		}
	 		if(!contains)
				return false;
		}
		return true;
	}
	
	/**
	 * Not a hole when there is no face, when the face's layer has a group hierarchy lock, or when
	 * any point lies off the face. Otherwise the polyline must lie inside the face.
	 */
	protected boolean isDonut(C3DBufferGeometry.Face f, Supplier<List<Vector3Df>> lineSupplier) {
		if(f == null)
			return false;
		CEGeometry g = (f.getContainer() instanceof CEGeometry) ? (CEGeometry)f.getContainer() : null;
		if(g != null && g.getLayer() != null && g.getLayer().getGroupHierarchyLockState())
			return false;
		if(!allSnappedToFace(f))
			return false;
		C3DBufferGeometry.Face actualFace = f.getGeometry().getFace(f.getIndex());
		return DrawingToolsUtils.isPolylineInsideFaceCapped(lineSupplier.get(), actualFace, false);		
	}

	/** If the geometry references a valid layer, and we allow to use that geometry's layer, put the new shape there,
	 *  otherwise put it to the currently selected layer.
	 *  If there is still no layer, use the layer of the snapped geometry, or else the highest visible mesh layer.
	 */
	protected void updateLayerReferenceWithSnappedGeometry(CEGeometry snappedGeometry, boolean allowUsingSnappedGeometryLayer) {
		// NOTE: If this transform leads to a layered structure with isolation we do not consider it at all
		// The layer isolation hack must be controlled by those tools that make sense to do it

		if(allowUsingSnappedGeometryLayer) {
			layer = snappedGeometry.getLayer();
		} else if(ShapeOperationsUtils.getSelectedLayer((CEModel) td.getModel()) != null) {
			layer = ShapeOperationsUtils.getSelectedLayer((CEModel) td.getModel());
		}
		if(layer != null)
			return;
	
		if(snappedGeometry != null) {
			layer = snappedGeometry.getLayer();
		} else {
			layer = ShapeOperationsUtils.getHighestVisibleMeshLayer((CEModel) td.getModel());
		}
	}
	
	protected void finishShape(List<Vector3Df> polygonOut) {
		int polySize = polygonOut.size();

        // TODO: We may have a texcoord snap /w a tex transform

		// Store texcoords if the face we snap to have any
		C3DBufferGeometry.Face f = forceNewShape ? null : CESnapper.getFirstSnappedFace(getFirstSnapResults());
		float[] texcoords = null;
		int matIdx = -1;
		// Texcoords are taken only when the container has more than one vertex attribute. Four
		// points give 8 texcoord floats and 12 position floats.
		if(f != null && f.getContainer().getVertexAttr().length > 1) {
			texcoords = new float[polySize * 2];
			for(int i = 0; i < polySize; i++) {
				// NOTE: There is some issue with interpolating at an edge or a vertex
				Vector3Df uv = f.interpolateTexcoord(polygonOut.get(i));
				texcoords[i * 2 + 0] = uv.c[0];
				texcoords[i * 2 + 1] = uv.c[1];
			}
			matIdx = C3DMaterialUtilities.getMaterialIndex(f.getContainer().getFaces()[1], f.getIndex());
		}

		float[] positions = new float[polySize * 3];
		for(int i = 0; i < polySize; i++) {
			positions[i * 3 + 0] = polygonOut.get(i).x();
			positions[i * 3 + 1] = polygonOut.get(i).y();
			positions[i * 3 + 2] = polygonOut.get(i).z();
		}

        CEGeometry snappedGeometry = forceNewShape ? null : CESnapper.getSnappedGeometryAllSnaps( getFirstSnapResults() );
		// Returns before any operation runs, so no shape is created on generated geometry.
		if(snappedGeometry != null && ShapeOperationsUtils.isGenerated(snappedGeometry)) {
			// Generated geometry is left untouched
			return;
		}

		// Decide storage layer
		boolean isHole = isDonut(f, () -> polygonOut);
		updateLayerReferenceWithSnappedGeometry(snappedGeometry, isHole);

		// Add the new shape
		ShapeOperations.CreateShapeState createShape = null;
		if(texcoords != null) {
			assert f != null;
			CEGeometry.Material m = matIdx >= 0 ? (CEGeometry.Material) f.getContainer().getMaterials()[matIdx] : null;
			createShape = new ShapeOperations.CreateShapeState((CEModel) td.getModel(), layer, positions, texcoords, m);
		} else {
			createShape = new ShapeOperations.CreateShapeState((CEModel) td.getModel(), layer, positions);
		}
		getOperationMerger().performPartialOperation(createShape);
		ShapeOperations.ClosePolygonAlignNormalsCombineState closeShape = new ShapeOperations.ClosePolygonAlignNormalsCombineState(createShape.getGeometry(), 
				C3DCameraState.getNegatedViewVectorRelative(c3dctx, createShape.getGeometry().getVertexPosition(0).c), snappedGeometry, 
				// Note: We let the close operation fill the face unless this is a hole
				true, !isHole
				);
		getOperationMerger().performPartialOperation(closeShape);
			
		// Select the geometry that we have just added
		selectShape(closeShape.getNewGeometry());
		
		// If we are on isolation, add it there too
		if(snappedGeometry != null) {
  			addToIsolationAllContexts((CEModel)td.getModel(), closeShape.getNewShapes(), Collections.singleton(snappedGeometry));
  		}
		if(c3dctx.isolationEnabled) {
			c3dctx.addToIsolation(closeShape.getNewShapes());
		}

		// isDonut is true only when f is non-null, so f.getIndex() is safe here.
		if(isHole) {
			ShapeOperations.SetHoleState setHole = new ShapeOperations.SetHoleState(  
					closeShape.getNewGeometry(), closeShape.getNewFaceIndex(snappedGeometry, f.getIndex()), closeShape.getNewFaceIndex(createShape.getGeometry(), 0), true );
			getOperationMerger().performPartialOperation(setHole);
		}
		
		// Runs last so the reset happens after the shape, the selection and any hole marker are in
		// place.
		finalizeUndoOperations();
	}


    /* ------------------- TOOL OPTIONS --------------------*/
    private static IToolOptionRow getSubToolBar() {
    	return new ToolOptionRow() {
    		public IToolOptionRow.Type getType() { return IToolOptionRow.Type.TOOLBAR; } 
    		public String getToolbarId() { return SHAPE_SUB_TOOLBAR_ID; }
    	};
    }
	public List<IToolOptionRow> getToolOptions() {
		List<IToolOptionRow> opts = new ArrayList<>(3);
		// Make room for additional toggles - these are inserted at new row
		opts.add(getSubToolBar());
		opts.add(getSeparatorToolOption());
		opts.add(getForcePlanarToolOption());

		return opts;
	}

	protected IToolOptionRow getForcePlanarToolOption() {
		return forcePlanarToolOption;
	}
	
    private IToolOptionRow forcePlanarToolOption = new ToolOptionRow(I18N.FORCE_PLANAR.value(), Character.toString(PLANAR_MODE_SHORTCUT), null, FORCE_PLANAR_TOGGLE_TOOL_OPTION_ID) {
    	protected void setToggleValueImpl(boolean selected) {
    		DrawingPlaneHeuristic.setMode(selected);
    		getSnapper().unsnap(td); 
    		// In case an operation is ongoing, there may be active features, so we correct this way 
    		setupSnapper();
    	};
    	@Override
    	public boolean getToggleValue() {
    		return drawingPlane.shouldForcePlanar();
    	}
    	public Type getType() { return Type.TOGGLE; }
    };


	protected abstract String getLengthConstraintToolOptionLabel();
    protected IToolOptionRow getLengthConstraintToolOption() {
    	return constrLengthOption.getLengthConstraintToolOption(getLengthConstraintToolOptionLabel(), LENGTH_CONSTRAINT_VALUE_TOOL_OPTION_ID, LENGTH_CONSTRAINT_TOGGLE_TOOL_OPTION_ID);
    }
    public float getConstrainableLength() {
    	return 0.0f;
    }
    
    private final IEventGrabber drawingResolutionChanger = new IEventGrabber() {
		@Override
		public boolean handle(MouseEvent e, State state, int type) {
			return false;
		}
		@Override
		public boolean handle(KeyEvent e, int type) {
			if(!acceptChangeToDrawingResolution())
				return false;
			// Arrow keys act on key release. Up lowers the value by 5 and down raises it by 5.
			if(type == SWT.KeyUp) {
				int CELL_SCALING = 5;
				if (e.keyCode == SWT.ARROW_UP) {
					changeDrawingResolution(-CELL_SCALING);
					return true;
				} else if (e.keyCode == SWT.ARROW_DOWN) {
					changeDrawingResolution(CELL_SCALING);
					return true;
				}
			}
			return false;
		}
		@Override
		public boolean handle(Event e) {
			if(!acceptChangeToDrawingResolution())
				return false;
			if(e.type == SWT.MouseWheel) {
				int WHEEL_SCALING = 5;
				// A negative wheel count raises the value by 5 and a positive one lowers it by 5.
				changeDrawingResolution(e.count < 0 ? WHEEL_SCALING : -WHEEL_SCALING);
			}
			return true;
		}
	};

	// Force new shape toggle
	private IToolOptionRow forceNewShapeToolOption = initForceNewShapeToolOption(); 
	protected IToolOptionRow initForceNewShapeToolOption() {
		return new ToolOptionRow(I18N.FORCE_NEW_SHAPE.value(), null, FORCE_NEW_SHAPE_TOGGLE_TOOL_OPTION_ID) {
	    	protected void setToggleValueImpl(boolean selected) {
	    		forceNewShape = selected;
	    	};
	    	@Override
	    	public boolean getToggleValue() {
	    		return forceNewShape;
	    	}
	    	public Type getType() { return Type.TOGGLE; }
	    };
	}
	protected IToolOptionRow getForceNewShapeToolOption() {
		return forceNewShapeToolOption;
	}

	@Override
	public void attachToolDispatcher(ITargetToolDispatcher tgt) {
		super.attachToolDispatcher(tgt);
		
		refreshCommand("com.talmetra.ceui.commands.toggleSnappingType");
	}
	
	/* ------------------- OPERATIONS -------------------*/

    private final class FinalizeOperation  extends ShapeOperation {
		public FinalizeOperation(CEModel model, String name) {
			// With no model, the operation is created with a null origin.
			super(model != null ? model.getOrigin() : null, name);
		}
		@Override
		public void dodo() {
			AbstractDrawingTool.this.resetWithoutOperationMerger();
		}
		@Override
		public void undo() {
		}
	}
    
	// NOTE: AddPoint and AbstractDrawingTool are tightly coupled, so it is ok
	// to make this an inner class. In fact it is nice to have the actual content
	// in the operation class.
    public final class AddPointOperation extends ShapeOperation {

    	private Vector3Df pointToAdd = null;
    	private SnapResults snapsToAdd = new SnapResults();
    	
    	public AddPointOperation(Vector3Df posToAdd, SnapResults snapResultsToAdd) {
			super(null, I18N.INSERT_VERTEX.value());
			pointToAdd = posToAdd.vec();
			snapsToAdd.set(snapResultsToAdd);
		}
    	
		/**
		 * Overwrites the moving entry with the clicked point, then appends a new moving entry, so
		 * the lists grow by one and stay equal in size. With the lists never empty, idx is the
		 * index of the moving entry, e.g. before the first click points=[cursor], idx=0, and after
		 * dodo points=[p, p] with numPointsPlaced()==1.
		 */
		@Override
		public void dodo() {
			// We place the point at the position where we click and it is a click and drag operation
			int idx = numPointsPlaced();
			drawingPlane.addNewPoint(idx, pointToAdd, snapsToAdd);

			if(idx >= 0) {
				points.set(idx, pointToAdd.vec());
				snapResults.set(idx, snapsToAdd);
			}
			points.add(pointToAdd.vec());
			snapResults.add(new SnapResults());
			assert points.size() == snapResults.size();
		}
		@Override
		public void undo() {
			// Removes the last placed point and keeps the moving entry at the end, e.g. points=[a,
			// b, c, m] gives k=3 and removes index 2, leaving [a, b, m]. Nothing happens when no
			// point is placed, and the drawing plane only drops a point while at most three are
			// placed.
			int k = numPointsPlaced() ;
			if(k < 1)
				return;
			if(k <= 3) {
				drawingPlane.removeLastPoint();
			}
			points.remove(--k);
			snapResults.remove(k);
			assert points.size() == snapResults.size();
		}
    }

}
