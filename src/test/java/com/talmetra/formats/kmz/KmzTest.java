/*
 * Checks KML and KMZ import by building KML text from templates, writing it with OBJ assets into a
 * fresh workspace project per test, and packing KMZ archives in memory. Placement is checked
 * against fixed UTM coordinates, including the origin offset, height, scale and heading-turned
 * corner. Other tests cover the importer on a glob of files and its message for a file with no
 * placemarks, and unpacking of a KMZ into kmz-data beside it. The last ones cover the startup hook
 * that adds or removes the KMZ nature, when the builder unpacks again, and validation of each KML
 * version against its own schema.
 */
package com.talmetra.formats.kmz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.junit.jupiter.api.Test;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerFactory;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.IImportParams;
import com.talmetra.ceshape.CEStaticModelLayer;
import com.talmetra.ceui.HostApplication;
import com.talmetra.ceui.wizards.CELayerImportWizard;

/** KML/KMZ import through the wizards and importers, the startup hook, the KMZ nature and its unpacking builder. */
class KmzTest {
	/**
	 * One triangle, used as the asset of every placemark.
	 */
	static final String OBJ = "v 0 0 0\nv 1 0 0\nv 1 0 1\nf 1 2 3\n";
	/** UTM zone 32N of (8.5417 E, 47.3769 N) and of (8.5427 E, 47.3769 N), by proj4j. */
	static final double E = 465403.284, N = 5247150.839, E2 = 465478.774, N2 = 5247150.396;

	/**
	 * Latitude and altitude are fixed, the altitude being the 10 that assertPlaced expects, and
	 * the scale is the same on all three axes.
	 */
	static String pm(double lon, String mode, double heading, double scale, String href) {
		return "<Placemark><name>p</name><Model><altitudeMode>" + mode + "</altitudeMode><Location><longitude>" + lon + "</longitude><latitude>47.3769</latitude>"
				+ "<altitude>10</altitude></Location><Orientation><heading>" + heading + "</heading></Orientation><Scale><x>" + scale + "</x><y>" + scale
				+ "</y><z>" + scale + "</z></Scale><Link><href>" + href + "</href></Link></Model></Placemark>";
	}

	/**
	 * The namespace selects the KML version, which the schema test relies on.
	 */
	static String kml(String ns, String body) {
		return "<kml xmlns='" + ns + "'><Document>" + body + "</Document></kml>";
	}

	/**
	 * Two placemarks: a box turned by 30 degrees and scaled 2, and one unturned, unscaled 75 m east; then a folder whose
	 * name and view heading belong to no placemark.
	 */
	static String two(String dir) {
		// The hrefs are written once as a plain relative path and once with a leading "./", so
		// both forms must resolve. The folder's heading of 45 must not turn either model.
		return kml("http://www.opengis.net/kml/2.2", pm(8.5417, "absolute", 30, 2, dir + "box.obj") + pm(8.5427, "absolute", 0, 1, "./" + dir + "tower.obj")
				+ "<Folder><name>f</name><LookAt><heading>45</heading></LookAt></Folder>");
	}

	static IProject project(String name) throws Exception {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Creating a project that already exists fails in Eclipse, so each test uses its own
		// project name.
		p.create(null);
		p.open(null);
		return p;
	}

	static IFile put(IProject p, String path, byte[] content) throws Exception {
		IFile f = p.getFile(path);
		// Only the immediate parent folder is created, so paths here are at most one folder deep.
		if (f.getParent() instanceof IFolder d && !d.exists())
			d.create(true, true, null);
		f.create(new ByteArrayInputStream(content), true, null);
		return f;
	}

