/*
 * Interactive rectangle drawing: the first release places a corner, the second fixes the first
 * edge, and the third fixes the width and finishes the shape with the quad's four corners. Each
 * mouse move updates the current point, rebuilds a preview (a line in the first stage, a
 * translucent quad with extension lines in the second) and redraws the scene. The preview nodes
 * are created once a point exists and disposed when the count drops back to zero. In the second
 * stage the overridden computePointAndSnapping tries a square corner first, then snap features on
 * either free corner, and otherwise keeps the cursor snaps. setupSnapper fills cornerSnapFeatures,
 * which trySnapCorner reads.
 */
package com.talmetra.ceshape.mouse;

import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.I18N;
import com.talmetra.ceshape.ShapeOperationsUtils;
import com.talmetra.ceui.tools.CESnapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.corebounce.collections.Tuple2;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DINode;
import org.corebounce.lib3d2.Line3Df;
import org.corebounce.lib3d2.attrib.C3DLineStyle;
import org.corebounce.lib3d2.attrib.C3DShineThrough;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.leaf.C3DLine;
import org.corebounce.lib3d2.leaf.C3DPoints;
import org.corebounce.lib3d2.leaf.C3DQuad;
import org.corebounce.lib3d2.snapper.ISnapConstraint;
import org.corebounce.lib3d2.snapper.SnapFeature;
import org.corebounce.lib3d2.snapper.SnapResult;
import org.corebounce.lib3d2.snapper.SnapResults;
import org.corebounce.lib3d2.ui.tools.ToolCursor;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.UIVector;

/**
 * Draw rectangle
 */
public final class RectangleTool extends AbstractDrawingTool {

    /**
     * Preview of the first edge, from the first point to the cursor; placeNextPoint reads its
     * endpoints to reject an edge that is too short.
     */
    private C3DLine                  line           = null;
    /**
     * Marker for the point moved by a length constraint; drawn only while a constraint is active.
     */
    private C3DPoints                constraintVertex = null;
    /**
     * Translucent fill of the rectangle; its points, in loop order, are what placeLastPoint passes
     * to finishShape.
     */
    private C3DQuad                  quad           = null;
    /**
     * Indices 0 to 3 outline the quad; 4 and 5 are extension lines along the second edge, through
     * edgePoint and corner1.
     */
    private C3DLine[]                quadLines      = new C3DLine[6];
    /**
     * Black markers for the points already placed.
     */
    private C3DPoints                quadVertices   = null;

    /**
     * Root of all preview nodes; null whenever no point is placed, which is how
     * updateLinesAndQuadObjects decides whether to build or dispose.
     */
    private C3DINode                 ui             = null;

    /**
     * Special snap features for the corner vertices of the in-progress quad. 
     */
    private Collection<SnapFeature> cornerSnapFeatures = null;

    @Override
    protected String getDrawOperationName() {
        return I18N.DRAW_RECTANGLE.value();
    }
    
    /**
     * Pressing the button places nothing; points are placed on release in end.
     */
    public boolean begin(UIVector e) {
        return true;
    }

    /**
     * Dragging is handled exactly like a move, so drag-to-draw and click-to-draw give the same
     * preview.
     */
    public void drag(UIVector e) {
        move(e);
    }

    public boolean move(UIVector e) {
        // The preview below reads the placed and current points, so the point update has to run
        // before it.
        updatePoint(e);
        updateDrawingUI();
        fireToolOptionsChanged();

        // Indicate whether mouse dragged enough to change rectangle
        moved = numPointsPlaced() == 0 ||
            getCurrentPoint().distance(getPreviousPoint()) > 0.0001f;

        // The moved flag set just above lets end ignore a release without motion, so clicking in
        // place after a placement adds no duplicate point.
        redrawScene(td);
        updateCursor(ToolCursor.RECT_TOOL, ToolCursor.RECT_TOOL_HORIZ);
        return true;
    }

    public void end(UIVector e) {
        if (!moved) {
            return;
        }

        // Refreshes the layer reference against the current model before any point is placed.
        layer = ShapeOperationsUtils.updateLayerReference(layer, (CEModel) td.getModel());

        c3dctx.enableViewFlagIfNotChecked("INITIAL_SHAPE");

        // After placing, move rebuilds the preview and snapper state for the new point count at
        // the same cursor position.
        placeNextPoint();
        move(e);
    }
    
    
    // -------------------
    // Build special quad
    // -------------------
    
