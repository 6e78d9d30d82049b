import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.ScriptInterfaceShapes;
import com.talmetra.ceshape.mouse.ShapeExtrudeTool;
import com.talmetra.ceui.HostApplication;
import com.talmetra.ceui.tools.ToolDispatcher;

import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.swt.SWT;

/**
 * Runs the push/pull tool as the 3D view drives it, in a view tilted to look along (0, -1, 1) (a world point
 * (x, y, z) shows at (x, z + y)): pulls a square up into a box, pushes its top down, pulls a top edge out, pulls
 * by a typed distance, cancels a pull with Esc and undoes, printing the scene after each step.
 */
public class Extrude {
	static CEModel scene;
	static ToolDispatcher view;

	/** Hovers the handle at p, presses 3 px beside it, drags by (dx, dy) pixels; typed is a distance or null. */
	static void pull(String what, Vector3Df p, float dx, float dy, String typed, boolean esc) {
		UIVector s = view.getContext().mapToViewport(p).getScreenPos(), at = new UIVector(s.x + 3, s.y);
		view.move(s);
		view.press(at);
		view.drag(new UIVector(at.x + dx / 2, at.y + dy / 2));
		if (typed != null)
			view.getTool().getToolOptions().get(0).setStringValue(typed);
		view.drag(new UIVector(at.x + dx, at.y + dy));
		if (esc)
			view.key(SWT.ESC, 0);
		view.release(new UIVector(at.x + dx, at.y + dy));
		System.out.print(what + "\n" + HostApplication.printScene(scene));
	}

	public static void main(String[] args) throws Exception {
		scene = HostApplication.newScene();
		CEGeometry shape = (CEGeometry) ScriptInterfaceShapes.createShape(null, new double[] { 0, 0, 0, 0, 0, 40, 40, 0, 40, 40, 0, 0 });
		view = new ToolDispatcher(scene);
		view.getContext().setViewDirection(new Vector3Df(0, -1, 1));
		view.setTool(new ShapeExtrudeTool());
		pull("1. the square pulled up by 20: a box", top(shape), 0, 20, null, false);
		pull("2. its top pushed down by 8", top(shape), 0, -8, null, false);
		pull("3. its top edge x = 40 pulled out to x = 50", new Vector3Df(40, 12, 20), 7, 0, null, false);
		OperationHistoryFactory.getOperationHistory().undo(scene, null, null);
		pull("4. its top pulled by the typed distance 7.5", top(shape), 0, 4, "7.5", false);
		pull("   a pull cancelled with Esc", top(shape), 0, 10, null, true);
		OperationHistoryFactory.getOperationHistory().undo(scene, null, null);
		System.out.print("undone\n" + HostApplication.printScene(scene));
		System.exit(0);
	}

	static Vector3Df top(CEGeometry shape) {
		return shape.getGeometry().getSamplingPosOnFace(0, CEGeometry.theConvexifier);
	}
}
