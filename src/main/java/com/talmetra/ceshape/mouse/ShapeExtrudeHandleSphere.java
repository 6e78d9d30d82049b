/*
 * Drives a drag handle that extrudes one face, edge or vertex of a buffer geometry along one of
 * several candidate axes. begin calls initUIlines to build AxisDescriptors, drop ones that are too
 * close or give the same extrude result, draw an arrow per axis and collect per-axis snap targets
 * sorted by snap distance. Each drag calls pickAxis to choose the axis nearest the mouse ray, then
 * extrude undoes the last GeneralizedExtrudeState, builds a new one, applies the snapped or
 * length-constrained offset and redoes it. end commits the last state unless the mouse barely
 * moved, cancel undoes it, and both set dragEnded so later begin, drag and end calls return at
 * once. writeTestData and writeXml dump meshes and extrude parameters to an XML file and OBJ
 * files.
 */
package com.talmetra.ceshape.mouse;

import static org.corebounce.math.MathUtilities.deg2rad;

import com.esri.renderer.IRenderer.DepthFunc;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.IRenderer.PolygonMode;
import com.esri.renderer.tools.MatricesStack;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGeometry.Material;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.guides.CEGuide;
import com.talmetra.cemodel.guides.CEGuideLayer;
import com.talmetra.ceshape.ExtrudeOperations;
import com.talmetra.ceshape.GeneralizedExtrudeOperation;
import com.talmetra.ceshape.GeneralizedExtrudeOperation.Connectivity;
import com.talmetra.ceshape.GeneralizedExtrudeOperation.GeneralizedExtrudeState;
import com.talmetra.ceshape.GeneralizedExtrudeOperation.NewFaceDesc;
import com.talmetra.ceshape.Planef;
import com.talmetra.ceshape.ShapeOperationsUtils;
import com.talmetra.ceui.tools.CESnapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.media.opengl.GL4;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IntList;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DINode;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.attrib.C3DDepthMode;
import org.corebounce.lib3d2.attrib.C3DLineStyle;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Component;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Edge;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Face;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Vertex;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.IC3DBufferObject;
import org.corebounce.lib3d2.leaf.C3DLine;
import org.corebounce.lib3d2.leaf.C3DLine.DrawStyle;
import org.corebounce.lib3d2.misc.C3DGLSLProgram;
import org.corebounce.lib3d2.misc.C3DShaderRegistry;
import org.corebounce.lib3d2.preferences.PreferenceConstants;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui.tools.ToolCursor;
import org.corebounce.lib3d2.ui3d.UI3DAbstractAffineHandle;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager.OP;
import org.corebounce.ui.hid.UIVector;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds the state shared across one begin, drag and end sequence: the candidate axes, the live
 * extrude state, the start and current positions, and the snap and constraint settings.
 */
public class ShapeExtrudeHandleSphere extends UI3DAbstractExtrudeHandle {
	
	/**
	 * Screen size of the handle: intersects accepts the mouse within S * 0.5 = 8 pixels of the
	 * projected position, and render draws spheres whose radius is half of S mapped to render
	 * scale.
	 */
	private static final float S = 16.0f;
	/**
	 * Current handle position; extrude resets it to positionStart and then adds the applied
	 * offset, but only while an extrude state exists.
	 */
	Vector3Df position = new Vector3Df();
	/**
	 * Handle position captured in begin; axis lines, pick distances and snap distances are all
	 * measured from it.
	 */
	Vector3Df positionStart = new Vector3Df();
	/**
	 * Mouse position at begin; end cancels instead of committing when the release is less than 3
	 * units from it.
	 */
	UIVector positionStartScreenspace = UIVector.ZERO;
	/**
	 * Normal that orients the candidate axes (each arrow is flipped onto its side) and defines
	 * snap planes for face extrudes.
	 */
	Vector3Df normalAvg = new Vector3Df();
	/**
	 * May be null; for an edge each non-null normal adds in-face directions perpendicular to the
	 * edge.
	 */
	Vector3Df normal1;
	Vector3Df normal2;
	Vector3Df averageTrafoDir;
	 boolean dragEnded = false;
	 /**
	  * Live extrude state, undone and rebuilt on every extrude; it stays null when the shape is
	  * generated and is cleared by end and cancel.
	  */
	 GeneralizedExtrudeState extrudeState;
	 /**
	  * Absolute edge index for an edge, plain index otherwise; passed as the component index to
	  * every GeneralizedExtrudeState and used to refetch edges and vertices after an extrude.
	  */
	 int startIndex;
	 
	 /**
	  * Package-level access to the live state, which is null before begin, for generated shapes
	  * and after end or cancel.
	  */
	 GeneralizedExtrudeState getExtrudeState() {
		 return extrudeState;
	}
	public int getStartIndex() {return startIndex;}
	 
	/**
	 * startComponent never changes; currentComponent is reset to it before each extrude and then
	 * replaced from the remapped index.
	 */
	final Component startComponent;
	final Component previousComponent;
	Component currentComponent;
	C3DBufferGeometry shape;
	/**
	 * Axis chosen on the previous drag; pickAxis lets it win even when the mouse projects
	 * backwards along it, and lets it win outright when the ray passes within the handle radius.
	 */
	AxisDescriptor prevAxis = null;
	AxisDescriptor currentAxis = null;
	boolean prevIsForceFaces;
	boolean snappingEnabled = true;
	boolean forceNewShapesEnabled = false;
	/**
	 * NaN means no constraint; otherwise extrude uses its absolute value with the sign of the
	 * dragged distance and skips snapping.
	 */
	float lengthConstraint = Float.NaN;
	float currentExtrudeDist = 0;
	/**
	 * Fraction of the viewport width used as arrow length; with a 1000 pixel wide viewport the
	 * arrows span 180 pixels mapped to render scale.
	 */
	float lineLengthFactor = 0.18f;
	/**
	 * Arrow colors: normal-aligned directions, world-aligned directions, and high-threshold
	 * directions, which also switch the extrude threshold.
	 */
	private static C3DColor colorNormalAligned = new C3DColor(PreferenceConstants.HIGHLIGHT_COLOR);
	private static C3DColor colorAxisaligned = C3DColor.GREEN;
	private static C3DColor colorHT = new C3DColor(0, 200, 255);
	/**
	 * Faint line from the axis origin to the picked point, shown only while the mouse projects
	 * forward along the chosen axis.
	 */
	C3DLine secondaryAlphaLine = null;
	List<C3DLine> edgeHighlightLines = new ArrayList<C3DLine>();
	/**
	 * Parent of the edge highlight lines; it is part of the node returned by getRenderNode.
	 */
	C3DDepthMode edgeHighlightRoot = new C3DDepthMode(true);

	/**
	 * Connectivity captured in the constructor, before any extrude, and passed to every trial
	 * extrude in generateExtrudeAlgoOutput.
	 */
	private Connectivity initialConnectivity;

	private List<AxisDescriptor> axes = new ArrayList<AxisDescriptor>();
	private final C3DLineStyle lineStyle = new C3DLineStyle(2.0f, C3DLineStyle.WidthMode.ABSOLUTE);
	/**
	 * Root of the handle lines; every arrow added to lineStyle is drawn 2 pixels wide.
	 */
	C3DINode handleUiRoot = new C3DINode(		"",	new C3DNode[]{lineStyle});
	/**
	 * Threshold handed to GeneralizedExtrudeState for axes marked highTreshhold; all other axes
	 * pass 1.
	 */
	float threshold = 70;
	/**
	 * Static scratch vectors, shared by all instances, that avoid allocations in intersects,
	 * pickAxis, initEdgeHighlightLines and extrude.
	 */
	private static Vector3Df[] tmpVecsIntersects = {new Vector3Df(), new Vector3Df(), new Vector3Df()};
	private static Vector3Df[] tmpVecsDrag = {new Vector3Df(), new Vector3Df(), new Vector3Df(), new Vector3Df(), new Vector3Df(), new Vector3Df()};
	private static Vector3Df[] tmpInitEdgeHighlightLines = {new Vector3Df(), new Vector3Df()};
	private static Vector3Df[] tmpVecsExtrude = {new Vector3Df()};
	Vector3Df currentTrafo = new Vector3Df();
	//temp vec
	static final Vector3Df UP = new Vector3Df(0, 1, 0);
	static final Vector3Df tmp3 = new Vector3Df();
	static Vector3Df tmp1 = new Vector3Df();
	private static final Vector3Df tmpP2 = new Vector3Df();
	