    private static void computeLastCornersOfRectangle(Vector3Df firstPoint, Vector3Df edgePoint, Vector3Df cursorPoint, Vector3Df corner1a, Vector3Df corner2a) {
        // The corners come back through the out-parameters: corner2a sits beside firstPoint and
        // corner1a beside edgePoint, and the cursor's component along the edge is dropped.
        // Example: first (0,0,0), edge point (4,0,0), cursor (1,3,0) gives edge_norm (1,0,0) and
        // projection (1,0,0), so corner2 is (0,3,0) and corner1 is (4,3,0).
        Vector3Df tmp = cursorPoint.sub(firstPoint);
        Vector3Df edge = edgePoint.sub(firstPoint);
        Vector3Df edge_norm = edge.normalized();
        
        Vector3Df cursorPointProjected = edge_norm.mul(tmp.dot(edge_norm));
                
        // rectangle corner on the side of firstPoint
        Vector3Df c2Corner = cursorPoint.sub(cursorPointProjected);
        corner2a.set(c2Corner);
                
        // rectangle corner on the side of edgePoint
        Vector3Df c1Corner = c2Corner.add(edge);
        corner1a.set(c1Corner);
    }

    /**
     * Puts a point at the first edge's length from edgePoint, toward the cursor; the direction is
     * not forced perpendicular. Example: first (0,0,0), edge point (4,0,0), cursor (4,3,0) gives
     * (4,4,0).
     */
    private static Vector3Df computePotentialSquareCorner(Vector3Df firstPoint, Vector3Df edgePoint, Vector3Df cursorPoint) {
        Vector3Df edge = edgePoint.sub(firstPoint);
        
        // potential square corner next to edgePoint
        Vector3Df corner1 = cursorPoint.sub(edgePoint);
        corner1 = edgePoint.add(corner1.toLength(edge.length()), null);
        return corner1;
    }

    /**
     * Removes the cursor's component along the first edge, which leaves a point on the line
     * through firstPoint perpendicular to that edge. Example: first (0,0,0), edge point (4,0,0),
     * cursor (1,3,0) gives (0,3,0). Fed back into computeLastCornersOfRectangle, this point yields
     * the same corners as the raw cursor.
     */
    private static Vector3Df computePositionOnLastEdge(Vector3Df firstPoint, Vector3Df edgePoint, Vector3Df cursorPoint) {
        Vector3Df tmp = cursorPoint.sub(firstPoint);
        Vector3Df edge_norm = edgePoint.sub(firstPoint).normalize();
        
        // cursor projected onto the edge through firstPoint, perpendicular to the first edge
        Vector3Df cursorPointProjected = edge_norm.mul(tmp.dot(edge_norm));
        Vector3Df linePoint = cursorPoint.sub(cursorPointProjected);
        return linePoint;
    }
        
    @Override
    protected void updateDrawingUI() {
        // Objects first, so the position update always finds the nodes for the current stage.
        updateLinesAndQuadObjects();
        updateLinesAndQuadPositions();

    }
    
