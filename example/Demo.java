import com.talmetra.ceshape.Activator;
import com.talmetra.ceshape.ScriptInterfaceShapes;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.HostApplication;

/**
 * Starts the host with the plug-in, creates a block with a script function, subdivides it into lots and prints the
 * scene, as a host script would.
 */
public class Demo {
	public static void main(String[] args) throws Exception {
		CEModel scene = HostApplication.newScene();
		System.out.println("plug-in " + Activator.ID + " active: " + (Activator.getDefault().getBundle().getState() == org.osgi.framework.Bundle.ACTIVE));
		Object block = ScriptInterfaceShapes.createShape(null, new double[] { 0, 0, 0, 0, 0, 60, 80, 0, 60, 80, 0, 0 });
		ScriptInterfaceShapes.subdivideShapes(block, null);
		System.out.print(HostApplication.printScene(scene));
		System.exit(0);
	}
}