	/**
	 * Keeps its own copies of position and normal; normal1, normal2 and the components are stored
	 * as given.
	 */
	public ShapeExtrudeHandleSphere(Vector3Df position, Vector3Df normal, Vector3Df normal1, Vector3Df normal2, Component component, C3DBufferGeometry shape, Component previousComponent ) {
		this.position.set(position);
		this.normalAvg.set(normal);
		this.normal1 = normal1;
		this.normal2 = normal2;
		this.startComponent = component;
		this.shape = shape;
		this.positionStart.set(position);
		this.currentComponent = startComponent;
		this.previousComponent = previousComponent;
		// Taken here, before any extrude changes the shape, so trial extrudes start from the
		// original topology.
		initialConnectivity = new Connectivity(shape.getComponents());
		startIndex = startComponent instanceof Edge ? ((Edge)startComponent).getAbsoluteIndex() : startComponent.getIndex();
		// axes is still empty at this point, so this only resets the secondary line.
		clearUILines();
	}  

	/**
	 * Removes each axis arrow from lineStyle and disposes it, disposes the secondary line, and
	 * empties axes, which also drops their snap lists.
	 */
	void clearUILines() {
		for (AxisDescriptor axis : axes) {
			if(axis.line == null) continue;
			lineStyle.remove(axis.line);
			axis.line.dispose();
			axis.line = null;
		}
		lineStyle.remove(secondaryAlphaLine);
		if(secondaryAlphaLine != null) {
			secondaryAlphaLine.dispose();
		}
		secondaryAlphaLine = null;
		axes.clear();
	}
	
	/**
	 * Runs a throwaway extrude along dir and keeps only its new zero faces and initial face
	 * planes; it never calls dodo, so the geometry is not changed, and initUIlines compares these
	 * outputs between axes.
	 */
	AlgoOutput generateExtrudeAlgoOutput(AbstractToolDispatcher<?> toolDispatcher, Vector3Df dir, boolean ht) {
		GeneralizedExtrudeState geState = new GeneralizedExtrudeState((CEGeometry) startComponent.getContainer(), getObjectType(), 
			getCurrentComponentIndex(), ht ? threshold : 1, sholdForceFaces(), getPreviousObjectType(), getPreviousComponentIndex(), -1 , false, true, true, initialConnectivity);
		geState.setReverseInitialFaces(true);
		geState.extrude(dir);
		AlgoOutput out = new AlgoOutput();
		out.newZeroFaces = geState.getNewZeroFaces();
		out.newFacePlanes = geState.getInitialNewFacePlane();
		return out;
	}
	
	/**
	 * Builds the candidate axes for the start component, filters them, drops high-threshold axes
	 * whose result matches a plain axis, creates the arrows and gathers snap targets; the order of
	 * these steps matters because filtering sets render offsets that the arrows use.
	 */
	void initUIlines(C3DContext renderContext, AbstractToolDispatcher<?> toolDispatcher, UIVector mousePos) {
		// Cosines of 10, 2 and 70 degrees, about 0.985, 0.9994 and 0.342; a larger |dot| means a
		// smaller angle.
		final float threshCos = (float) Math.cos(deg2rad(10));
		final float treshParallel = (float) Math.cos(deg2rad(2));
		final float ht = (float) Math.cos(deg2rad(70));

		clearUILines();
		float W = 10;
		
		Vector3Df start = new Vector3Df();
		Vector3Df end = new Vector3Df();
		end.set(positionStart);

		// start and end are overwritten with the view ray through the projected start position;
		// filterAxes then receives end for its alpha test and its offset direction.
		renderContext.getViewRay(renderContext.mapToViewport(end).getScreenPos(), start, end);

		float screenPixWidth = renderContext.getViewport().getSize().getGL().x();
		// multiplied by a factor to ensure, that the line stops before the tool
		// is reached
		float lineLength = renderContext.mapViewportToRenderScale(position, screenPixWidth * lineLengthFactor);
		// 10 viewport units at positionStart in render scale; filterAxes shifts near-parallel axes
		// sideways by this much so their arrows stay apart.
		float handleRadius = renderContext.mapViewportToRenderScale(positionStart,W);

		Vector3Df tmp = new Vector3Df();
		if (startComponent instanceof Face) {
			// The normal axis is skipped when the normal is within 2 degrees of vertical, because
			// the up axis added next covers it.
			if (Math.abs(normalAvg.dot(Vector3Df.Y)) < treshParallel) {
				axes.add(new AxisDescriptor(normalAvg, colorNormalAligned, false,
						ToolCursor.PUSHPULL_TOOL_SNAP, AxisType.EXTRUDE_FACE_NORMAL));
			}

			tmp.set(0.0f, 1.0f, 0.0f);
			axes.add(new AxisDescriptor(tmp, colorAxisaligned, false, ToolCursor.PUSHPULL_TOOL_SNAP,  AxisType.EXTRUDE_UP));
			Face face = (Face) startComponent;
			//add ht dirs:
			List<Vector3Df> htExtrudeDircs = ExtrudeOperations.ExtrudeFaceState.calcPossibleHtExtrudeDirections(
					ExtrudeOperations.ExtrudeFaceState.classifyVertices(face, face.getNormal(), false, true), (CEGeometry) shape.getContainer(), face.getNormal());
			for(Vector3Df dir : htExtrudeDircs) {
				axes.add(new AxisDescriptor(dir.normalize(), colorHT, true, ToolCursor.PUSHPULL_TOOL_SNAP, AxisType.EXTRUDE_FACE_SMART));
			}
			
			// Horizontal part of the normal: (0.6, 0.8, 0) gives (1, 0, 0); a vertical normal
			// gives a zero vector, which the length check keeps out.
			tmp.set(normalAvg);
			tmp.c[1] = 0;
			tmp.normalize();
			if (tmp.length() > 0) {
				axes.add(new AxisDescriptor(tmp, colorAxisaligned, false, ToolCursor.PUSHPULL_TOOL_SNAP, AxisType.EXTRUDE_HORIZ));
			}

			// normal is horizontal: show the first axis as axis aligned
			if (Math.abs(normalAvg.dot(tmp)) > treshParallel) {
				axes.get(0).col = colorAxisaligned;
				axes.get(0).cursor = ToolCursor.PUSHPULL_TOOL_SNAP;
			}

			// Face mode: drops directions more than 70 degrees from the normal and merges ones
			// within 10 degrees.
			filterAxes(axes, normalAvg, threshCos, treshParallel, ht, handleRadius, end, false);
		} else if (startComponent instanceof Edge) {
			// Up is added twice, once as a plain axis and once as a high-threshold axis;
			// filterAxes keeps both and offsets one when they overlap.
			Vector3Df edgeDirection = ((Edge) startComponent).getDirection(null);
			Vector3Df up = new Vector3Df(0, 1, 0);
			axes.add(new AxisDescriptor(up, colorAxisaligned, false, ToolCursor.PUSHPULL_TOOL_SNAP, AxisType.EXTRUDE_EDGE_UP));
			axes.add(new AxisDescriptor(up, colorHT, true, ToolCursor.PUSHPULL_TOOL_SNAP, AxisType.EXTRUDE_FACE_SMART));
			if(normal1 != null) {				
				// normal1 × edge lies in the first face's plane and is perpendicular to the edge,
				// so the edge slides along that face.
				Vector3Df projEdgeDirection1 = normal1.cross(edgeDirection, null).normalize();
				axes.add(new AxisDescriptor(projEdgeDirection1, colorHT, true, ToolCursor.PUSHPULL_TOOL_SNAP, AxisType.EXTRUDE_FACE_SMART));
				axes.add(new AxisDescriptor(projEdgeDirection1, colorNormalAligned, false, ToolCursor.PUSHPULL_TOOL_SNAP, AxisType.EXTRUDE_EDGE_ALONG_FACE));
			}
			if(normal2 != null) {
				Vector3Df projEdgeDirection2 = normal2.cross(edgeDirection, null).normalize();
				axes.add(new AxisDescriptor(projEdgeDirection2, colorHT, true, ToolCursor.PUSHPULL_TOOL_SNAP, AxisType.EXTRUDE_FACE_SMART));
				axes.add(new AxisDescriptor(projEdgeDirection2, colorNormalAligned, false, ToolCursor.PUSHPULL_TOOL_SNAP, AxisType.EXTRUDE_EDGE_ALONG_FACE));
			}
			if(normalAvg != null) {
				axes.add(new AxisDescriptor(normalAvg, colorHT, true, ToolCursor.PUSHPULL_TOOL_SNAP, AxisType.EXTRUDE_FACE_SMART));
				axes.add(new AxisDescriptor(normalAvg, colorNormalAligned, false, ToolCursor.PUSHPULL_TOOL_SNAP, AxisType.EXTRUDE_EDGE_AVG_NORMAL));
			}
			// True when both adjacent normals are within about 8 degrees of each other; then
			// directions nearly perpendicular to normal1 are removed as well.
			boolean twoNormalsX = normal1 != null && normal2 != null && normal1.dotAbs(normal2) > 0.99f;
			Iterator<AxisDescriptor> it = axes.iterator();
			//filter edge direction
			while (it.hasNext()) {
				AxisDescriptor desc = it.next();
				// Drops directions within about 11.5 degrees of the edge (|dot| > 0.98), since
				// moving an edge along itself gives no extrude.
				if (desc.dir.dotAbs(edgeDirection) > 0.98 || (twoNormalsX && desc.dir.dotAbs(normal1) < 0.01f)) {
					it.remove();
				}
			}
			filterAxes(axes, normalAvg, threshCos, treshParallel, ht, handleRadius, end, true);

		} else if (startComponent instanceof Vertex) {
			// A vertex gets the three world axes, all marked high-threshold.
			axes.add(new AxisDescriptor(new Vector3Df(1, 0, 0), colorAxisaligned, true, ToolCursor.PUSHPULL_TOOL_SNAP, AxisType.EXTRUDE_EDGE_UP));
			axes.add(new AxisDescriptor(new Vector3Df(0, 1, 0), colorAxisaligned, true, ToolCursor.PUSHPULL_TOOL_SNAP, AxisType.EXTRUDE_EDGE_UP));
			axes.add(new AxisDescriptor(new Vector3Df(0, 0, 1), colorAxisaligned, true, ToolCursor.PUSHPULL_TOOL_SNAP, AxisType.EXTRUDE_EDGE_UP));
			filterAxes(axes, normalAvg, threshCos, treshParallel, ht, handleRadius, end, true);
		}
		// for each axis check if it results in a different shape
		Map<AxisDescriptor, AlgoOutput> map = new HashMap<AxisDescriptor, AlgoOutput>();
		Map<AxisDescriptor, AlgoOutput> mapFlip = new HashMap<AxisDescriptor, AlgoOutput>();
		
		for(AxisDescriptor direction : axes) {
			if(direction.highTreshhold) continue;//ht segregates
			map.put(direction, generateExtrudeAlgoOutput(toolDispatcher, direction.dir, direction.highTreshhold));
			mapFlip.put(direction, generateExtrudeAlgoOutput(toolDispatcher, direction.dir.negate(), direction.highTreshhold));
		}
		
		for(Iterator<AxisDescriptor> iter = axes.iterator(); iter.hasNext();) {
			AxisDescriptor axisD = iter.next();
			if(!axisD.highTreshhold) continue;
			AlgoOutput out = generateExtrudeAlgoOutput(toolDispatcher, axisD.dir, axisD.highTreshhold);
			AlgoOutput outFlip = generateExtrudeAlgoOutput(toolDispatcher, axisD.dir.negate(), axisD.highTreshhold);
			
			boolean found = false;
			for (AxisDescriptor d : map.keySet()) {
				if(map.get(d).equals(out) && mapFlip.get(d).equals(outFlip)) {					
					found = true;
					break;
				}
			}
			if(found) {
				iter.remove();
			}
		}
		
		
		// Starts as a zero-length line at the handle; pickAxis sets its ends once an axis is
		// chosen.
		secondaryAlphaLine = new C3DLine();
		secondaryAlphaLine.setDrawStyle(DrawStyle.LINE);
		secondaryAlphaLine.set(new Vector3Df(position),new Vector3Df(position)); 
		lineStyle.add(secondaryAlphaLine);
		
		for (AxisDescriptor axis : axes) {
			axis.line = new C3DLine(axis.col);
			C3DLine line = axis.line;
			line.setGizmoWidth(1);
			line.setDrawStyle(DrawStyle.ARROW);
			// negate writes into axis.dir itself, so every axis points to the normal's side and a
			// positive pick distance means outward.
			if (axis.dir.dot(normalAvg) < 0) {
				axis.dir.negate(axis.dir);
			}
			// Plain arrows run from the tip back to the position; offset arrows are shifted by
			// renderOffset, with the tip pushed out further by 10 viewport units along the offset.
			if(axis.renderOffset == null) {
				line.set(position.add(axis.dir.mul(lineLength, null), null), new Vector3Df(position));
			} else {
				Vector3Df endPos = position.add(axis.dir.mul(lineLength, null));
				float rad = renderContext.mapViewportToRenderScale(endPos,W);
				
				line.add(endPos.add(axis.renderOffset.normalized().mul(rad, null), endPos));
				line.add(position.add(axis.renderOffset, null));
			}
			lineStyle.add(axis.line);
		}
		
		// Faces are added before edges and vertices, so the containment checks in
		// addEdgeSnapTargets and addVertexSnapTargets can see the faces; the final sort must come
		// last.
		addFaceSnapTargets();
		addEdgeSnapTargets();
		addVertexSnapTargets();
		addGuideSnapTargets(toolDispatcher);
		sortSnapSources();
	}
	