    /**
     * Line color switches to the constraint color while a length constraint is set, marking the
     * edge whose length is being fixed.
     */
    private void updateLinesAndQuadPositions() {
        boolean constrainedLength = constrLengthOption.hasLengthConstraint();
        final C3DColor lineColor = constrainedLength ? this.c3dctx.constraintColor : this.c3dctx.wireframeSelColor;

        // Stage one shows only the line, child 0; child 1, the quad, stays hidden.
        if (numPointsPlaced() == 1) {
            ui.getChild(0).enableRendering(true);
            ui.getChild(1).enableRendering(false);

            // line from first point to cursor
            Vector3Df first = getPoint(0);
            Vector3Df cursor = getPoint(1);

            // The cursor is pulled onto the constraint length along its direction from the first
            // point. Example: first (0,0,0), cursor (3,4,0), constraint 10 gives (6,8,0).
            if (constrainedLength) {
                Vector3Df cursorDiff = cursor.sub(first);
                cursorDiff = cursorDiff.toLength(this.constrLengthOption.getLengthConstraint());

                cursor.set(first).addEq(cursorDiff);

                // Draw from previous point to constraint point
                constraintVertex.clearPoints();
                constraintVertex.addPoint(cursor);
                
                // constraintVertex needs to be part of this ui to be drawn
                this.td.getUIRoot().drawRenderNodeOnTop(ui);
            }
            constraintVertex.enableRendering(constrainedLength);
            line.set(first, cursor);
            line.setColor(lineColor);

            quadVertices.clearPoints();
            // Only the first point gets a marker in this stage.
            quadVertices.addPoint(getFirstPoint());
        }
        else if (numPointsPlaced() == 2) {
            // quad from first point to cursor

            ui.getChild(0).enableRendering(false);
            // Stage two hides the line and shows the quad with its outline.
            ui.getChild(1).enableRendering(true);
            
            Vector3Df firstPoint = getPoint(0);
            Vector3Df edgePoint = getPoint(1);
            // The third point is the cursor position; computePointAndSnapping may already have
            // moved it onto the perpendicular through the first point.
            Vector3Df cursorPoint = getPoint(2);

            Vector3Df edge = edgePoint.sub(firstPoint);
            Vector3Df corner1 = new Vector3Df();
            Vector3Df corner2 = new Vector3Df();

            computeLastCornersOfRectangle(firstPoint, edgePoint, cursorPoint, corner1, corner2);

            // Both side edges are rescaled to the constraint length, from edgePoint and from
            // firstPoint, which keeps the quad rectangular. Example: edge (0,0,0)-(4,0,0), corners
            // (4,3,0) and (0,3,0), constraint 5 gives (4,5,0) and (0,5,0).
            if (constrainedLength) {
                // constrain last edge
                Vector3Df c2e = corner1.sub(edgePoint);
                corner1.set(edgePoint).addEq(c2e.toLength(this.constrLengthOption.getLengthConstraint()));

                Vector3Df c1e = corner2.sub(firstPoint);
                corner2.set(firstPoint).addEq(c1e.toLength(this.constrLengthOption.getLengthConstraint()));

                // Draw from previous point to constraint point
                constraintVertex.clearPoints();
                constraintVertex.addPoint(corner1);
            }
            constraintVertex.enableRendering(constrainedLength);


            // The order first, edge, corner1, corner2 walks the rectangle as a closed loop;
            // placeLastPoint and the outline lines rely on that order.
            quad.setPoint(0, firstPoint);
            quad.setPoint(1, edgePoint);
            quad.setPoint(2, corner1);
            quad.setPoint(3, corner2);

            quadLines[0].set(firstPoint, edgePoint);
            quadLines[1].set(edgePoint, corner1);
            quadLines[2].set(corner1, corner2);
            quadLines[3].set(corner2, firstPoint);

            // Unit direction of the second edge. Below 0.0001 it is set to zero rather than
            // divided, so both extension lines shrink to single points.
            Vector3Df dir = corner1.sub(edgePoint);
            float dirLen = dir.length();
            if (dirLen > 0.0001f) {
                dir.mulEq(1.0f / dirLen);
            } else {
                dir.set(0f, 0f, 0f);
            }
            // Each extension reaches three times the first edge's length, backward from edgePoint
            // and forward from corner1. Example: an edge of length 4 gives extensions of 12.
            final float dirScale = 3.0f * edge.length();
            quadLines[4].set(edgePoint, edgePoint.sub(dir.mul(dirScale)));
            quadLines[5].set(corner1, corner1.add(dir.mul(dirScale)));
            
            // Only the first two outline edges get a color here: the fixed first edge in wireframe
            // color and the edge being sized in the constraint-aware color.
            quadLines[0].setColor(this.c3dctx.wireframeColor);
            quadLines[1].setColor(lineColor);
            
            // Marks the first point and the previously placed point.
            quadVertices.clearPoints();
            quadVertices.addPoint(getFirstPoint());
            quadVertices.addPoint(getPreviousPoint());
        }
    }

