import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.guides.CEGuide;
import com.talmetra.cemodel.guides.CEGuideLayer;
import com.talmetra.ceshape.I18N;
import com.talmetra.ceshape.ScriptInterfaceShapes;
import com.talmetra.ceshape.commands.DeleteAllGuidesCommand;
import com.talmetra.ceshape.mouse.AdHocGuidesTool;
import com.talmetra.ceshape.mouse.ShapeEditSplitTool;
import com.talmetra.ceui.HostApplication;
import com.talmetra.ceui.tools.ToolDispatcher;

import java.util.Collections;

import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.swt.SWT;

/**
 * Starts the host, opens the top-down 3D view on a scene with four 100 x 100 blocks and drives the edit/split tool
 * and the guides tool as the view does (pointer (x, y) = ground (x, z)): a split across block A, a vertex inserted
 * on an edge of B (Esc keeps it), a hole drawn in C, an arc (arc mode, one wheel step), a loop closed automatically
 * against D, then guides. Key and wheel input need a display: run it with xvfb-run where there is none.
 */
public class EditSplit {
	static ToolDispatcher view;

	static void clicks(float... xy) {
		for (int i = 0; i < xy.length; i += 2) {
			view.move(new UIVector(xy[i], xy[i + 1]));
			view.click(new UIVector(xy[i], xy[i + 1]));
		}
	}

	static void guides(CEModel scene, String what) {
		System.out.print(what + ": delete all enabled " + WorkbenchUtilities.getCommand(null, DeleteAllGuidesCommand.COMMAND_ID).isEnabled() + ", guides");
		for (CEGuide g : scene.findLayers(CEGuideLayer.class).get(0).getGuides())
			System.out.print(" " + g.getLine().getV0() + "-" + g.getLine().getV1());
		System.out.println();
	}

	public static void main(String[] args) throws Exception {
		CEModel scene = HostApplication.newScene();
		Object a = ScriptInterfaceShapes.createShape(null, new double[] { 0, 0, 0, 0, 0, 100, 100, 0, 100, 100, 0, 0 });
		for (int x = 200; x <= 600; x += 200)
			ScriptInterfaceShapes.createShape(((CEGeometry) a).getLayer(), new double[] { x, 0, 0, x, 0, 100, x + 100, 0, 100, x + 100, 0, 0 });
		view = new ToolDispatcher(scene);
		view.setTool(new ShapeEditSplitTool());
		clicks(0, 50, 100, 50);
		clicks(230, 0);
		view.key(SWT.ESC, 0);
		clicks(420, 20, 440, 20, 440, 40, 420, 40, 420, 20);
		view.key('a', 0);
		clicks(0, 200);
		view.move(new UIVector(100, 200));
		view.wheel(-1);
		clicks(100, 200);
		view.key(SWT.CR, 0);
		ShapeEditSplitTool closing = new ShapeEditSplitTool();
		view.setTool(closing);
		closing.getToolOptions().stream().filter(r -> I18N.AUTOMATIC_CLOSING.value().equals(r.getLabel())).forEach(r -> r.setToggleValue(true));
		clicks(700, 20, 740, 20, 740, 80, 700, 80);
		System.out.print(HostApplication.printScene(scene));
		AdHocGuidesTool tool = new AdHocGuidesTool();
		view.setTool(tool);
		guides(scene, "no guide");
		clicks(50, 0);
		view.move(new UIVector(70, -30));
		tool.getToolOptions().get(0).setStringValue("20");
		clicks(70, -30, 650, 100, 630, 130);
		guides(scene, "two guides, the first at offset 20");
		clicks(60, -21);
		guides(scene, "hovered one deleted");
		tool.getToolOptions().get(2).setValue(Boolean.TRUE);
		guides(scene, "'Delete all guides' button");
		WorkbenchUtilities.getOperationHistory().undo(scene, null, null);
		guides(scene, "undo");
		WorkbenchUtilities.executeCommand(DeleteAllGuidesCommand.COMMAND_ID, Collections.emptyMap(), null);
		guides(scene, "command " + DeleteAllGuidesCommand.COMMAND_ID);
		System.exit(0);
	}
}