	/**
	 * Sorts each axis's snap list by ascending snapDistance, which extrude relies on for its
	 * lower-bound search and its early break.
	 */
	private void sortSnapSources() {
		for(AxisDescriptor axis : axes) {
			Collections.sort(axis.snapSources, new DistComparator());
		}
	}
	
	/**
	 * Adds every vertex not on the current face or edge as a snap target on every axis; a vertex
	 * already inside an earlier face or edge snap is still added, but with its own highlight
	 * turned off.
	 */
	private void addVertexSnapTargets() {
		int vCount = shape.getVertexCount();
		for(int vIdx = 0; vIdx < vCount; ++vIdx) {
			//skip curent snapping face's vertices	
			if((currentComponent instanceof Face && ((Face)currentComponent).hasVertexIdx(vIdx)) ||
				(currentComponent instanceof Edge && ((Edge)currentComponent).hasVertexIdx(vIdx))) continue;

			Vertex vertex = shape.getVertex(vIdx);
			Vector3Df vOffset = vertex.getPosition(null).sub(positionStart);
			for(AxisDescriptor axis : axes) {
				//no highlight, if the vertex is part of an already added snap
				Optional<SnapObject> optionalSnap = axis.snapSources.stream().filter(snap -> snap.containsVert(vertex.getIndex())).findFirst();
				float snapDist = computeSnapDistance(vOffset, axis.dir);
				axis.snapSources.add(new SnapVertex(vertex, snapDist, !optionalSnap.isPresent()));
			}
		}
	}
	
	/**
	 * For face extrudes, adds edges that neither touch the face nor stray from perpendicular to
	 * the normal (|dot| at most 0.001), skipping an edge on an axis where an earlier snap already
	 * contains both its ends.
	 */
	private void addEdgeSnapTargets() {
		//edge edge snapping..
		if(!(currentComponent instanceof Face)) return;//only do edge snapping with face extrude
		int eCount = shape.getEdgeCount();
		for(int eIdx = 0; eIdx < eCount; ++eIdx) {
			Edge edge = shape.getEdge(eIdx);
			//skip edges touching the curent snapping face
			if(((Face)currentComponent).hasVertexIdx(edge.getVertexIndex(0)) || ((Face)currentComponent).hasVertexIdx(edge.getVertexIndex(1))) continue;
			Vector3Df eDir = edge.getDirection(null);
			//skip edges not perpendicular to the normal
			if(Math.abs(normalAvg.dot(eDir)) > 0.001f) continue;
			Vector3Df vOffset = edge.getVertex(0).getPosition(null).sub(positionStart);
			for(AxisDescriptor axis : axes) {
				//skip edge, if it is already covered by another snap
				Optional<SnapObject> optionalSnap = axis.snapSources.stream().filter(snap -> snap.containsEdge(edge.getVertexIndex(0), edge.getVertexIndex(1))).findFirst();
				if(optionalSnap.isPresent()) continue;
				float snapDist = computeSnapDistance(vOffset, axis.dir);
				axis.snapSources.add(new SnapEdge(edge, snapDist));
			}
		}
	}	
	
	/**
	 * For face extrudes, adds every other face with at least 3 vertices whose normal is within
	 * |dot| 0.999 of normalAvg, that is, parallel or opposite.
	 */
	private void addFaceSnapTargets() {
		//face face snapping
		if(!(currentComponent instanceof Face)) return;//only do face snapping with face extrude
		int fCount = shape.getFaceCount();
		for(int fIdx = 0; fIdx < fCount; ++fIdx) {
			if(currentComponent.getIndex() == fIdx) continue;
			Face face = shape.getFace(fIdx);
			if(face.getVertexCount() < 3) continue;
			Vector3Df faceNormal = face.getNormal();
			//skip faces not parallel to the extruded face
			if(Math.abs(normalAvg.dot(faceNormal)) < 0.999f) continue; 
			// The first vertex is enough because all points of a parallel face share the same
			// offset along the normal.
			Vector3Df vOffset = face.getVertex(0).getPosition(null).sub(positionStart);
			for(AxisDescriptor axis : axes) {
				float snapDist = computeSnapDistance(vOffset, axis.dir);
				axis.snapSources.add(new SnapFace(face, snapDist));
			}
		}		
	}
	
