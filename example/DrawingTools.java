import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.I18N;
import com.talmetra.ceshape.ScriptInterfaceShapes;
import com.talmetra.ceshape.mouse.AbstractDrawingTool;
import com.talmetra.ceshape.mouse.CircleTool;
import com.talmetra.ceshape.mouse.RectangleTool;
import com.talmetra.ceshape.mouse.ShapeEditSplitTool;
import com.talmetra.ceui.HostApplication;
import com.talmetra.ceui.tools.ToolDispatcher;

import org.corebounce.ui.hid.UIVector;
import org.eclipse.swt.SWT;

/**
 * Starts the host, opens the top-down 3D view on a scene with one block and drives the drawing tools as the view
 * does (pointer (x, y) = ground (x, z)): a polygon (Esc, then closed on its first point), a rectangle of three clicks
 * and one inside the block (a hole), a circle of 8 segments, and a polygon with a typed edge length. Key input needs
 * a display: run it with xvfb-run where there is none.
 */
public class DrawingTools {
	static ToolDispatcher view;

	static void clicks(float... xy) {
		for (int i = 0; i < xy.length; i += 2) {
			view.move(new UIVector(xy[i], xy[i + 1]));
			view.click(new UIVector(xy[i], xy[i + 1]));
		}
	}

	static void option(AbstractDrawingTool tool, String label, String value) {
		tool.getToolOptions().stream().filter(r -> label.equals(r.getLabel())).forEach(r -> r.setStringValue(value));
	}

	public static void main(String[] args) throws Exception {
		CEModel scene = HostApplication.newScene();
		ScriptInterfaceShapes.createShape(null, new double[] { 0, 0, 0, 0, 0, 100, 100, 0, 100, 100, 0, 0 });
		view = new ToolDispatcher(scene);
		view.setTool(new ShapeEditSplitTool());
		clicks(200, 0, 240, 0, 240, 30);
		view.key(SWT.ESC, 0);
		clicks(200, 0, 240, 0, 240, 30, 200, 30, 200, 0);
		view.setTool(new RectangleTool());
		clicks(300, 0, 360, 0, 360, 25, 20, 20, 60, 20, 60, 35);
		CEGeometry block = (CEGeometry) scene.getSelectionProvider().getSelection().getFirstElement();
		CircleTool circle = new CircleTool();
		view.setTool(circle);
		option(circle, I18N.SEGMENTS.value(), "8");
		clicks(450, 50, 470, 50);
		ShapeEditSplitTool polygon = new ShapeEditSplitTool();
		view.setTool(polygon);
		clicks(500, 0);
		view.move(new UIVector(531, 0));
		option(polygon, I18N.EDGE_LENGTH.value(), "25");
		clicks(531, 0, 525, 40, 500, 40);
		view.key(SWT.CR, 0);
		System.out.print(HostApplication.printScene(scene));
		System.out.println("block: face 1 is a hole of face 0: " + block.getFace(0).getHoles().contains(block.getFace(1)));
		System.exit(0);
	}
}