    private void updateLinesAndQuadObjects() {
        // When the count drops back to zero, the preview is removed from the UI root before
        // disposal, and every field is cleared so the next build starts fresh.
        if (numPointsPlaced() == 0 && ui != null) {
            this.td.getUIRoot().removeRenderNode(ui);
            ui.disposeThisAndAllChildren();
            ui = null;

            line = null;
            constraintVertex = null;
            quad = null;
            for (int i=0; i < quadLines.length; ++i) {
                quadLines[i] = null;
            }
            quadVertices = null;
        }

        // Built once, when the first point appears; later moves only reposition these nodes.
        if (numPointsPlaced() > 0 && ui == null) {
            ui = new C3DShineThrough(0.2f);
            C3DLineStyle linesLS = new C3DLineStyle(1f);
            C3DLineStyle linkLS = new C3DLineStyle(1f);
            line = new C3DLine(this.c3dctx.wireframeSelColor);
            constraintVertex = new C3DPoints(this.c3dctx.constraintColor, CONSTRAINT_VERTEX_SCALE);
            // The quad is filled rather than drawn as a wireframe, with a quarter alpha of the
            // selection color.
            quad = new C3DQuad(new C3DColor(this.c3dctx.wireframeSelColor, 0.25f));
            quad.setWireframe(false);
            
            final C3DColor lineColor = new C3DColor(this.c3dctx.wireframeSelColor, 0.5f);
            // All six lines share one half-alpha color instance.
            for (int i=0; i < quadLines.length; ++i) {
                quadLines[i] = new C3DLine(lineColor);
            }
            ((C3DLineStyle) ui.add(linesLS)).add(line);
            // The order of adds fixes child indices: 0 is the line style wrapping the line, 1 is
            // the quad node. updateLinesAndQuadPositions toggles visibility by these indices.
            C3DINode quadColored = (C3DINode) ui.add(new C3DINode("quad"));
            quadColored.add(quad);
            ((C3DLineStyle) quadColored.add(linkLS)).add(quadLines);
            quadVertices = new C3DPoints(C3DColor.BLACK);
            ui.add(quadVertices, constraintVertex);

            td.getUIRoot().addRenderNode(ui);
        }
    }

    @Override
    protected void setupSnapper() {
        // Without a valid view no features are installed.
        if (!attachedToValidView()) {
            return;
        }
        
        // Cleared first, so that outside stage two no corner feature set is kept.
        cornerSnapFeatures = null;
        final CESnapper snapper = getSnapper();
        final List<SnapFeature> features = new LinkedList<>();

        int numPoints = numPointsPlaced();

        // Stage one anchors global axes, line projection, ortho and face/edge features at the
        // first point.
        if (numPoints == 1) {
            
            Vector3Df constraint_plane = this.drawingPlane.getPlaneNormal();
            Set faces = DrawingToolsUtils.getFacesForSnapFeatures(null, getFirstSnapResults(), constraint_plane);
            List edges = DrawingToolsUtils.getEdgesForSnapFeatures(getFirstSnapResults());

            CESnapper.addGlobalAxes(features, getFirstPoint(), this.c3dctx);
            
            CESnapper.addProjectionOnLineFeature(features, getFirstPoint());
            createOrthoFeatureForSnappedGuide(features, getFirstPoint());

            DrawingToolsUtils.createFeaturesForSnapper(features, faces, edges, getFirstPoint(), getFirstPoint(), this.c3dctx);
        }
        else if (numPoints == 2) {
            Line3Df line = new Line3Df(getPoint(0), getPoint(1));
            CESnapper.addStartLinePerpendicularAtLineEnds(features, line);
            
            // Taken before the guide features are added, so in trySnapCorner only the
            // perpendiculars at the first edge's ends count as corner features.
            cornerSnapFeatures = new LinkedList<>(features);
        }

        // Guide features are added in every stage; they are anchored to the first point only in
        // stage one.
        this.createFeaturesForGuides(features, numPoints, (numPoints == 1) ? getFirstPoint() : null);

        snapper.setSnapFeatures(features);
    }
    