	/**
	 * Adds the model's guide lines that lie perpendicular to normalAvg as snap targets; it takes
	 * the first layer that findLayers returns for CEGuideLayer.
	 */
	@SuppressWarnings("unchecked")
	private void addGuideSnapTargets(AbstractToolDispatcher<?> toolDispatcher) {
		//face guide snapping
		if(!(currentComponent instanceof Face)) return;//only do guide snapping with face extrude
		List<CEGuide> guides = (List<CEGuide>) (List<?>) ((CEGuideLayer)((CEModel) toolDispatcher.getModel()).findLayers(CEGuideLayer.class).get(0)).getGuides();
		for(CEGuide guide : guides) {
			Vector3Df lineOrigin = guide.getLine().getV0();
			Vector3Df lineDir = guide.getLine().getDir();
			//skip guides not perpendicular to the normal
			if(Math.abs(normalAvg.dot(lineDir)) > 0.001f) continue; 
			Vector3Df vOffset = lineOrigin.sub(positionStart);
			for(AxisDescriptor axis : axes) {
				float snapDist = computeSnapDistance(vOffset, axis.dir);
				axis.snapSources.add(new SnapGuide(guide, snapDist));
			}
		}		
	}
	
	/**
	 * Converts a target offset into the axis distance that reaches it: for a face start with
	 * normal·dir = 0.5 and a target 2 units along the normal, this gives 2 / 0.5 = 4; when
	 * |normal·dir| is 0.2 or less, and for edge or vertex starts, it falls back to the projection
	 * dir·vOffset.
	 */
	private float computeSnapDistance(Vector3Df vOffset, Vector3Df dir) {
		//distance for snapping is in terms of plane offset along face normal
		if(startComponent instanceof Face) {
			float denom = normalAvg.dot(dir);
			if(Math.abs(denom) > 0.2f) {
				return normalAvg.dot(vOffset)/denom;
			}
		}
		return dir.dot(vOffset);
	}

	/**
	 * Removes zero-length directions and directions at bad angles to the normal, removes
	 * directions for which getAlpha reports 0, then walks the list in order: each axis is compared
	 * with earlier axes not yet marked, and a later axis within the threshold angle of one is
	 * dropped unless exactly one of the two is high-threshold or the later one is EXTRUDE_UP.
	 */
	private static void filterAxes(List<AxisDescriptor> tmpAxisDirections, Vector3Df normalAvg, float threshold, final float treshParallel, final float ht, float radius, Vector3Df start, boolean edgeMode) {
		// cos(88°) is about 0.035; in edge mode directions with |dot| between 0.035 and 0.342
		// (between 70 and 88 degrees from the normal) are removed, while nearly perpendicular ones
		// survive.
		final float treshRightAngle =(float) Math.cos(deg2rad(88));
		for (Iterator<AxisDescriptor> iter = tmpAxisDirections.iterator(); iter.hasNext();) {
			AxisDescriptor desc = iter.next();
			if (desc.dir.length() == 0) {
				iter.remove();
				continue;
			}

			float dotAbs = Math.abs(desc.dir.dot(normalAvg));
			
			boolean skip = false;
			if (!edgeMode && dotAbs < ht) {
				skip = true;
			} else if(edgeMode && dotAbs > treshRightAngle && dotAbs < ht){
				skip = true;
			}
			if (skip) {
				iter.remove();
				continue;
			}
			
			
			float alpha = UI3DAbstractAffineHandle.getAlpha(start, desc.dir, false);
			if(alpha == 0 ) {
				iter.remove();
				continue;
			}
		}
		HashSet<AxisDescriptor> toRemove = new HashSet<AxisDescriptor>();
		// Starts at 1 because the first axis has nothing earlier to compare with; earlier axes
		// always win.
		for (int i = 1; i < tmpAxisDirections.size(); ++i) {
			AxisDescriptor desc = tmpAxisDirections.get(i);
			int closeIdx = -1;
			int parallelIdx = -1;
			for (int j = 0; j < i; ++j) {
				AxisDescriptor descJ = tmpAxisDirections.get(j);
				if (toRemove.contains(descJ)) {
					continue;
				}
				float dot =  desc.dir.dotAbs(descJ.dir);
				if (dot > threshold) {//one direction is close to another existing..
					closeIdx = j;
					// Within 2 degrees counts as parallel; only then does one of the pair get a
					// render offset, the high-threshold one when the later axis is high-threshold,
					// otherwise the earlier axis.
					if (dot > treshParallel) {
						parallelIdx = j;
					}
					break;
				}
			}
			if (closeIdx != -1) {
				if(desc.highTreshhold != tmpAxisDirections.get(closeIdx).highTreshhold || AxisType.EXTRUDE_UP.equals(desc.type)) {
					// Perpendicular to both the view vector and the axis, so the offset arrow is
					// drawn beside its twin instead of on top of it.
					Vector3Df right = start.cross(desc.dir, null).normalize();
					if(parallelIdx != -1) {
						if(desc.highTreshhold) {
							desc.renderOffset = right.mul(radius, null);
						} else {
							tmpAxisDirections.get(closeIdx).renderOffset = right.mul(radius, null);
						}
					}
					continue;
				}
				toRemove.add(desc);
			}
		}
		tmpAxisDirections.removeAll(toRemove);
	}
 
	/**
	 * Returns the handle's distance from the mouse ray when the mouse is within 8 pixels of its
	 * projection, and Float.MAX_VALUE otherwise.
	 */
	public float intersects(C3DContext renderContext, AbstractToolDispatcher<?> toolDispatcher, UIVector mousePos, float boundingRadius) {
		UIVector pixelPos = renderContext.mapToViewport(position).getScreenPos();
		if (pixelPos.distanceSWT(mousePos) < S * 0.5f) {
			renderContext.getViewRay(mousePos, tmpVecsIntersects[0], tmpVecsIntersects[1]);
			Vector3Df start = tmpVecsIntersects[0];
			Vector3Df end = tmpVecsIntersects[1];
			return IntersectionUtilities.pointRayDistance(position, start, start.add(end, tmpVecsIntersects[2]));
		}
		return Float.MAX_VALUE;
	}
	
	boolean sholdForceFaces() {
		return forceNewShapesEnabled;
	}

	GeneralizedExtrudeState.ObjectType getObjectType() {
		return getObjectType(startComponent);
	}

	GeneralizedExtrudeState.ObjectType getPreviousObjectType() {
		return getObjectType(previousComponent);
	}

	/**
	 * Maps the component kind to the extrude object type; null or any other kind falls back to
	 * FACE.
	 */
	GeneralizedExtrudeState.ObjectType getObjectType(Component comp) {
		if(comp instanceof Face) {
			return GeneralizedExtrudeState.ObjectType.FACE;
		} else if(comp instanceof Edge) {
			return GeneralizedExtrudeState.ObjectType.EDGE;
		} else if(comp instanceof Vertex) {
			return GeneralizedExtrudeState.ObjectType.VERTEX;
		}
		return GeneralizedExtrudeState.ObjectType.FACE;
	}

	/**
	 * Resets the drag state, builds the axes and picks the first axis; when no axis survives it
	 * returns before any extrude state is made. Otherwise it moves the buffer to dynamic, extrudes
	 * along the picked axis by the picked distance and applies it.
	 */
	public void begin(C3DContext renderContext, AbstractToolDispatcher<?> toolDispatcher, UIVector mousePos) {
		if(dragEnded) return;
		currentExtrudeDist = 0;
		currentComponent = startComponent;
		prevAxis = null;
		positionStart.set(position);
		// Called on the shape before any extrude state is built for this drag.
		shape.setIsClosedPolygon(true);
		positionStartScreenspace = mousePos;
		initUIlines(renderContext, toolDispatcher, mousePos);
		float initialLength = pickAxis(renderContext, toolDispatcher, mousePos);
		if (axes.size() == 0) {
			return;
		}
		// For generated shapes no extrude state is created, so extrude later neither moves the
		// handle nor changes the geometry.
		if (!ShapeOperationsUtils.isGenerated((CEGeometry) shape.getContainer())) {
			((CEModel) toolDispatcher.getModel()).getUI().getScene().moveBufferObjectToDynamic((IC3DBufferObject) currentComponent.getContainer());
			extrudeState = new GeneralizedExtrudeState((CEGeometry) currentComponent.getContainer(),
					getObjectType(), getCurrentComponentIndex(), currentAxis.highTreshhold ? threshold : 1, sholdForceFaces(), getPreviousObjectType(), 
					getPreviousComponentIndex(), -1);
			extrudeState.setReverseInitialFaces(true);
			Vector3Df trafo = currentAxis.dir.mul(initialLength, null);

			if (trafo.length() != 0) {
				extrudeState.extrude(trafo);
			}

			extrudeState.dodo();
			currentExtrudeDist = initialLength;
			// The extrude renumbers components, so the current component must be looked up again
			// before it is set as the hover object.
			updateCurrentComponent(extrudeState.getRemappedIndex());
		}
		renderContext.setHoverObject(currentComponent);
		prevIsForceFaces = sholdForceFaces();
	}

