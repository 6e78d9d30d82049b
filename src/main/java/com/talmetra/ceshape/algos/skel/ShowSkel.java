/*
 * Shows lists of skeleton faces in a shared Swing debug window, with zoom, pan and hover
 * highlighting. The static entry points (show, setEdge, lookAt) queue their work on the Swing
 * event thread and act on one lazily created instance. That instance keeps the view state (offset,
 * zoom, the faces to draw and the highlighted edges), which paint reads and the PanScan mouse
 * handler changes. World and screen coordinates are converted through toX/toY and fromX/fromY,
 * which centre offset in the component and scale it by zoom.
 */
package com.talmetra.ceshape.algos.skel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.corebounce.math.Vector2Df;

public class ShowSkel extends JComponent{
	private static final long serialVersionUID = 4299783218132487507L;
	static JFrame frame;

	/**
	 * The list is copied before the Runnable is queued, so later changes to the caller's list do
	 * not affect what is drawn.
	 */
	static synchronized public void show(List<Skel.Face> toShow){
		final List<Skel.Face> faces = new ArrayList(toShow);
		SwingUtilities.invokeLater(new Runnable(){ public void run(){
			if(instance==null) instance = new ShowSkel();
			// The frame disposes itself when closed, so a closed or never-opened frame is replaced
			// by a new one holding the same instance.
			if(frame==null || !frame.isVisible()){
				frame = new JFrame("debug");
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.setSize(800,600);
				frame.add(instance);
				frame.setVisible(true);
			}
			frame.setTitle("showing "+faces.size());
			if(!faces.isEmpty()){
				// The view centres on the start of the first face's supporting edge, so the new
				// faces appear in the middle of the window.
				instance.offset = new Vector2Df(faces.get(0).supporting.start);
			}
			instance.toDraw = new ArrayList(faces);
			// Clears the edge highlight set by setEdge, since it may belong to the faces being
			// replaced.
			instance.hEdge = null;
			instance.repaint();
		}});
	}
	
	static ShowSkel instance = null;
	List<Skel.Face> toDraw = new ArrayList();
	/**
	 * Paints in layers, each over the one before: white background, filled hovered face and its
	 * neighbour, thick grey setEdge highlight, hovered edge with its coordinates, then every face
	 * outline.
	 */
	@Override
	public void paint(Graphics graphics) {
		try{
			Graphics2D g = (Graphics2D) graphics;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			g.setColor(java.awt.Color.white);
			g.fillRect(0,0,getWidth(),getHeight());
			
			if(nearestEdge!=null){
				// The hovered face is filled light red and the face across the hovered edge
				// yellow, but only if toDraw contains them; otherwise they are filled black.
				drawFace(g, nearestEdge.face, toDraw.contains(nearestEdge.face)?Color.red.brighter():Color.black);
				if(nearestEdge.over!=null)
					drawFace(g, nearestEdge.over.face, toDraw.contains(nearestEdge.over.face)?Color.yellow.brighter():Color.black);
			}
			
			if(hEdge!=null){
				g.setStroke(new BasicStroke(5));
				g.setColor(Color.gray);
				drawLine(g, hEdge);
				g.setStroke(new BasicStroke(1));
			}
			
			if(nearestEdge!=null){
				g.setColor(Color.black);
				g.drawString(nearestEdge.start.toString(), 20, 40);
				g.drawString(nearestEdge.end.toString(),20,20);
				
				g.setColor(Color.pink.brighter());
				g.setStroke(new BasicStroke(10)); 
				drawLine(g, nearestEdge);
			}
			
			int colorIdx = 0;
			// Each face gets the next colour from colours, wrapping after seven, and the hovered
			// face is outlined three pixels wide.
			for(Skel.Face f: toDraw){
				Map<Vector2Df, Integer> circles = new HashMap();
				if(f==null) continue;
				for(Skel.Edge s: f.edges()){
					g.setColor(colours[colorIdx]);
					g.setStroke(new BasicStroke(nearestFace==f ? 3 : 1));
					drawLine(g, s);
					Vector2Df median = s.direction();
					median.mulEq(0.5f);
					median = median.add(s.start);
					
					// Edge index labels and vertex circles appear only for the face that owns the
					// hovered edge, with the supporting edge's label in bold.
					if(nearestEdge!=null && nearestEdge.face==s.face){
						g.setStroke(new BasicStroke(1)); 
						g.setColor(Color.black);
						g.setFont(g.getFont().deriveFont(s==s.face.supporting?Font.BOLD:0));
						g.drawString(""+s.idx, toX(median.c[0]), toY(median.c[1]));
						
						// merge vertices that lie close together on screen into one circle group
						boolean added = false;
						for(Vector2Df v: circles.keySet()){
							// fromZoom(5) turns five screen pixels into world units, so the
							// grouping stays five pixels wide at any zoom.
							if(v.distance(s.start)<fromZoom(5)){
								circles.put(v, circles.get(v)+1);
								added = true;
							}
						}
						if(!added){
							circles.put(s.start, 1);
						}
					}
				}
				drawCircles(g, circles);
				colorIdx = ++colorIdx % colours.length;
			}
			paintChildren(g);
		}catch(Throwable t){
			// Exceptions thrown while painting are printed, not passed up to Swing.
			t.printStackTrace();
		}
	}
	
	
	/**
	 * Builds a polygon from each edge's start point in turn and fills it.
	 */
	private void drawFace(Graphics2D g, Skel.Face f, Color colour ) {
		Polygon p = new Polygon();
		for(Skel.Edge e: f.edges()){
			p.addPoint(toX(e.start.c[0]), toY(e.start.c[1]));
		}
		g.setColor(colour);
		g.fillPolygon(p);
	}