    private SnapResults trySnapCorner(Vector3Df corner1, Supplier<Float> staticBound, ArrayList<SnapResult> buffer) {
        // The candidate corner is projected to screen space and snapped there as if the mouse were
        // at that spot.
        UIVector mousePosPtr = c3dctx.mapToViewport(corner1).getScreenPos();
        SnapResults possibleCornerSnaps = super.computePointAndSnapping(mousePosPtr, false);

        if (possibleCornerSnaps.isEmpty()) {
            return null;
        }

        assert(this.cornerSnapFeatures != null);
        
        // The first face result is kept even when no corner snap is accepted, so trySnapRectangle
        // can still add it to the cursor snaps.
        if (buffer != null) {
            // Store intersection snaps for later
            SnapResult firstSnappedFaceResult = CESnapper.getFirstSnappedFaceResult(possibleCornerSnaps);
            if (firstSnappedFaceResult != null) {
                buffer.add(firstSnappedFaceResult);
            }
        }

        // The first result that is a valid vertex snap or comes from a corner feature decides;
        // later results are not checked.
        for (SnapResult r : possibleCornerSnaps.combinedSnapResults) {
            SnapFeature feature = r.getSnapFeature();

            // only snap on corners; the first matching snap decides
            if (r.getValidSnapVertex() != null
                    || (feature != null && this.cornerSnapFeatures.contains(feature))
                    )
            {
                Vector3Df pos = r.getSnapPosition();

                // Don't reuse a point
                if (pos.distanceSquared(getPoint(0)) < 1e-6f
                        || pos.distanceSquared(getPoint(1)) < 1e-6f)
                {
                    return null;
                }

                float dist = c3dctx.mapToViewport(pos).getScreenPos().distanceSquaredSWT(mousePosPtr);
                // The snap must lie closer on screen to the corner than the bound; the negated
                // comparison also rejects a NaN distance. The whole result set is returned, not
                // just the matching entry.
                if (staticBound != null && !(dist < staticBound.get()))
                {
                    return null;
                }
                return possibleCornerSnaps;
            }
        }
        
        return null;
    }

    private SnapResults trySnapToSquare(Vector3Df cursorPoint, Supplier<Float> staticBound) {
        Vector3Df firstPoint = getPoint(0);
        Vector3Df edgePoint = getPoint(1);
        // trySnapRectangle passes the computed rectangle corner as cursorPoint, so this compares
        // that corner with the square corner.
        final Vector3Df corner1 = computePotentialSquareCorner(firstPoint, edgePoint, cursorPoint);
        // Check if the point-"edgePoint" is approximately of the same length
        final float square_tollerance = this.c3dctx.mapViewportToRenderScale(corner1, 14f);
        if (cursorPoint.distanceSquared(corner1) > square_tollerance * square_tollerance) {
            return null;
        }

        // With a bound from the cursor snaps, the square corner must also lie within that squared
        // screen distance.
        if (staticBound != null) {
            final UIVector cursorPtr = this.c3dctx.mapToViewport(cursorPoint).getScreenPos();
            final UIVector cornerPtr = this.c3dctx.mapToViewport(corner1).getScreenPos();
            if (cursorPtr.distanceSquaredSWT(cornerPtr) > staticBound.get()) {
                return null;
            }

        }

        List<ISnapConstraint> constraints = new ArrayList<>(1);
        // The result is held to the drawing plane only when a plane guess exists and planarity is
        // forced.
        if (this.drawingPlane.hasPlaneGuess() && this.drawingPlane.shouldForcePlanar()) {
            constraints.add(new ISnapConstraint.Plane(this.drawingPlane.getPlaneNormal(), this.drawingPlane.getPlaneDistance()));
        }
        
        SnapResults sr = this.td.getSnapper().computeSnaps(this.td, corner1, snapTargets, constraints);
        // A vertex snap at the square corner is appended, so the result is never empty and
        // highlights as a vertex.
        sr.add(new SnapResult(new Line3Df(corner1, corner1), null, SnapResult.SnapType.Vertex, true));
        
        // Every result is moved to the square corner, so whatever snapped nearby, the position
        // reported is the exact square.
        for (int i = 0; i < sr.size(); ++i) {
            SnapResult r = sr.getSnapResult(i);
            r.setSnapPosition(corner1);
        }
        return sr;
    }