	static byte[] kmz(String doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the zip stream writes the archive's central directory, so the bytes are read
		// only after the try block.
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			// doc.kml sits at the archive root and the models under m/, matching the hrefs of
			// two("m/").
			for (String[] e : new String[][] { { "doc.kml", doc }, { "m/box.obj", OBJ }, { "m/tower.obj", OBJ } }) {
				z.putNextEntry(new ZipEntry(e[0]));
				z.write(e[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return out.toByteArray();
	}

	static String text(IFile f) throws Exception {
		try (var in = f.getContents()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs a registered import wizard on a selected file as the workbench does; returns the new layer's models. */
	static List<Object> runWizard(CELayerImportWizard<?> w, IResource selected, CEModel model, String label) {
		w.init(null, new StructuredSelection(selected));
		// Without a dialog nothing calls addPages, so it is called before performFinish.
		w.addPages();
		assertTrue(w.performFinish());
		// The newest layer is taken as the one the import made.
		CELayer layer = model.getLayers().get(model.getLayers().size() - 1);
		assertTrue(layer instanceof CEStaticModelLayer);
		assertEquals(label, layer.getLabel());
		return new ArrayList<>(((CEStaticModelLayer) layer).getLayerObjects());
	}

	/**
	 * A model's bottom centre is at the projected position of its placemark (x = easting, y = altitude, z = -northing),
	 * its first corner turned clockwise by the heading and scaled, its height the scale.
	 */
	static void assertPlaced(CEModel model, Object m, double east, double north, double cornerX, double cornerZ, double scale) {
		float[] v = ((CEGeometry) m).getVertexAttr()[0];
		// The scene origin's offset turns scene coordinates back into projected ones.
		double[] o = model.getOrigin().getOffset(new double[3]);
		// The centre of the first four vertices is taken as the bottom centre.
		double cx = (v[0] + v[3] + v[6] + v[9]) / 4, cz = (v[2] + v[5] + v[8] + v[11]) / 4;
		// Easting and northing are compared to within 5 cm.
		assertEquals(east, cx + o[0], 0.05);
		assertEquals(-north, cz + o[2], 0.05);
		assertEquals(10, v[1] + o[1], 1e-3);
		// v[13] is the y of the fifth vertex, so the difference is the height.
		assertEquals(scale, v[13] - v[1], 1e-3);
		assertEquals(cornerX, v[0] - cx, 1e-3);
		assertEquals(cornerZ, v[2] - cz, 1e-3);
	}

	/** The box: the north-west corner (-1, -1) turned by 30 degrees towards east. */
	static void assertBoxPlaced(CEModel model, Object box) {
		// With cos 30° ≈ 0.866 and sin 30° = 0.5, the corner (-1, -1) becomes x = -0.866 + 0.5 =
		// -0.366 and z = -0.5 - 0.866 = -1.366.
		assertPlaced(model, box, E, N, -0.366, -1.366, 2);
	}

	@Test
	void kmlWizardPlacesAStaticModelAPlacemark() throws Exception {
		Display.getDefault();
		CEModel model = HostApplication.newScene();
		IProject p = project("kml1");
		put(p, "box.obj", OBJ.getBytes());
		put(p, "tower.obj", OBJ.getBytes());
		IFile f = put(p, "two.kml", two("").getBytes());
		// The layer label is the KML file name without its extension.
		List<Object> models = runWizard(new KMLImportWizard(), f, model, "two");
		assertEquals(2, models.size());
		// The new scene takes the UTM zone of the placemarks, which the constants E and N are
		// given in.
		assertEquals("WGS 84 / UTM zone 32N", model.getSceneCS(null).toString());
		assertBoxPlaced(model, models.get(0));
		// The tower has heading 0 and scale 1, so its corner stays at (-0.5, -0.5).
		assertPlaced(model, models.get(1), E2, N2, -0.5, -0.5, 1);
	}

	@Test
	void kmlFolderImportsEachKmlAndAFileWithoutPlacemarkFailsWithTheImportersMessage() throws Exception {
		HostApplication.start();
		IProject p = project("kml2");
		put(p, "d/box.obj", OBJ.getBytes());
		put(p, "d/tower.obj", OBJ.getBytes());
		put(p, "d/two.kml", two("").getBytes());
		put(p, "d/one.kml", kml("http://www.opengis.net/kml/2.2", pm(8.5417, "clampToGround", 0, 1, "box.obj")).getBytes());
		// Kept in another folder so the glob does not reach it.
		put(p, "e/none.kml", kml("http://www.opengis.net/kml/2.2", "<name>no placemark</name>").getBytes());
		IImportParams params = new KMLImportParams();
		params.put("File", "/kml2/d/*.kml");
		CEModel model = HostApplication.newScene();
		List<?> models = CELayerFactory.getImporter("kml").importLayers(model, params, null);
		assertEquals(3, models.size());
		// The models go into a layer named after the folder "d".
		assertEquals("d", ((CEGeometry) models.get(0)).getLayer().getLabel());
		params.put("File", "/kml2/e/none.kml");
		Exception e = assertThrows(IOException.class, () -> CELayerFactory.getImporter("kml").importLayers(HostApplication.newScene(), params, null));
		assertTrue(e.getMessage().contains("no valid placemarks"), e.getMessage());
	}

	@Test
	void kmzWizardUnpacksBesideTheArchiveAndImportsTheSameWay() throws Exception {
		Display.getDefault();
		CEModel model = HostApplication.newScene();
		// The archive lies in folder "in", so the unpacked copy is expected under
		// in/kmz-data/site.
		IFile f = put(project("kmz1"), "in/site.kmz", kmz(two("m/")));
		List<Object> models = runWizard(new KMZImportWizard(), f, model, "site");
		assertEquals(2, models.size());
		assertBoxPlaced(model, models.get(0));
		IFolder unpacked = f.getProject().getFolder("in/kmz-data/site");
		// The unpacked folder and its files are marked derived.
		assertTrue(unpacked.getFile("m/box.obj").exists() && unpacked.isDerived() && unpacked.getFile("doc.kml").isDerived());
	}

	@Test
	void startupHookGivesProjectsWithAKmzTheNatureAndBuilderAndTakesTheNatureFromOthers() throws Exception {
		HostApplication.start();
		IProject with = project("hook1"), without = project("hook2");
		put(with, "a/site.kmz", kmz(two("m/")));
		// The project without a KMZ gets the nature first, so the hook must take it away.
		KMZProjectNature.addNature(without, null);
		assertTrue(without.hasNature(KMZProjectNature.KMZ_NATURE));
		// Runs every registered startup hook, as the workbench does on start.
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.startup"))
			((IStartup) e.createExecutableExtension("class")).earlyStartup();
		assertTrue(with.hasNature(KMZProjectNature.KMZ_NATURE) && KMZProjectNature.hasKMZBuilder(with));
		assertFalse(without.hasNature(KMZProjectNature.KMZ_NATURE));
	}

	@Test
	void buildUnpacksEachKmzAndAgainOnlyWhenTheArchiveChanged() throws Exception {
		HostApplication.start();
		IProject p = project("build1");
		IFile f = put(p, "site.kmz", kmz(two("m/")));
		KMZProjectNature.addNature(p, null);
		p.build(IncrementalProjectBuilder.FULL_BUILD, null);
		IFile doc = p.getFile("kmz-data/site/doc.kml");
		assertTrue(doc.exists() && doc.isDerived() && doc.getParent().isDerived());
		// After the unpacked file is edited, a full build leaves it as it is, because the archive
		// has not changed.
		doc.setContents(new ByteArrayInputStream("edited".getBytes()), true, false, null);
		p.build(IncrementalProjectBuilder.FULL_BUILD, null);
		assertEquals("edited", text(doc));
		// A changed archive whose doc.kml is new text makes even an incremental build unpack it
		// again.
		f.setContents(new ByteArrayInputStream(kmz("<kml>new</kml>")), true, false, null);
		p.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		assertEquals("<kml>new</kml>", text(doc));
	}

	@Test
	void buildUnpacksAgainWhenTheUnpackedFolderWasRemoved() throws Exception {
		HostApplication.start();
		IProject p = project("build2");
		put(p, "site.kmz", kmz(two("m/")));
		KMZProjectNature.addNature(p, null);
		p.build(IncrementalProjectBuilder.FULL_BUILD, null);
		p.getFolder("kmz-data/site").delete(true, null);
		// The archive is unchanged, yet the removed folder is unpacked again.
		p.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		assertTrue(p.getFile("kmz-data/site/doc.kml").exists());
	}

	@Test
	void eachKmlVersionValidatesAgainstItsOwnBundledSchemaOnly() throws Exception {
		HostApplication.start();
		String[] ns = { "http://www.opengis.net/kml/2.2", "http://earth.google.com/kml/2.1", "http://earth.google.com/kml/2.0" };
		// The schema at index s belongs to the namespace at index s.
		String[] xsd = { KMLImporter.KML_SCHEMA_22, KMLImporter.KML_SCHEMA_21, KMLImporter.KML_SCHEMA_20 };
		for (int s = 0; s < 3; s++)
			for (int d = 0; d < 3; d++) {
				// The same placemark body is tried under each namespace, and only the schema of
				// that namespace must accept it.
				String doc = kml(ns[d], "<Placemark><x:any xmlns:x='urn:x'/></Placemark>");
				boolean valid = true;
				try {
					KMLImporter.getKMLSchema(xsd[s]).newValidator().validate(new StreamSource(new StringReader(doc)));
				} catch (org.xml.sax.SAXException e) {
					valid = false;
				}
				assertEquals(s == d, valid, xsd[s] + " on " + ns[d]);
			}
	}
}