	/**
	 * Does nothing if show has not yet created the instance; otherwise a five-pixel grey line
	 * marks the edge.
	 */
	public static void setEdge(final Skel.Edge e) {
		SwingUtilities.invokeLater(new Runnable(){ public void run(){
			if(instance==null) return;
			instance.hEdge = e;
			instance.repaint();
		}});
	}
	/**
	 * A group of n nearby vertices is drawn as n circles of radius 3, 6, … 3n pixels, so three
	 * merged vertices give rings of 3, 6 and 9.
	 */
	private void drawCircles(Graphics2D g, Map<Vector2Df, Integer> circles) {
		g.setColor(Color.black);
		g.setStroke(new BasicStroke(1)); 
		for(Vector2Df v: circles.keySet()){
			int i = circles.get(v);
			for(int r=1; r<=i; r+=1){
				int radius = r*3;
				g.drawArc(toX(v.c[0])-radius, toY(v.c[1])-radius, 2*radius, 2*radius, 0, 360);
			}
		}
	}
	
	public void drawLine(Graphics2D g, Skel.Edge s) {
		Point a = to(s.start);
		Point b = to(s.end);
		float jiggle = 0;
		g.drawLine(a.x + (int)(Math.random()*jiggle), a.y + (int)(Math.random()*jiggle),
				   b.x + (int)(Math.random()*jiggle), b.y + (int)(Math.random()*jiggle));
	}


	/**
	 * Recentres the view on loc; it runs after any show queued earlier, so it replaces the offset
	 * show set.
	 */
	public static void lookAt(final Vector2Df loc) {
		SwingUtilities.invokeLater(new Runnable(){ public void run(){
			if(instance==null) return;
			ShowSkel.instance.offset = new Vector2Df(loc);
			ShowSkel.instance.repaint();
		}});
	}

	
	/**
	 * Right-drag pans, the wheel zooms, and plain movement picks the edge nearest the mouse.
	 */
	public class PanScan extends MouseAdapter{
		Vector2Df anchor = null;
		@Override
		public void mousePressed(MouseEvent e) {
			if(e.getButton()==MouseEvent.BUTTON3){
				anchor = from(e.getPoint());
			}
		}
		public void mouseDragged(MouseEvent e) {
			
			if(anchor!=null){
				Vector2Df now = from(e.getPoint());
				// Shifts offset by the world distance moved since the last event, then resets the
				// anchor so each drag event adds only its own step.
				now.sub(anchor, now);
				offset = offset.sub(now, null); 
				anchor = from(e.getPoint());
				repaint();
			}
		}
		public void mouseReleased(MouseEvent e) {
			anchor = null;
		}
		public void mouseWheelMoved(MouseWheelEvent e) {
			// Wheel rotation is negated, so rolling away from the user zooms in.
			setZoom(-e.getWheelRotation());
			repaint();
		}
		