    private SnapResults trySnapRectangle(Vector3Df cursorPoint, SnapResults possibleCursorSnaps, UIVector ptr) {
        // With snapping off, the cursor snaps pass through unchanged and no rectangle snap is
        // tried.
        if (!this.td.getSnapper().isEnabled(this.td.getOptions())) {
            return possibleCursorSnaps;
        }
        // check for square - square overrides other snapping
        Vector3Df corner1 = new Vector3Df();
        Vector3Df corner2 = new Vector3Df();
        computeLastCornersOfRectangle(getPoint(0), getPoint(1), cursorPoint, corner1, corner2);
        
        // The bound is null when there are no cursor snaps, which lifts the screen-distance
        // checks. Without a vertex or edge cursor snap it is Float.MAX_VALUE, so any corner snap
        // passes. Otherwise a corner snap must land closer to its corner than the cursor snap lies
        // to the pointer.
        Supplier<Float> staticBound = null;
        if (possibleCursorSnaps != null) {
            staticBound = new Supplier<Float>() {
                @Override
                public Float get() {
                    if (possibleCursorSnaps.getValidSnapVertex() == null
                            && possibleCursorSnaps.getValidSnapEdge() == null)
                    {
                        // Stop check by returning maximum distance.
                        return Float.MAX_VALUE;
                    }
                    final UIVector posPtr = RectangleTool.this.c3dctx.mapToViewport(possibleCursorSnaps.getSnapPosition()).getScreenPos();
                    return posPtr.distanceSquaredSWT(ptr);
                }
            };
        }
        
        SnapResults possibleSnap = trySnapToSquare(corner1, staticBound);

        if (possibleSnap != null) {
            // cursorPoint is changed in place; the caller goes on to project this moved point.
            cursorPoint.set(possibleSnap.getSnapPosition());
            highlightQuadSnap(getPoint(0), getPoint(1), possibleSnap);
            return possibleSnap;
        }
        
        // Collects the first face result from each corner attempt, for use if neither corner
        // snaps.
        ArrayList<SnapResult> intersectionResult = new ArrayList<>();
        
        // Other snap corner is already set, trying to snap first returned corner
        possibleSnap = trySnapCorner(corner1, staticBound, intersectionResult);
        
        // The second corner is tried only when the first yields nothing; each attempt fills
        // intersectionResult at most once.
        if (possibleSnap == null) {
            // Nothing was snappable, try the other corner
            possibleSnap = trySnapCorner(corner2, staticBound, intersectionResult);
        }

        if (possibleSnap == null) {
            possibleSnap = possibleCursorSnaps;
            // Each stored face becomes a plane from its normal and its first vertex; faces whose
            // plane test accepts the first point or corner1 are skipped. The others are appended
            // to both the cursor snaps and their combined list.
            for (SnapResult r : intersectionResult) {
                if (possibleCursorSnaps == null) {
                    // No cursor snaps to extend.
                    break;
                }
                C3DBufferGeometry.Face f = CESnapper.isFace(r.getValidSnapObject());
                Vector3Df normal = f.getNormal();
                ISnapConstraint.Plane plane = new ISnapConstraint.Plane(normal, f.getVertex(0).getPosition(null).dot(normal));
                
                if (plane.filterPoint(getPoint(0)) || plane.filterPoint(corner1)) {
                    // Line plane intersects one of the points.
                    continue;
                }
                possibleCursorSnaps.add(r);
                possibleCursorSnaps.combinedSnapResults.add(r);
            }
        } else {
            // A corner snap moves the cursor to the snapped position, which fixes the rectangle's
            // width.
            cursorPoint.set(possibleSnap.getSnapPosition());
        }

        getSnapper().highlightSnaps(possibleSnap, td);
        
        return possibleSnap;
    }
    
    private void highlightQuadSnap(Vector3Df firstPoint, Vector3Df edgePoint, SnapResults possibleSnap) {
        // The corners are rebuilt from the snapped position, so the highlighted face is the
        // rectangle that will be drawn.
        Vector3Df corner1 = new Vector3Df();
        Vector3Df corner2 = new Vector3Df();
        computeLastCornersOfRectangle(firstPoint, edgePoint, possibleSnap.getSnapPosition(), corner1, corner2);
        
        List<Vector3Df> quad = new ArrayList<>(4);
        quad.add(firstPoint);
        quad.add(edgePoint);
        quad.add(corner1);
        quad.add(corner2);

        getSnapper().highlightSnaps(possibleSnap, td);
        getSnapper().highlightFace(quad, td);
    }