	/**
	 * prevAxis is assigned after extrude, so the next pickAxis sees the axis used for this drag.
	 */
	public void drag(C3DContext renderContext, AbstractToolDispatcher<?> toolDispatcher, UIVector pos) {
		if(dragEnded) return;
		float currentExtrudeDist = pickAxis(renderContext, toolDispatcher, pos);
		extrude(renderContext, toolDispatcher, currentAxis, currentExtrudeDist);
		initEdgeHighlightLines();
		prevAxis = currentAxis;
	}
	
	void clearEdgeHighlightLines() {
		for (C3DLine line : edgeHighlightLines) {
			edgeHighlightRoot.remove(line);
		}
		edgeHighlightLines.clear();			
	}
	
	/**
	 * Clears the highlights unless there is no axis or the axis is along-face or smart; otherwise
	 * it grows or shrinks the line set to one line per entry in edges and places each line on its
	 * edge's endpoints.
	 */
	void initEdgeHighlightLines() {
		if(currentAxis != null && !AxisType.EXTRUDE_EDGE_ALONG_FACE.equals(currentAxis.type) && !AxisType.EXTRUDE_FACE_SMART.equals(currentAxis.type)) {
			clearEdgeHighlightLines();
			return;
		}
		
		List<Edge> edges = new ArrayList<>();
		if(edges.size() != edgeHighlightLines.size()) {
			clearEdgeHighlightLines();
			for(int i = 0; i < edges.size(); ++i) {
				C3DLine line = new C3DLine(colorHT);
				edgeHighlightLines.add(line);
				edgeHighlightRoot.add(line);
			}
		}
		
		int lIdx = 0;
		for(Edge e : edges) {
			Vector3Df v0 = e.getVertex(0).getPosition(tmpInitEdgeHighlightLines[0]);
			Vector3Df v1 = e.getVertex(1).getPosition(tmpInitEdgeHighlightLines[1]);		
			edgeHighlightLines.get(lIdx).set(v0, v1);
			++lIdx;
		}
	}

	/**
	 * For each axis it finds the closest point between the mouse ray and the axis line through
	 * positionStart (plus any render offset), projects that point on the axis, and keeps the
	 * nearest axis that points forward or is the previous one. It dims all arrows, highlights the
	 * chosen one, sets the cursor and returns the signed distance along it, or 0 when none is
	 * chosen.
	 */
	float pickAxis(C3DContext renderContext, AbstractToolDispatcher<?> toolDispatcher, UIVector mousePos) {
		int selectedAxis = -1;
		float lowestDist = Float.MAX_VALUE;
		Vector3Df isPoint = new Vector3Df();
		boolean alphaMode = false;
		float dotOut = 0;
		boolean dist = false;
		Vector3Df distPoint = new Vector3Df();
		
		float screenPixWidth = renderContext.getViewport().getSize().getGL().x();
		// multiplied by a factor to ensure, that the line stops before the tool
		// is reached
		float lineLength = renderContext.mapViewportToRenderScale(positionStart, screenPixWidth * lineLengthFactor);

		renderContext.getViewRay(mousePos, tmpVecsDrag[0], tmpVecsDrag[1]);
		Vector3Df start = tmpVecsDrag[0];
		// end becomes a second point on the mouse ray, built from the ray's two outputs.
		Vector3Df end = tmpVecsDrag[0].add(tmpVecsDrag[1], tmpVecsDrag[2]);
		// S mapped to render scale at the handle; the previous axis wins outright when the ray
		// passes closer than this.
		float handleRadius = getScale(renderContext, S, position.c);

		for (int i = 0; i < axes.size(); ++i) {
			AxisDescriptor direction = axes.get(i);

			float currentDist; 
			if(direction.renderOffset == null) {	
				currentDist = IntersectionUtilities
					.lineLineDistance(start, end, positionStart, positionStart.add(direction.dir), null, tmpVecsDrag[3]);
			} else {
				currentDist = IntersectionUtilities
					.lineLineDistance(start, end, positionStart.add(direction.renderOffset), positionStart.add(direction.dir).add(direction.renderOffset), null, tmpVecsDrag[3]);
			}
			Vector3Df currentIsPoint = tmpVecsDrag[3];
			currentIsPoint.sub(positionStart, tmpVecsDrag[4]);

			float currentDotOut = direction.dir.dot(tmpVecsDrag[4]);
			direction.line.setAlpha(0.4f);
			direction.line.setGizmoWidth(2.4f);
			
			//set rules for line origin 
			direction.line.set(1, direction.renderOffset == null ? positionStart : positionStart.add(direction.renderOffset));
			direction.line.set(0, direction.renderOffset == null ? positionStart.add(direction.dir.mul(lineLength, null)) : positionStart.add(direction.dir.mul(lineLength, null)).add(direction.renderOffset));
			
			float alphaMaxFactor = 0.7f;
			
			// Backward projections are only accepted for the previous axis or on the first pick,
			// so the choice does not jump to an axis behind the mouse.
			if (currentDist < lowestDist && (currentDotOut > 0 || direction == prevAxis || prevAxis == null)) {
				lowestDist = currentDist;
				selectedAxis = i;
				isPoint.set(currentIsPoint);
				dotOut = currentDotOut;
				alphaMode = dotOut < 0;
				// With lineLength 10 the arrow stretches once the projection passes 7; dotValue =
				// 10 + (9 - 7) = 12 for a projection of 9, so the tip stays 3 units ahead of the
				// mouse.
				dist = currentDotOut > lineLength * alphaMaxFactor; 
				float dotValue = lineLength + (currentDotOut - (lineLength * alphaMaxFactor));
				distPoint.set(direction.renderOffset == null ? positionStart.add(direction.dir.mul(dotValue, null)) : positionStart.add(direction.dir.mul(dotValue, null)).add(direction.renderOffset));
			}

			if (currentDist < handleRadius && prevAxis == direction) {
				lowestDist = currentDist;
				selectedAxis = i;
				isPoint.set(currentIsPoint);
				dotOut = currentDotOut;
				alphaMode = dotOut < 0;
				dist = currentDotOut > lineLength * alphaMaxFactor;
				float dotValue = lineLength + (currentDotOut - (lineLength * alphaMaxFactor));
				distPoint.set(direction.renderOffset == null ? positionStart.add(direction.dir.mul(dotValue, null)) : positionStart.add(direction.dir.mul(dotValue, null)).add(direction.renderOffset));
				// Stops the search so that no later axis can replace the previous one.
				break;
			}
		}

		if (selectedAxis != -1) {
			currentAxis = axes.get(selectedAxis);
			currentAxis.line.set(1, isPoint);
			if (dist) {
				currentAxis.line.set(0, distPoint);
			}
			if ( alphaMode == false) {
				secondaryAlphaLine.set(0,  currentAxis.renderOffset != null ? positionStart.add(currentAxis.renderOffset) : positionStart);
				secondaryAlphaLine.set(1, isPoint);
				secondaryAlphaLine.setColor(currentAxis.line.getColor());
				secondaryAlphaLine.setAlpha(0.2f);
			}
			currentAxis.line.setAlpha(1);
			currentAxis.line.setGizmoWidth(3);
			if (currentAxis.cursor != null) {
				toolDispatcher.setToolCursor(currentAxis.cursor);
			} else {
				toolDispatcher.setToolCursor(ToolCursor.HANDLE);
			}
		} else {
			// A null currentAxis makes extrude return early, and the render leaf falls back to the
			// context highlight color.
			currentAxis = null;
		}
		
		
		return dotOut;
	}

