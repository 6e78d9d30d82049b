/*
 * Push/pull tool that extrudes a face or edge of a shape. Mouse moves snap the pointer to faces or
 * edges and keep the best match as the hovered component, which the tool highlights and shows with
 * a snap cursor. When handles are rebuilt, the nested creator turns that component into a single
 * sphere handle at its centre, aligned to its normal or neighbour normals. Hover state and the
 * current handle are static, so the tool and the static creator share them. During begin and drag,
 * the tool passes the length constraint and the snapping and new-edge toggles to the handle, then
 * resets the constraint when the gesture finishes.
 */
package com.talmetra.ceshape.mouse;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.GeneralizedExtrudeOperation;
import com.talmetra.ceshape.I18N;
import com.talmetra.ceui.tools.ShortcutUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.corebounce.lib3d2.C3DDebugFunctions;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.Line3Df;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Component;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Edge;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Face;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Vertex;
import org.corebounce.lib3d2.snapper.SnapResult;
import org.corebounce.lib3d2.snapper.SnapResults;
import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.snapper.SnapTargets.SnapTarget;
import org.corebounce.lib3d2.ui.tools.ConstrainedLengthToolOption;
import org.corebounce.lib3d2.ui.tools.IConstrainedLengthProvider;
import org.corebounce.lib3d2.ui.tools.MultiHandleTool;
import org.corebounce.lib3d2.ui.tools.ToolCursor;
import org.corebounce.lib3d2.ui3d.IHandleCreator;
import org.corebounce.lib3d2.ui3d.IUI3DHandle;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoableOperation;

