import com.talmetra.ceshape.Activator;
import com.talmetra.ceui.HostApplication;

/** Starts the host with the plug-in. */
public class Demo {
	public static void main(String[] args) {
		HostApplication.start();
		System.out.println("plug-in " + Activator.getDefault().getBundle() + " state " + Activator.getDefault().getBundle().getState());
		System.exit(0);
	}
}