	/**
	 * Turns the picked distance into an applied extrude: a length constraint overrides it,
	 * otherwise the distance may snap to the nearest target within 7 viewport units; then the
	 * previous state is undone, a new one is built with the snapped vertex index, offset and
	 * redone.
	 */
	private void extrude(C3DContext renderContext, AbstractToolDispatcher<?> toolDispatcher, AxisDescriptor axis,
			float currentExtrudeDist) {
		if (axis == null) {
			return;
		}
		int snappedVertexIndex = -1;
		CESnapper snapper = (CESnapper) toolDispatcher.getSnapper();
		snapper.unsnap(toolDispatcher);
		if(hasLengthConstraint()) {
			// signum keeps the drag direction; a pick of exactly 0 gives 0 even with a constraint.
			currentExtrudeDist = Math.abs(getLengthConstraint()) * Math.signum(currentExtrudeDist);
		} else {
			if(snappingEnabled) { //snap
				float dS = ShapeExtrudeHandleSphere.getScale(renderContext, 7, position.c);
				
				// find the first snap object in [currentExtrudeDist - dS, currentExtrudeDist + dS]
				int startIdx = CollectionUtilities.lowerBound(axis.snapSources, new SnapObject(currentExtrudeDist - dS, 0), new DistComparator());
				SnapObject closestSnap = null;
				//see which is the closest snap
				for(int i = startIdx; i < axis.snapSources.size(); ++i) {
					SnapObject so = axis.snapSources.get(i);
					// The list is sorted, so the first entry past the window ends the search.
					if(so.snapDistance > currentExtrudeDist + dS) break;
					// Nearest to the dragged distance wins; ties within 1e-5 go to the lower
					// priority, so a vertex at -1 beats others at 0, and then to the target nearer
					// positionStart.
					if(closestSnap == null || so.compareTo(closestSnap, currentExtrudeDist) < 0) {
						closestSnap = so;
					}
				}
				
				if(closestSnap != null) {
					currentExtrudeDist = closestSnap.snapDistance;
					snappedVertexIndex = closestSnap.getVertexId();
					// Highlights every target within 0.01 of the chosen distance, such as a face
					// and its coplanar edges at the same height.
					for(int i = startIdx; i < axis.snapSources.size(); ++i) {
						SnapObject so = axis.snapSources.get(i);
						if(so.snapDistance > closestSnap.snapDistance + 0.01f) break;
						if(so.snapDistance < closestSnap.snapDistance - 0.01f) continue;//skip the ones obviously smaller..
						so.highlighObject(snapper, toolDispatcher);
					}
				}
			}
		}
		// The previous extrude is undone first, so each drag starts from the original geometry
		// instead of stacking offsets.
		if (extrudeState != null) {
			extrudeState.undo();
		}
		currentComponent = startComponent;
		if (!ShapeOperationsUtils.isGenerated((CEGeometry) shape.getContainer())) {
			extrudeState = new GeneralizedExtrudeState((CEGeometry) currentComponent.getContainer(),
				getObjectType(), getCurrentComponentIndex(), currentAxis.highTreshhold ? threshold : 1, sholdForceFaces(), 
				getPreviousObjectType(), getPreviousComponentIndex(), snappedVertexIndex);
			extrudeState.setReverseInitialFaces(true);
		}
		// The handle follows the applied offset only when a state exists, so it stays at the start
		// for generated shapes.
		position.set(positionStart);
		Vector3Df trafo = axis.dir.mul(currentExtrudeDist, tmpVecsExtrude[0]);
		currentTrafo.set(trafo);
		if (trafo.length() != 0) {
			if (extrudeState != null) {
				extrudeState.extrude(trafo);
				position.add(trafo, position);
			}
			prevIsForceFaces = sholdForceFaces();
		}
		if (extrudeState != null) {
			extrudeState.dodo();
			updateCurrentComponent(extrudeState.getRemappedIndex());
			this.currentExtrudeDist = currentExtrudeDist;
		}
		renderContext.setHoverObject(currentComponent);
	}

	private int getCurrentComponentIndex() {
		return startIndex;
	}

	private int getPreviousComponentIndex() {
		if(previousComponent instanceof Face) {
			return previousComponent.getIndex();
		} else if(previousComponent instanceof Edge) {
			return ((Edge)previousComponent).getAbsoluteIndex();
		} else if(previousComponent instanceof Vertex) {
			return previousComponent.getIndex();
		} 
		return -1;
	}

	/**
	 * Faces are looked up through the remapped index, with -1 giving null; edges and vertices are
	 * looked up again by startIndex, and an out-of-range index also gives null.
	 */
	private void updateCurrentComponent(int remappedIndex) {
		try {
			if (currentComponent instanceof Face) {
				if (remappedIndex == -1) {
					currentComponent = null;
				} else {
					currentComponent = shape.getFace(remappedIndex);
				}
			}
			
			if (currentComponent instanceof Edge) {
				currentComponent = shape.getEdge(startIndex);
			} 
			if(currentComponent instanceof Vertex) {
				currentComponent = shape.getVertex(startIndex);
			}	
		} catch (java.lang.ArrayIndexOutOfBoundsException e) {
			currentComponent = null;
		}	
	}

	public Component getCurrentComponent() {
		return currentComponent;
	}

	/**
	 * Runs once: it removes the arrows and moves the buffers back to static; a release within 3
	 * units of the start cancels, otherwise the live state is undone and handed to the commit
	 * operation.
	 */
	public void end(C3DContext renderContext, AbstractToolDispatcher<?> toolDispatcher, UIVector mousePos) {
		if(dragEnded) return;
		dragEnded = true;
		currentExtrudeDist = 0;
		
		clearUILines();			
		
		((CEModel)toolDispatcher.getModel()).getUI().getScene().moveAllDynamicBufferObjectsToStatic();
		if(mousePos.distanceSWT(positionStartScreenspace) < 3) {
			cancel();
			return;
		}
		if (extrudeState != null) {
			// The preview is undone before the commit so the operation starts from the geometry as
			// it was before the drag.
			extrudeState.undo();
			GeneralizedExtrudeOperation.generalizedExtrude(OP.COMMIT, (CEModel) ((CEModel) toolDispatcher.getModel()), extrudeState);
		}		
		toolDispatcher.setToolCursor(ToolCursor.HANDLE);
		extrudeState = null;
	}

	/**
	 * Builds a new node on each call, joining the arrows, the edge highlights and a leaf that
	 * draws the handle sphere twice: first translucent with depth test ALWAYS and no depth writes
	 * so it shows through geometry, then opaque with LEQUAL.
	 */
	public C3DNode getRenderNode() {
		return new C3DINode("",	new C3DNode[] { handleUiRoot, edgeHighlightRoot, new C3DLeaf("ShapeExtrudeHandleSphereGeneralized") {
			@Override
			protected void render(GL4 gl, C3DContext renderContext, MatricesStack matrs, IImmutableState state) {
				// scaling
				float s = getScale(renderContext, S, position.c);
				matrs.getMv().pushMatrix();
				matrs.getMv().translate(position.c[0], position.c[1], position.c[2]);
				if(currentAxis != null && currentAxis.renderOffset != null) {
					matrs.getMv().translate(currentAxis.renderOffset.c[0], currentAxis.renderOffset.c[1], currentAxis.renderOffset.c[2]);
					// When the chosen axis is offset, the sphere moves with it and its size is
					// measured at the offset point, using the shared static tmp1.
					s = getScale(renderContext, S, position.add(currentAxis.renderOffset, tmp1).c);
				}

				C3DGLSLProgram program = C3DShaderRegistry.getGLSLProgram(renderContext.renderHost, "nvcHeadLight");
				IImmutableState s1 = renderContext.getRenderer().setProgram(state, program);
				
				// set up rendering state
				IImmutableState s2 = s1;
				IImmutableState s11;
				if(currentAxis != null) {	
					s11 = UI3DAbstractAffineHandle.calcColor(renderContext.getRenderer(), currentAxis.line.getColor(),
						0.3f, true, selected, true, s2);
				} else {
					s11 = UI3DAbstractAffineHandle.calcColor(renderContext.getRenderer(), renderContext.highlightColor,
						0.3f, true, selected, true, s2);
				}
				IImmutableState s10 = renderContext.getRenderer().setDepthFunc(s11, DepthFunc.ALWAYS);
				IImmutableState s9 = renderContext.getRenderer().setDepthMask(s10, false);

				//render transparent
				renderContext.getQuadrics().drawCallSphere(gl, renderContext, s9, matrs.getMvCurrent(null),
					matrs.getProjCurrent(null), PolygonMode.FILL, 0.5f * s);

				// render solid
				renderContext.getRenderer().setDepthMask(s2, true);
				IImmutableState s8;
				if(currentAxis != null) {	
					s8 = UI3DAbstractAffineHandle.calcColor(renderContext.getRenderer(), currentAxis.line.getColor(), 1f , true, selected,
						false, s2);
				} else {
					s8 = UI3DAbstractAffineHandle.calcColor(renderContext.getRenderer(), renderContext.highlightColor, 1f , true, selected,
						false, s2);
				}
				IImmutableState s7 = renderContext.getRenderer().setDepthFunc(s8, DepthFunc.LEQUAL);
				renderContext.getQuadrics().drawCallSphere(gl, renderContext, s7, matrs.getMvCurrent(null),
					matrs.getProjCurrent(null), PolygonMode.FILL, 0.5f * s);
				matrs.getMv().popMatrix();
				
			}
			@Override
			protected void disposeInternal(GL4 gl) {
			}
			@Override
			public C3DBoundingBox getLocalBoundingBox() {
				return null;
			}
		} });
	}


	/**
	 * Ends the drag and undoes any live extrude, so the shape goes back to its state before begin;
	 * it does not move buffers back to static.
	 */
	@Override
	public void cancel() {
		dragEnded = true;
		currentExtrudeDist = 0;
		if(extrudeState != null) {
			extrudeState.undo();
			extrudeState = null;
		}
		clearUILines();
	}

	@Override
	public void setSnappingEnabled(boolean b) {
		snappingEnabled = b;
	}


	@Override
	public void setForceNewEdgesEnabled(boolean b) {		
		forceNewShapesEnabled = b;
	}

	@Override
	public float getCurrentExtrudeDist() {
		return currentExtrudeDist;
	}

	@Override
	public void setLengthConstraint(float len) {
		lengthConstraint = len;
	}

	/**
	 * NaN marks the unconstrained state, which setLengthConstraint can restore by passing NaN.
	 */
	private boolean hasLengthConstraint() {
		return ! Float.isNaN(lengthConstraint);
	}
	