		public void mouseMoved(MouseEvent e) {
			// The limit is ten world units, not pixels, so at higher zoom the pick covers more of
			// the screen.
			float bestD = 10 * 1;   
			nearestFace = null;
			nearestEdge = null;
			Vector2Df now = from(e.getPoint());
			for(Skel.Face f: toDraw){
				if(f==null) continue;
				for(Skel.Edge s: f.edges()){
					// Distance is measured from the mouse to its projection on each edge; the
					// closest edge across all faces wins.
					Vector2Df proj = s.project(now);
					float d = proj.distance(now);
					if(d<bestD){
						bestD=d;
						nearestFace = f;
						nearestEdge = s;
					}
				}
			}
			repaint();
		}
	}
	
	int zoomClicks = 0;
	float zoom = 1;
	PanScan ps = new PanScan();
	Vector2Df offset = new Vector2Df();
	
	Skel.Face nearestFace = null;
	Skel.Edge nearestEdge = null;
	Skel.Edge hEdge = null;
	
	/**
	 * E.g. offset x 100, zoom 2, width 800: world 105 gives (5·2)+400 = 410.
	 */
	public int toX(float x){
		return (int) ((x-offset.c[0])*zoom) + getWidth()/2;
	}
	public int toY(float y){
		return (int) ((y-offset.c[1])*zoom) + getHeight()/2;
	}
	
	/**
	 * Inverse of toX: screen 410 gives (410−400)/2+100 = 105.
	 */
	public float fromX(int x){
		return (float) (x-getWidth()/2)/zoom + offset.c[0];
	}
	public float fromY(int y){
		return (float) (y-getHeight()/2)/zoom + offset.c[1];
	}
	/**
	 * Clicks are clamped to −10…100 and zoom is 1.2 to that power, so two clicks in give 1.44.
	 */
	public void setZoom(int i){
		zoomClicks=Math.max(-10, Math.min(100, i+zoomClicks)); 
		zoom = (float) Math.pow(1.2, zoomClicks); 
	}

	public int toZoom(float d){
		return (int)(d*zoom);
	}
	public float fromZoom(int i){
		return (float)i/zoom;
	}
	Color[] colours = new Color[]{Color.red, Color.green, Color.magenta, Color.pink, Color.orange, Color.cyan, Color.blue};

	public Point to(Vector2Df from){
		return new Point(toX(from.c[0]), toY(from.c[1]));
	}
	
	public Vector2Df from(Point from){
		return new Vector2Df(fromX(from.x), fromY(from. y));
	}
	
	/**
	 * One PanScan receives press, motion and wheel events.
	 */
	public ShowSkel(){
		addMouseMotionListener(ps);
		addMouseListener(ps);
		addMouseWheelListener(ps);
	}
	

	
	/**
	 * Builds one face from seven points and shows it. The lookAt call is queued after show, so the
	 * view ends up centred at (100,100).
	 */
	public static void main(String[] args){
		FaceBuilder fb = new FaceBuilder();
		fb.addPoint(new Vector2Df(1,1), null, -1);
		fb.addPoint(new Vector2Df(15,5), null, -1);
		fb.addPoint(new Vector2Df(1,10), null, -1);
		fb.addPoint(new Vector2Df(1.1f,10), null, -1);

		fb.addPoint(new Vector2Df(100,100), null, -1);
		fb.addPoint(new Vector2Df(105,105), null, -1);
		fb.addPoint(new Vector2Df(100,110), null, -1);
		
		List<Skel.Face> test = new ArrayList();
		test.add(fb.createFace());
		ShowSkel.show(test);
		ShowSkel.lookAt(new Vector2Df(100,100));
		
	}

}