    @Override
    protected Tuple2<SnapResults, Vector3Df> computePointAndSnapping(UIVector ptr) {
        Tuple2<SnapResults, Vector3Df> snapsAndPoint = super.computePointAndSnapping(ptr);
        
        // Rectangle snapping runs only in stage two without a length constraint; otherwise the
        // base result is returned as is.
        if (!constrLengthOption.hasLengthConstraint() && numPointsPlaced() == 2) {
            SnapResults snaps = snapsAndPoint.left;
            Vector3Df cursorPoint = snapsAndPoint.right;
            
            if (cursorPoint == null) {
                // When the base snapping gives no point, the cursor is mapped onto the drawing
                // plane or terrain; if that also fails, the snaps come back with a null point.
                cursorPoint = drawingPlane.mapCursorToPlaneOrTerrain(this.c3dctx, ptr, snapTargets);
            }
            
            if (cursorPoint == null) {
                return new Tuple2<>(snaps, cursorPoint);
            }
            
            snaps = trySnapRectangle(cursorPoint, snaps, ptr);
            
            // The returned point keeps only the width component, so the stored third point lies on
            // the perpendicular through the first point.
            Vector3Df linePoint = computePositionOnLastEdge(getPoint(0), getPoint(1), cursorPoint);
            return new Tuple2<>(snaps, linePoint);
        }
        
        return snapsAndPoint;
    }

    /**
     * The minimum sizes are checked on the preview geometry, which the move handled before
     * placement has just updated: an edge under 0.01 units, or a quad with either side under 0.01,
     * places nothing.
     */
    private void placeNextPoint() {
        if (numPointsPlaced() == 1) {
            Vector3Df firstPoint = this.line.getVec(0);
            Vector3Df edgePoint = this.line.getVec(1);
            if (edgePoint.distance(firstPoint) < 0.01f) {
                // Line is too short. Don't place.
                return;
            }
        } else
        if (numPointsPlaced() == 2) {
            // Quad is degenerate. Don't place.
            Vector3Df[] quadPoints = this.quad.getPoints();
            if (quadPoints[0].distance(quadPoints[1]) < 0.01f) {
                return;
            }
            if (quadPoints[1].distance(quadPoints[2]) < 0.01f) {
                return;
            }
        }

        // The third placement finishes the shape instead of adding a point.
        if (numPointsPlaced() == 2) {
            placeLastPoint();
            return;
        }
        
        // Reset so the next release counts only after the mouse has moved again.
        moved = false;
        addPoint();
        selectSnappedGeometry();  // auto-select first snap geometry
        // After the second point the length constraint becomes NaN, so the first edge's length
        // does not carry over to the width.
        if (numPointsPlaced() != 1) { // placed the second point
            constrLengthOption.setLengthConstraint(Float.NaN);
        }
        // The snapper is rebuilt for the new stage, which also refreshes cornerSnapFeatures.
        setupSnapper();
    }

    /**
     * place final point of quad
     */
    private void placeLastPoint() {
        // Without a view context the shape is not finished.
        if (this.c3dctx == null) {
            return;
        }

        Vector3Df[] quadPoints = this.quad.getPoints();
        assert(quadPoints[0].distance(quadPoints[1]) >= 0.01f);
        assert(quadPoints[1].distance(quadPoints[2]) >= 0.01f);

        // The four corners go in loop order: first point, edge point, corner1, corner2.
        this.finishShape(Arrays.asList(quadPoints));
    }

    @Override
    protected String getLengthConstraintToolOptionLabel() {
        return I18N.EDGE_LENGTH.value();
    }

    @Override
    public List<IToolOptionRow> getToolOptions() {
        final List<IToolOptionRow> toolOps = new ArrayList<>();

        toolOps.add(getSnappingToolOption());
        toolOps.add(getSeparatorToolOption());
        toolOps.addAll(super.getToolOptions());
        // Inserting at indices 4 and 5 needs the base list to add at least two rows after the
        // snapping row and the separator; with fewer, add throws IndexOutOfBoundsException.
        toolOps.add(4, getLengthConstraintToolOption());
        toolOps.add(5, getForceNewShapeToolOption());

        return toolOps;
    }

    @Override
    public float getConstrainableLength() {
        // Stage one reports the preview line's length, stage two the second outline edge (index
        // 1); before the preview exists, or in any other stage, it returns 0.
        int n = numPointsPlaced();
        if (n == 1 && this.line != null) {
            return this.line.getLength(0);
        }
        if (n == 2 && this.quadLines != null && this.quadLines[n-1] != null) {
            return this.quadLines[this.numPointsPlaced()-1].getLength(0);
        }
        return 0f;
    }
}