	private float getLengthConstraint() {
		return lengthConstraint;
	}
	
	/**
	 * Copies p into the shared static tmpP2 and maps the wanted viewport size at that point into
	 * render units.
	 */
	static float getScale(C3DContext renderContext, float wanted, float[] p) {
		tmpP2.set(p);
		return renderContext.mapViewportToRenderScale(tmpP2, wanted);
	}
	
	
	 /**
	  * Appends one testcase to the XML file, loading it if present or starting a new testcases
	  * root, and writes matching input and output OBJ files; the number of testcases already
	  * present is used as the suffix, so with 3 existing cases the files end in _3_in.obj and
	  * _3_out.obj.
	  */
	 static void writeTestData(
			C3DGeometryData<Material> data, 
			C3DGeometryData<Material> dataOut, 
			boolean forceFaces, GeneralizedExtrudeState geState, ShapeExtrudeHandleSphere handle, boolean addPlaneDescriptions
			) {
		String testcaseId = "testHoles";
		String folder = "C:\\dev\\ews\\testdata\\ce\\com.procedural.ceshape.test\\data\\";
		File testcases = new File(folder + testcaseId +  ".xml");
		
		//create the databuilder factory
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		
		try {
			// Rejects any DOCTYPE declaration in the file that is parsed next.
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		//doc instance for the xml writer
		Document doc = null;
		Element rootElement = null;
		try {
			// A configuration failure above leaves docBuilder null, which only this assert
			// catches.
			assert docBuilder != null;
			if(testcases.exists() ) {
				doc = docBuilder.parse(testcases);
				doc.getDocumentElement().normalize();
				rootElement = doc.getDocumentElement();
			} else {
				doc = docBuilder.newDocument();
				rootElement = doc.createElement("testcases");
				doc.appendChild(rootElement);
			}
		} catch (SAXException e1) {
			e1.printStackTrace();
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		
		assert doc != null;
		NodeList nodeList = doc.getElementsByTagName("testcase");
		int count = nodeList.getLength();
		
		//create new testcase
		Element testcase = doc.createElement("testcase");
		
		assert rootElement != null;
		rootElement.appendChild(testcase);

		Element inputmesh = doc.createElement("inputMesh");
		testcase.appendChild(inputmesh);
		writeXml(inputmesh, data, doc);
		
		Element outputmesh = doc.createElement("outputMesh");
		testcase.appendChild(outputmesh);
		writeXml(outputmesh, dataOut, doc);
		

		if(handle != null) {
			//create the direction vector attribute
			Attr dirAttr = doc.createAttribute("dir");
			dirAttr.setValue(Arrays.toString(handle.currentAxis.dir.c));
			testcase.setAttributeNode(dirAttr);
			
			//create the length attribute
			Attr lengthAttr = doc.createAttribute("length");
			// Signed projection of the handle's movement on the chosen axis, so an inward drag is
			// stored as a negative length.
			float length = handle.currentAxis.dir.dot(handle.position.sub(handle.positionStart)); //can be negative :)
			lengthAttr.setValue(Float.toString(length));
			testcase.setAttributeNode(lengthAttr);
			
			//create the component index attribute
			Attr idxAttr = doc.createAttribute("idx");
			idxAttr.setValue(Integer.toString(handle.getStartIndex()));
			testcase.setAttributeNode(idxAttr);
			
			//create the component type attribute
			Attr typeAttr = doc.createAttribute("type");
			typeAttr.setValue(handle.startComponent instanceof Face ? "face" : handle.startComponent instanceof Edge ? "edge" : "vertex");
			testcase.setAttributeNode(typeAttr);
		}
			
		if(geState != null) {
			//the planeDescription element
			if(addPlaneDescriptions) {
				// Writes one PlaneDescription per key of the new face plane map, with the plane's
				// normal, offset d and key.
				for(int planeIdx = 0; planeIdx < geState.getNewFacePlane().keySet().length; ++planeIdx) {
					int idx = geState.getNewFacePlane().keySet()[planeIdx];
					Planef plane = geState.getNewFacePlane().get(idx);
					
					//the plane element is a node
					Element planeDescription = doc.createElement("PlaneDescription");
					testcase.appendChild(planeDescription);
					
					//create the attributes for that plane element
					Attr attr = doc.createAttribute("normal");
					attr.setValue(Arrays.toString(plane.normal.c));
					planeDescription.setAttributeNode(attr);
					
					attr = doc.createAttribute("d");
					attr.setValue(Float.toString(plane.d));
					planeDescription.setAttributeNode(attr);
					
					attr = doc.createAttribute("idx");
					attr.setValue(Integer.toString(idx));
					planeDescription.setAttributeNode(attr);
				}
			}

			//the filterType attribute
			Attr filterType = doc.createAttribute("filterType");
			// Any filter type other than FACE is written as edge.
			filterType.setValue(geState.getFilterType() == GeneralizedExtrudeState.ObjectType.FACE ? "face" : "edge");
			testcase.setAttributeNode(filterType);
			
			//create the filterIdx attribute
			Attr attr = doc.createAttribute("filterIdx");
			attr.setValue(Integer.toString(geState.getFilterIdx()));
			testcase.setAttributeNode(attr);
			
			//create the threshold attribute
			Attr thresholdAttr = doc.createAttribute("threshold");
			float threshold = geState.getTreshholdDegree();
			thresholdAttr.setValue(Float.toString(threshold));
			testcase.setAttributeNode(thresholdAttr);
			
			Attr reverseInitialFaces = doc.createAttribute("reverseInitialFaces");
			reverseInitialFaces.setValue(Boolean
				.toString(geState.getReverseInitialFaces()));
			testcase.setAttributeNode(reverseInitialFaces);
		}
		
		//create the forcefaces attribute
		Attr forcefacesAttr = doc.createAttribute("forcefaces");
		forcefacesAttr.setValue(Boolean.toString(forceFaces));
		testcase.setAttributeNode(forcefacesAttr);
		
		Attr testcaseObjAttr = doc.createAttribute("testcaseObj");
		testcaseObjAttr.setValue(testcaseId + "_" + Integer.toString(count));
		testcase.setAttributeNode(testcaseObjAttr);
		
		data.writeObj(folder + testcaseId + "_" + count + "_in.obj");
		dataOut.writeObj(folder + testcaseId + "_" + count + "_out.obj");
		
			
		// indent-number on the factory and indent-amount on the transformer both ask for 2 space
		// indentation; the file is rewritten as a whole.
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		transformerFactory.setAttribute("indent-number", 2);
		Transformer transformer;
		try {
			transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new File(folder + testcaseId + ".xml"));
			transformer.transform(source, result);
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}
	 
	 /**
	  * Always writes the first index, vertex and face arrays; texcoord indices, texcoords,
	  * material indices and holes are written only when their second or third arrays exist, and
	  * material names are joined by commas using file names only, so one texture path and one
	  * missing texture give "brick.png,null".
	  */
	 static void writeXml(Element inputmesh, C3DGeometryData<Material> data, Document doc) {
			Attr indices = doc.createAttribute("indices");
			indices.setValue(Arrays.toString(data.getIndices()[0]));
			inputmesh.setAttributeNode(indices);
			
			Attr vertices = doc.createAttribute("vertices");
			vertices.setValue(Arrays.toString(data.getVertexAttr()[0]));
			inputmesh.setAttributeNode(vertices);
			
			Attr faces = doc.createAttribute("faces");
			faces.setValue(Arrays.toString(data.getFaces()[0]));
			inputmesh.setAttributeNode(faces);
			
			if(data.getIndices().length > 1) {
				Attr indicesTxc = doc.createAttribute("indicesTxc");
				indicesTxc.setValue(Arrays.toString(data.getIndices()[1]));
				inputmesh.setAttributeNode(indicesTxc);
			}
			
			if(data.getVertexAttr().length > 1) {
				Attr texcoords = doc.createAttribute("texcoords");
				texcoords.setValue(Arrays.toString(data.getVertexAttr()[1]));
				inputmesh.setAttributeNode(texcoords);
			}
			
			if(data.getFaces().length > 1) {
				Attr materialIdx = doc.createAttribute("materialIdx");
				materialIdx.setValue(Arrays.toString(data.getFaces()[1]));
				inputmesh.setAttributeNode(materialIdx);
			}
			
			if(data.getFaces().length > 2) {
				Attr holes = doc.createAttribute("holes");
				holes.setValue(Arrays.toString(data.getFaces()[2]));
				inputmesh.setAttributeNode(holes);
			}
			
			if(data.getMaterials() != null){
				Attr materialNames = doc.createAttribute("materialNames");
				String names = new String();
				for(int idx = 0; idx < data.getMaterials().length; ++idx) {
					String textureName = ((CEGeometry.Material)data.getMaterials()[idx]).getWSTexturePath();
					if(textureName != null) {
						textureName = new File(textureName).getName();
					}
					names += textureName != null ? textureName : "null";
					if(idx != data.getMaterials().length - 1) {
						names+= ",";
					}
				}
				materialNames.setValue(names);
				inputmesh.setAttributeNode(materialNames);
			}
		}
	
	/**
	 * Base snap target with a snap distance along the axis and a tie-break priority; extrude also
	 * builds one directly as a search key for the lower-bound lookup.
	 */
	private class SnapObject {
		private float snapDistance;
		private float priority = 0;
		
		/**
		 * Negative when this target is nearer toleranceMiddle, comparing distance first, then
		 * priority, then distance from positionStart.
		 */
		public int compareTo(SnapObject o, float toleranceMiddle) {
			float aExtrudeDist = Math.abs(snapDistance - toleranceMiddle);
			float bExtrudeDist = Math.abs(o.snapDistance - toleranceMiddle);
			
			if(Math.abs(aExtrudeDist - bExtrudeDist) > 0.00001f) {
				return Float.compare(aExtrudeDist, bExtrudeDist);
			} else if(priority != o.priority) {//lowest priority wins
				return Float.compare(priority, o.priority);
			}
			// The base class reports ZERO as its position, so a plain search key is ranked by the
			// distance from positionStart to the origin.
			return Float.compare(positionStart.distanceSquared(getSnapPos()), positionStart.distanceSquared(o.getSnapPos()));
		}
		
		SnapObject(float snapDistance, float priority) {
			this.snapDistance = snapDistance;
			this.priority = priority;
		}

		int getVertexId() {return -1;}
		Vector3Df getSnapPos() {return Vector3Df.ZERO;}
		boolean containsVert(int vIdx) {
			return false;
		}
		boolean containsEdge(int vIdx0, int vIdx1) {
			return false;
		}
		void highlighObject(CESnapper snapperImp, AbstractToolDispatcher<?> toolDispatcher) {
		}
	}
	
	/**
	 * Priority -1 lets a vertex beat an edge, face or guide at the same distance; extrude passes
	 * its index to the new extrude state.
	 */
	private class SnapVertex extends SnapObject {
		private int vertexId;
		private Vector3Df vertPos;
		private boolean enableHighlight;
		
		@Override
		int getVertexId() {return vertexId; }
		@Override
		Vector3Df getSnapPos() { return vertPos; }

		@Override
		boolean containsVert(int vIdx) {
			if(vertexId == vIdx) {
				return true;
			}
			return false;
		}

		@Override
		void highlighObject(CESnapper snapperImp, AbstractToolDispatcher<?> toolDispatcher) {
			// Disabled when the vertex already lies in a face or edge snap added earlier, so only
			// the larger target is highlighted.
			if(enableHighlight) {
				snapperImp.highlightVertex(vertPos, toolDispatcher);
			}
		}
		
		SnapVertex(Vertex v, float snapDistance, boolean enableHighlight) {
			super(snapDistance, -1f);
			this.vertexId = v.getIndex(); 
			this.vertPos = v.getPosition(null);
			this.enableHighlight = enableHighlight;
		}
	}
	
	/**
	 * Matches either direction of an edge, so a reversed duplicate is also found by containsEdge.
	 */
	private class SnapEdge extends SnapObject {
		private int v0Idx;
		private int v1Idx;
		private Vector3Df v0Pos;
		private Vector3Df v1Pos;
		@Override
		Vector3Df getSnapPos() { return v0Pos; }

		@Override		
		boolean containsVert(int vIdx) {
			if(v0Idx == vIdx || v1Idx == vIdx) {
				return true;
			}
			return false;
		}

		@Override
		boolean containsEdge(int vIdx0, int vIdx1) {
			if((v0Idx == vIdx0 && v1Idx == vIdx1) || (v0Idx == vIdx1 && v1Idx == vIdx0)) {
				return true;
			}
			return false;
		}
		
		@Override
		void highlighObject(CESnapper snapperImp, AbstractToolDispatcher<?> toolDispatcher) {
			snapperImp.highlightEdge(v0Pos, v1Pos, toolDispatcher);	
		}
		SnapEdge(Edge e, float snapDistance) {
			super(snapDistance, 0f);
			this.v0Idx = e.getVertexIndex(0); 
			this.v1Idx = e.getVertexIndex(1);
			this.v0Pos = e.getVertex(0).getPosition(null);
			this.v1Pos = e.getVertex(1).getPosition(null);
		}
	}
	
	/**
	 * Contains an edge when both its ends are face vertices, which is how addEdgeSnapTargets skips
	 * edges on a face snap that was added before.
	 */
	private class SnapFace extends SnapObject {
		private IntList vertIds;
		private ArrayList<Vector3Df> vertsPos;
		@Override 
		Vector3Df getSnapPos() { return vertsPos.get(0); }
		
		@Override		
		boolean containsVert(int vIdx) {
			return vertIds.contains(vIdx);
		}

		@Override
		boolean containsEdge(int vIdx0, int vIdx1) {
			if(vertIds.contains(vIdx0) && vertIds.contains(vIdx1)) {
				return true;
			}
			return false;
		}
		
		@Override
		void highlighObject(CESnapper snapperImp, AbstractToolDispatcher<?> toolDispatcher) {
			snapperImp.highlightFace(vertsPos, toolDispatcher);
		}
		
		SnapFace(Face face, float snapDistance) {
			super(snapDistance, 0f);
			this.vertsPos = face.getVerticesList();
			vertIds = new IntList();
			for(int vIdx = 0; vIdx < face.getVertexCount(); ++vIdx) {
				vertIds.add(face.getVertex(vIdx).getIndex());
			}
		}
	}
	
	/**
	 * Ranks ties by the guide line's center and highlights through the guide's UI object.
	 */
	private class SnapGuide extends SnapObject {
		private CEGuide guide; 
		@Override
		Vector3Df getSnapPos() { return guide.getLine().getCenter(); }
		@Override
		void highlighObject(CESnapper snapperImp, AbstractToolDispatcher<?> toolDispatcher) {
			snapperImp.highlightGuide(guide.getUI());
		}
		SnapGuide(CEGuide guide, float snapDistance) {
			super(snapDistance, 0f);
			this.guide = guide;
		}
	}
	
	/**
	 * Orders snap targets by snap distance only; sortSnapSources and the lower-bound search in
	 * extrude use it.
	 */
	private class DistComparator implements Comparator<SnapObject> {
		@Override
		public int compare(SnapObject o1, SnapObject o2) {
			return Float.compare(o1.snapDistance, o2.snapDistance);
		}
	}
	
	/**
	 * initEdgeHighlightLines checks for EXTRUDE_EDGE_ALONG_FACE and EXTRUDE_FACE_SMART, and
	 * filterAxes always keeps a close EXTRUDE_UP axis.
	 */
	enum AxisType {
		EXTRUDE_EDGE_ALONG_FACE, 
		EXTRUDE_EDGE_AVG_NORMAL, 
		EXTRUDE_EDGE_UP, 
		EXTRUDE_FACE_NORMAL, 
		EXTRUDE_FACE_SMART,
		EXTRUDE_HORIZ,
		EXTRUDE_UP;
	}
	
	
	/**
	 * One candidate direction: its arrow, color, cursor, threshold mode, optional sideways render
	 * offset and sorted snap targets.
	 */
	static class AxisDescriptor {
		C3DColor col;
		Vector3Df dir;
		ToolCursor cursor;
		C3DLine line = null;
		boolean highTreshhold;
		Vector3Df renderOffset = null;		
		ArrayList<SnapObject> snapSources = new ArrayList<>();
		AxisType type;
		
		AxisDescriptor(Vector3Df dir, C3DColor col, boolean  highTreshhold, ToolCursor cursor,AxisType type) {
			this.col = col;
			// A new vector is stored, so flipping dir in initUIlines leaves the caller's vector
			// unchanged.
			this.dir = new Vector3Df(dir);
			this.highTreshhold = highTreshhold;
			this.cursor = cursor;
			this.type = type;
		}
	}
	
	class AlgoOutput {
		ArrayList<NewFaceDesc> newZeroFaces;
		SortedIntMap<Planef> newFacePlanes;
		/**
		 * Equal when the zero faces match in order within 0.001 and both plane maps have the same
		 * size with every key of this map in the other; the plane values themselves are not
		 * compared.
		 */
		boolean equals(AlgoOutput o){
			if(newZeroFaces.size() != o.newZeroFaces.size()) return false;
			for (int i = 0; i < newZeroFaces.size(); i++) {
				if(!newZeroFaces.get(i).equals(o.newZeroFaces.get(i), 0.001f)) {
					return false;
				}				
			}
			if(newFacePlanes.size() != o.newFacePlanes.size()) return false;
			for (int i = 0; i < newFacePlanes.size(); i++) {
				if(!o.newFacePlanes.containsKey(newFacePlanes.keySet()[i])) {
					return false;
				}				
			}	
			return true;
		}		
	}

	
}
