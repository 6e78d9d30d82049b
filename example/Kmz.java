/*
 * Writes two OBJ models and a KML that places them as placemarks into a workspace project, imports
 * it through the KML wizard, then calls the KML importer on a file without any placemark. The same
 * KML and OBJ data are then zipped into a KMZ in a second project and imported through the KMZ
 * wizard. After that, main calls the startup hook and runs builds on the second project after
 * editing the unpacked doc.kml, rewriting the archive and deleting the unpacked folder, printing
 * whether each build unpacked again. Every step prints a boolean, a message or the scene.
 */
import com.talmetra.cemodel.CELayerFactory;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.HostApplication;
import com.talmetra.formats.kmz.KMLImportParams;
import com.talmetra.formats.kmz.KMLImportWizard;
import com.talmetra.formats.kmz.KMZEarlyStartup;
import com.talmetra.formats.kmz.KMZImportWizard;
import com.talmetra.formats.kmz.KMZProjectNature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;

/**
 * Starts the host and runs the KML/KMZ jobs in its workspace: the KML wizard on a file with two placemarks whose
 * models are OBJ files beside it, a KML without placemark, the KMZ wizard on the same data zipped, the startup hook
 * and the unpacking builder. The wizards need a display: run it with xvfb-run where there is none.
 */
public class Kmz {
	/**
	 * Minimal OBJ holding one triangle, used for both models inside and outside the archive.
	 */
	static final String OBJ = "v 0 0 0\nv 1 0 0\nv 1 0 1\nf 1 2 3\n";

	/**
	 * Builds one placemark at the given longitude, a fixed latitude and altitude 10, with the same
	 * scale on x, y and z and a link to the model file.
	 */
	static String pm(double lon, double heading, double scale, String href) {
		return "<Placemark><Model><altitudeMode>absolute</altitudeMode><Location><longitude>" + lon + "</longitude><latitude>47.3769</latitude><altitude>10</altitude></Location>"
				+ "<Orientation><heading>" + heading + "</heading></Orientation><Scale><x>" + scale + "</x><y>" + scale + "</y><z>" + scale + "</z></Scale><Link><href>" + href + "</href></Link></Model></Placemark>";
	}

	/**
	 * Wraps placemark markup in a KML 2.2 document and encodes it with the platform default
	 * charset.
	 */
	static byte[] kml(String body) {
		return ("<kml xmlns='http://www.opengis.net/kml/2.2'><Document>" + body + "</Document></kml>").getBytes();
	}

	/**
	 * IFile.create fails if the file already exists, so each path is written only once per run.
	 */
	static IFile put(IProject p, String path, byte[] content) throws Exception {
		IFile f = p.getFile(path);
		f.create(new ByteArrayInputStream(content), true, null);
		return f;
	}

	public static void main(String[] args) throws Exception {
		Display.getDefault();
		CEModel scene = HostApplication.newScene();
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("city");
		p.create(null);
		p.open(null);
		put(p, "box.obj", OBJ.getBytes());
		put(p, "tower.obj", OBJ.getBytes());
		// The second href starts with "./" while the first is bare, so both forms of relative link
		// are imported.
		byte[] two = kml(pm(8.5417, 30, 2, "box.obj") + pm(8.5427, 0, 1, "./tower.obj"));
		KMLImportWizard kmlWizard = new KMLImportWizard();
		kmlWizard.init(null, new StructuredSelection(put(p, "two.kml", two)));
		// addPages is called by hand because no wizard dialog opens to call it before
		// performFinish.
		kmlWizard.addPages();
		// Prints the scene's coordinate system and the origin offset that the import left.
		System.out.println("1. KML wizard: " + kmlWizard.performFinish() + ", scene system " + scene.getSceneCS(null) + ", origin (easting, 0, -northing) "
				+ java.util.Arrays.toString(scene.getOrigin().getOffset(new double[3])));
		System.out.print(HostApplication.printScene(scene));
		KMLImportParams none = new KMLImportParams();
		// The importer takes the file's workspace path under the key "File".
		none.put("File", put(p, "none.kml", kml("<name>no placemark</name>")).getFullPath().toString());
		try {
			// Runs in a separate new scene; if the importer throws, only its message is printed.
			CELayerFactory.getImporter("kml").importLayers(HostApplication.newScene(), none, null);
		} catch (Exception e) {
			System.out.println("   KML without placemark: " + e.getMessage());
		}

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// try-with-resources closes the zip stream, which writes the archive's directory before
		// toByteArray reads the bytes below; the entries put doc.kml beside the two models.
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("doc.kml"));
			z.write(two);
			z.putNextEntry(new ZipEntry("box.obj"));
			z.write(OBJ.getBytes());
			z.putNextEntry(new ZipEntry("tower.obj"));
			z.write(OBJ.getBytes());
		}
		IProject q = ResourcesPlugin.getWorkspace().getRoot().getProject("archives");
		q.create(null);
		q.open(null);
		IFile kmz = put(q, "site.kmz", zip.toByteArray());
		// A new scene so the KMZ import starts empty.
		scene = HostApplication.newScene();
		KMZImportWizard kmzWizard = new KMZImportWizard();
		kmzWizard.init(null, new StructuredSelection(kmz));
		kmzWizard.addPages();
		// Looks for doc.kml under kmz-data/site, the folder named after the archive, and prints
		// whether it is marked derived.
		System.out.println("2. KMZ wizard: " + kmzWizard.performFinish() + ", unpacked and derived: " + q.getFile("kmz-data/site/doc.kml").isDerived());
		System.out.print(HostApplication.printScene(scene));

		// The hook is called directly; the next line checks whether "archives" got the nature and
		// builder, and whether "city", which holds no KMZ, got the nature.
		new KMZEarlyStartup().earlyStartup();
		System.out.println("3. startup hook: nature on 'archives' " + q.hasNature(KMZProjectNature.KMZ_NATURE) + ", builder " + KMZProjectNature.hasKMZBuilder(q)
				+ "; on 'city' " + p.hasNature(KMZProjectNature.KMZ_NATURE));

		IFile doc = q.getFile("kmz-data/site/doc.kml");
		// Overwrites the unpacked file so the full build shows whether an unchanged archive is
		// unpacked over it.
		doc.setContents(new ByteArrayInputStream("edited".getBytes()), true, false, null);
		q.build(IncrementalProjectBuilder.FULL_BUILD, null);
		System.out.println("4. build, archive unchanged: doc.kml kept " + new String(doc.getContents().readAllBytes()).equals("edited"));
		// Rewriting the archive with the same bytes still changes the resource, so the incremental
		// build gets a delta for site.kmz.
		kmz.setContents(new ByteArrayInputStream(zip.toByteArray()), true, false, null);
		q.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		System.out.println("   build, archive changed: unpacked again " + !new String(doc.getContents().readAllBytes()).equals("edited"));
		// Deleting the unpacked folder tests whether the next build restores it.
		q.getFolder("kmz-data").delete(true, null);
		q.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		System.out.println("   build, kmz-data removed: unpacked again " + doc.exists() + ", derived " + doc.isDerived());
		System.exit(0);
	}
}