public final class ShapeExtrudeTool extends
		MultiHandleTool<CEModel> implements IConstrainedLengthProvider {
	/**
	 * Built by initSnapTargets in the constructor and passed to the snapper on each hover search.
	 */
	private SnapTargets snapTargets = null;

	// ctor
	public ShapeExtrudeTool() {
		super(new ExtrudeHandleCreator());
		constrLengthOption = new ConstrainedLengthToolOption(this);

		initSnapTargets();

	}

	/**
	 * Snapping is limited to shape faces, skips locked objects, and rejects vertices, so hover
	 * results can only be faces, edges or other non-vertex objects.
	 */
	protected void initSnapTargets() {
		snapTargets = new SnapTargets() {
			@Override
			public boolean isValidObject(IC3DIntersectableObject object,
					IC3DIntersectableObject nearTo) {
				if (object instanceof Vertex) {
					return false;
				}

				return true;
			}

		};
		snapTargets.snapTo(SnapTarget.SHAPE, SnapTarget.FACES)
				.disallowSnapToLocked();

	}

	// Member fields
	private static Component hoveredComponent = null;
	/**
	 * Set to the hovered component that was replaced, but only when the hover actually changes;
	 * the creator passes it to the handle when showSnapMid is requested.
	 */
	private static Component previousHoveredComponent = null;
	/**
	 * Static so that ExtrudeHandleCreator, a static nested class, can publish the handle it builds
	 * for the tool to use.
	 */
	private static UI3DAbstractExtrudeHandle extrudeHandle = null;
	private static final boolean CREATE_UNIT_TEST_DATA = false;

	private ConstrainedLengthToolOption constrLengthOption = null;

	// Tool options
	/**
	 * Distance constraint tool option (label) id
	 */
	public static final String DISTANCE_CONSTRAINT_VALUE_TOOL_OPTION_ID = "distanceConstraintValue";
	/**
	 * Distance constraint tool option (checkbox) id
	 */
	public static final String DISTANCE_CONSTRAINT_TOGGLE_TOOL_OPTION_ID = "distanceConstraintToggle";

	public static final String FORCE_NEW_EDGES_TOGGLE_TOOL_OPTION_ID = "pushPullForceNewEdgesToggle";
	public static final String SNAPPING_TOGGLE_TOOL_OPTION_ID = "pushPullSnappingToggle";

	/**
	 * Stored toggle states; the effective values also depend on modifier keys, see
	 * getSnappingOption and getForceNewEdgesOption.
	 */
	private static boolean snappingEnabled = true;
	private static boolean forceNewEdgesEnabled = false;

	// Methods
	private Vector3Df getSamplingPosOnComponent(Component component) {
		// For a face, uses the geometry's sampling position found with the convexifier; for an
		// edge, the midpoint of its two vertices; any other component gives null.
		if (component instanceof Face) {
			return component
					.getGeometry()
					.getSamplingPosOnFace(component.getIndex(), CEGeometry.theConvexifier);
		} else if (component instanceof Edge) {
			Edge edge = (Edge) component;

			// midpoint of the edge
			return edge.getVertex(0)
					.getPosition(null)
					.add(edge.getVertex(1).getPosition(null))
					.mulEq(0.5f);
		}

		return null;
	}

	@Override
	public void activate() {
		super.activate();
		setHoveredComponent(null);

		constrLengthOption.setLengthConstraint(Float.NaN);

		updateMoveCursor();
	}

	/**
	 * Among the snap results, picks the face or edge whose sampling position lies nearest its snap
	 * position, comparing squared distances. Scanning stops at the first result that is neither,
	 * so only the leading run of faces and edges is considered. For example, face results at
	 * distances 4 and 1 followed by a vertex choose the second face.
	 */
	public void setHoveredObject(SnapResults sr) {
		SnapResult bestSr = null;
		float smallestScreenSpaceDistance2 = Float.MAX_VALUE;
		for (int i = 0; i < sr.size(); ++i) {
			SnapResult currentSr = sr.getSnapResult(i);
			IC3DIntersectableObject curr = currentSr.getValidSnapObject();

			if (!(curr instanceof Face) && !(curr instanceof Edge)) {
				// stop at the first result that is neither a face nor an edge
				break;
			}

			Vector3Df samplingPos = getSamplingPosOnComponent((Component) currentSr
					.getValidSnapObject());

			// Faces and edges always give a position in getSamplingPosOnComponent, so null cannot
			// occur here.
			assert (samplingPos != null);

			float screenSpaceDistance2 = samplingPos.distanceSquared(currentSr
					.getSnapPosition());

			if (screenSpaceDistance2 < smallestScreenSpaceDistance2) {
				smallestScreenSpaceDistance2 = screenSpaceDistance2;
				bestSr = currentSr;
			}
		}

		if (bestSr != null) {
			setHoveredComponent((Component) bestSr.getValidSnapObject());
		} else {
			// When the snap ends on a Line3Df, the current hover is kept rather than cleared.
			if (!(sr.getValidSnapObject() instanceof Line3Df)) {
				// not constrained to distance from base hover face
				setHoveredComponent(null);
			}
		}
	}

	/**
	 * Stores the previous component and refreshes the UI only when the component changes, but
	 * always forwards the hover object to the 3D context when one exists.
	 */
	public void setHoveredComponent(Component component) {
		if (component != hoveredComponent) {
			previousHoveredComponent = hoveredComponent;
			hoveredComponent = component;

			ui.refresh(getAdvancedTD());
		}

		if (c3dctx != null) {
			c3dctx.setHoverObject(hoveredComponent);
		}
	}

	/**
	 * Re-resolves the hovered component against the current geometry and keeps the old reference
	 * when it can no longer be found.
	 */
	public void updateHoveredComponent() {
		if (hoveredComponent != null) {
			Component comp = getCurrentComponent(hoveredComponent);
			if (comp != null) {
				setHoveredComponent(comp);
			}
		}
	}

	/**
	 * Looks the component up again by index in its geometry (face index, or face index plus
	 * position within the face for edges), so stale references pick up current data. An index that
	 * no longer exists results in null.
	 */
	private static Component getCurrentComponent(Component comp) {
		try {
			if (comp instanceof Face) {
				Face face = (Face) comp;
				return comp.getGeometry().getFace(face.getIndex());
			} else if (comp instanceof Edge) {
				Edge edge = (Edge) comp;
				return comp.getGeometry().getEdge(edge.getFaceIndex(),
						edge.getRelativePositionInFace());
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}

		return null;
	}

	@Override
	public ToolCursor getDefaultCursor() {
		return ToolCursor.PUSHPULL_TOOL;
	}

	/**
	 * Snap cursor while a face or edge is hovered, plain push/pull cursor otherwise.
	 */
	private final void updateMoveCursor() {
		if (hoveredComponent != null) {
			td.setToolCursor(ToolCursor.PUSHPULL_TOOL_SNAP);
		} else {
			td.setToolCursor(ToolCursor.PUSHPULL_TOOL);
		}
	}

	private void findAndSetHoverComponent(UIVector m) {
		SnapResults sr = null;
		sr = td.getSnapper().snap(c3dctx, td, m,
				null, snapTargets);

		if (sr != null) {
			setHoveredObject(sr);
		}

		updateMoveCursor();
	}

	@Override
	public boolean move(UIVector m) {
		// The returned flag is true when the pointer is over a handle; in that case snapping is
		// cleared and the existing hover highlight is kept instead of searching again.
		C3DDebugFunctions.setCtx(td.getUIRoot(), c3dctx);

		boolean handleHover = super.move(m);

		if (handleHover) {
			td.getSnapper().unsnap(td);
			if (c3dctx != null) {
				c3dctx.setHoverObject(hoveredComponent);
			}
		} else {
			findAndSetHoverComponent(m);
		}
		// update tool options (e.g. distance)
		fireToolOptionsChanged();

		redrawScene(td);

		return handleHover;
	}

	@Override
	public boolean begin(UIVector m) {

		// Applied before super.begin so the handle starts the drag with the current constraint
		// value.
		if (extrudeHandle != null) {
			extrudeHandle.setLengthConstraint(constrLengthOption
					.getLengthConstraint());
		}
		boolean dragging = super.begin(m);
		fireToolOptionsChanged();

		return dragging;
	}

	@Override
	public void drag(UIVector m) {
		// Refreshed on every drag step so constraint edits and modifier-key changes during the
		// drag take effect right away.
		if (extrudeHandle != null) {
			extrudeHandle.setLengthConstraint(constrLengthOption
					.getLengthConstraint());

			extrudeHandle.setSnappingEnabled(getSnappingOption());
			extrudeHandle.setForceNewEdgesEnabled(getForceNewEdgesOption());
		}
		super.drag(m);
		fireToolOptionsChanged();
	}

	@Override
	public void cancel() {
		// After the handle is cancelled, all dynamic buffer objects in the scene are moved to
		// static; the handle and hover are then cleared so the next move starts fresh.
		super.cancel();
		if (extrudeHandle != null) {
			extrudeHandle.cancel();

			CEModel model = td.getModel();

			model.getUI().getScene().moveAllDynamicBufferObjectsToStatic();
		}

		extrudeHandle = null;
		setCurrentHandle(null);

		setHoveredComponent(null);

		updateMoveCursor();

		// TODO: this should probably be done by the length constraint tool
		// option
		constrLengthOption.setLengthConstraint(Float.NaN);

	}

	@Override
	public void accept() {
		super.accept();

		updateMoveCursor();

		// TODO: this should probably be done by the length constraint tool
		// option
		constrLengthOption.setLengthConstraint(Float.NaN);
	}

	@Override
	public void deactivate() {
		super.deactivate();

		td.getSnapper().unsnap(td);

		setHoveredComponent(null);

		// TODO: this should probably be done by the length constraint tool
		// option
		constrLengthOption.setLengthConstraint(Float.NaN);
	}

	@Override
	public void end(UIVector m) {
		// The sphere handle may have switched components during the drag; its current one becomes
		// the hover before super.end rebuilds handles, so the new handle sits on the extruded
		// result.
		boolean canShowPrevious = extrudeHandle instanceof ShapeExtrudeHandleSphere;

		// take over the component the handle currently works on
		if (extrudeHandle != null
				&& extrudeHandle instanceof ShapeExtrudeHandleSphere) {
			setHoveredComponent(((ShapeExtrudeHandleSphere) extrudeHandle)
					.getCurrentComponent());
		}

		super.end(m);

		// Snaps again at the release position so the hover matches the updated geometry.
		findAndSetHoverComponent(m);

		// TODO: this should probably be done by the length constraint tool
		// option

		constrLengthOption.setLengthConstraint(Float.NaN);
	}

	@Override
	public List<IToolOptionRow> getToolOptions() {
		List<IToolOptionRow> toolOptions = new ArrayList<IToolOptionRow>();

		ToolOptionRow snapping = null;

		ToolOptionRow forcenewedges = null;

		// Distance tool option
		toolOptions.add(getLengthConstraintToolOption(I18N.EXTRUDE_DIST.value()));
		// Each toggle row reads and writes the static stored state; the shown value includes the
		// modifier-key inversion.
		snapping = new ToolOptionRow(I18N.SNAPPING.value(),
				ShortcutUtilities.getSnappingShortcut(), null,
				SNAPPING_TOGGLE_TOOL_OPTION_ID) {
			@Override
			public Type getType() {
				return Type.TOGGLE;
			}

			@Override
			public boolean getToggleValue() {
				return getSnappingOption();
			}

			@Override
			public void setToggleValueImpl(boolean newState) {
				setSnappingOption(newState);
			}
		};
		toolOptions.add(snapping);
		forcenewedges = new ToolOptionRow(I18N.FORCE_NEW_EDGES.value(),
				ShortcutUtilities.getCtrlShortcut(), null,
				FORCE_NEW_EDGES_TOGGLE_TOOL_OPTION_ID) {
			@Override
			public Type getType() {
				return Type.TOGGLE;
			}

			@Override
			public boolean getToggleValue() {
				return getForceNewEdgesOption();
			}

			@Override
			public void setToggleValueImpl(boolean newState) {
				setForceNewEdgesOption(newState);
			}

			@Override
			public String getTooltip() {
				return ToolOptionRow.createTooltip(
						I18N.FORCE_NEW_SHAPE_TOOLTIP.value(),
						ShortcutUtilities.getCtrlShortcut());
			}

		};
		toolOptions.add(forcenewedges);

		return toolOptions;
	}

	private boolean getSnappingOption() {
		// The alternative modifier inverts the stored toggle: stored true with the modifier held
		// gives false, stored false with it held gives true.
		return snappingEnabled ^ td.getOptions().isAlternative();
	}

	private void setSnappingOption(boolean enabled) {
		snappingEnabled = enabled;
	}

	private boolean getForceNewEdgesOption() {
		// Same XOR rule as snapping, but using the second alternative modifier.
		return forceNewEdgesEnabled ^ td.getOptions().isAlternative2();
	}

	private void setForceNewEdgesOption(boolean enabled) {
		forceNewEdgesEnabled = enabled;
	}

	protected ToolOptionRow getLengthConstraintToolOption(String label) {
		return constrLengthOption.getLengthConstraintToolOption(label,
				ShapeExtrudeTool.DISTANCE_CONSTRAINT_VALUE_TOOL_OPTION_ID,
				DISTANCE_CONSTRAINT_TOGGLE_TOOL_OPTION_ID);
	}

	@Override
	public float getConstrainableLength() {
		// Returns 0 when no handle exists, for example before the first drag.
		return (extrudeHandle != null) ? extrudeHandle.getCurrentExtrudeDist()
				: 0.0f;
	}

	@Override
	public void setConstrainableLength(float length) {
		// make sure tool options is re-drawn
		fireToolOptionsChanged();
	}

	// HACK: make sure updated after undo/redo
	@Override
	public void notifyHistory(OperationManager.OP which, IUndoableOperation u) {
		// Clears the hover after any history change, since the hovered component may refer to
		// geometry that undo or redo has changed.
		setHoveredComponent(null);
	}

	private static class ExtrudeHandleCreator implements
			IHandleCreator<CEModel> {
		@Override
		public void create(CEModel model, Set<IC3DMutableObject> dirtyAabbs,
				List<IUI3DHandle> handles, boolean showSnapMid) {
			// NOTE: Hover component refreshed because it could have been
			// invalidated (e.g. by undo/redo)
			hoveredComponent = getCurrentComponent(hoveredComponent);

			// With no hovered component, no handle is created and extrudeHandle keeps its previous
			// value.
			if (hoveredComponent == null) {
				return;
			}

			Vector3Df extrudeCtrlPos = null;
			Vector3Df axisAlign = null;
			Vector3Df axisAlign2 = null;
			Vector3Df axisAlign3 = null;
			if (hoveredComponent instanceof Face) {
				Face hoverFace = (Face) hoveredComponent;
				axisAlign = hoverFace.getNormal();
				extrudeCtrlPos = hoveredComponent
						.getGeometry()
						.getSamplingPosOnFace(hoveredComponent.getIndex(),
								CEGeometry.theConvexifier);
			} else if (hoveredComponent instanceof Edge) {
				// Defaults to the Y axis for edges; when neighbour faces exist, this same vector
				// is reused as the accumulator and becomes their averaged, normalized normal.
				axisAlign = new Vector3Df(0.0f, 1.0f, 0.0f);
				Edge hoverEdge = (Edge) hoveredComponent;
				Vector3Df v0 = hoverEdge.getVertex(0).getPosition(null);
				Vector3Df v1 = hoverEdge.getVertex(1).getPosition(null);
				extrudeCtrlPos = v0.add(v1).mul(0.5f);
				List<Face> neighborFaces = C3DBufferGeometry.findFacesFromEdge(
						hoverEdge.getGeometry(), hoverEdge);

				// axisAlign2 and axisAlign3 copy the normals of the first and second neighbour
				// faces; with only one neighbour, axisAlign3 stays null.
				if (neighborFaces.size() > 0) {
					Vector3Df avg = axisAlign;
					avg.set(0.0f, 0.0f, 0.0f);

					int i = 0;
					for (Face curFace : neighborFaces) {
						Vector3Df faceNormal = curFace.getNormal();
						if (i == 0) {
							axisAlign2 = new Vector3Df(faceNormal);
						}
						if (i == 1) {
							axisAlign3 = new Vector3Df(faceNormal);
						}

						avg.add(faceNormal, avg);
						++i;
					}

					avg.normalize();
				}
			}

			ShapeExtrudeTool.extrudeHandle = new ShapeExtrudeHandleSphere(
					extrudeCtrlPos, axisAlign, axisAlign2, axisAlign3,
					hoveredComponent, hoveredComponent.getGeometry(),
					showSnapMid ? previousHoveredComponent : null);
			handles.add(extrudeHandle);

		}

	}

	private static GeneralizedExtrudeOperation.GeneralizedExtrudeState extrudeState;
}
