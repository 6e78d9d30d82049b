/*
 * Imports KML placemark files, or every .kml file directly inside a chosen folder, as static
 * models. Each file is checked against the bundled KML 2.2, 2.1 and 2.0 schemas, then parsed by
 * KMLSaxHandler for placemarks. Each placemark's location is turned into world coordinates and its
 * linked model file is loaded to grow one shared bounding box. That box, moved by Offset and
 * scaled by Scale, sets the model origin or stops the import when too large. Each placemark then
 * becomes static models, aligned by its altitude mode and added to a selected or new layer. Loaded
 * schemas are kept in a static map, and the nested resolver serves schema imports from the
 * bundle's schema folder.
 */
package com.talmetra.formats.kmz;

import com.esri.prt.clients.ce.MeshWrapper;
import com.talmetra.cemodel.CEBufferLayer;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.ICEModelProvider;
import com.talmetra.cemodel.IImportParams;
import com.talmetra.ceshape.Activator;
import com.talmetra.ceshape.CEGeometryImporter;
import com.talmetra.ceshape.CEStaticModelLayer;
import com.talmetra.ceshape.I18N;
import com.talmetra.ceshape.ShapeOperationsUtils;
import com.talmetra.cga.CEAbstractSingleDerivableSource;
import com.talmetra.cga.CGAUtilities;
import com.talmetra.coords.CoordSys;
import com.talmetra.coords.CoordSysFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.corebounce.io.XFile;
import org.corebounce.io.XML;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.Vector3D;
import org.corebounce.rcp.Log;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.SAXException;

/**
 * Importer: KML
 */
public class KMLImporter extends CEGeometryImporter {
	static final Log log = Activator.getDefault().log;

	/** all loaded schema are cached here, we check against all of them and report results */
	protected static Map<String, Schema> KML_SCHEMA = new LinkedHashMap<String, Schema>();
	/**
	 * Paths are bundle entries, read through getKMLSchema and cached under the same string.
	 */
	protected static String KML_SCHEMA_20 = "/schema/kml20.xsd";
	protected static String KML_SCHEMA_21 = "/schema/kml21.xsd";
	protected static String KML_SCHEMA_22 = "/schema/ogckml22.xsd";
	
	public KMLImporter() { super("KML"); }
	/**
	 * Lets a subclass register under its own type label while reusing this import path.
	 */
	protected KMLImporter(String typeLabel) { super(typeLabel); }
	
	@Override
	public String [] getExtensions() { return new String[]{ "kml" }; }

	/**
	 * Builds each schema once per path and then serves it from KML_SCHEMA. The bundle entry is
	 * turned into a file URL so it can be read as a File, and the ResourceResolver answers the
	 * schema's own import and include references.
	 */
	protected static Schema getKMLSchema(String schemaPath) throws IOException, SAXException {
		if (!KML_SCHEMA.containsKey(schemaPath)) {
			Bundle bundle = Activator.getDefault().getBundle();
			URL url = FileLocator.toFileURL(bundle.getEntry(schemaPath));
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			factory.setResourceResolver(new ResourceResolver());
			KML_SCHEMA.put(schemaPath, factory.newSchema(new File(url.getFile())));
		}
		return KML_SCHEMA.get(schemaPath);
	}
	
	/** create a validator for the given schema that does not load external DTDs or entities */
	private static Validator newKMLValidator(String schemaPath) throws IOException, SAXException {
		Validator validator = getKMLSchema(schemaPath).newValidator();
		try {
			// An empty value for ACCESS_EXTERNAL_DTD allows no protocol, so a DTD referenced by
			// the checked file is not fetched.
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		} catch (SAXException ex) {
			// The failure is only logged; the validator is returned without the restriction.
			log.warning("validator does not support restricting external DTD access", ex);
		}
		return validator;
	}

	/** check if file parses as valid kml and if so return path as File */
	protected static File validate(IPath kmlPath) {
		// Collects one message per failed schema. A success returns at once, so err is only
		// reported when all three versions failed.
		StringBuilder err = new StringBuilder();
		File kmlFile = kmlPath.toFile();
		Exception lastEx = null;
		
		// Versions are tried newest first; the first schema that accepts the file ends the search.
		try {
			Validator validator = newKMLValidator(KML_SCHEMA_22);
			validator.validate(new StreamSource(kmlFile));
			log.info("file is valid KML 2.2: " + kmlPath);
			return kmlFile;
		} catch (Exception ex) {
			lastEx = ex;
			err.append(I18N.KML_SCHEMA_V2_2_VALIDATION_FAILED_OF_FILE_kmlPath_N.value(kmlPath));
			err.append(ex.getLocalizedMessage() + "\n");
		}
		try {
			Validator validator =  newKMLValidator(KML_SCHEMA_21);
			validator.validate(new StreamSource(kmlFile));
			log.info("file is valid KML 2.1: " + kmlPath);
			return kmlFile;
		} catch (Exception ex) {
			lastEx = ex;
			err.append(I18N.KML_SCHEMA_V2_1_VALIDATION_FAILED_OF_FILE_kmlPath_N.value(kmlPath));
			err.append(ex.getLocalizedMessage() + "\n");
		}
		// KML 2.0 still returns the file, but with a warning that it is older than supported.
		try {
			Validator validator =  newKMLValidator(KML_SCHEMA_20);
			validator.validate(new StreamSource(kmlFile));
			log.warning("file is valid KML 2.0, but too old for CityEngine (min v2.1): " + kmlPath);
			return kmlFile; 
		} catch (Exception ex) {
			lastEx = ex;
			err.append(I18N.KML_SCHEMA_V2_0_VALIDATION_FAILED_OF_FILE_kmlPath_N.value(kmlPath));
			err.append(ex.getLocalizedMessage() + "\n");
		}
		if (err.length() > 0) {
			log.warning("KML schema validation failed, results may be unexpected! Details:\n" + err.toString(), lastEx);
		}

		// The file is returned even when no schema accepted it, so parsing still goes ahead and
		// only the log records the failure.
		return kmlFile;
	}
	

	@Override
	protected List<? extends ICEModelProvider> internalImportLayers(CEModel model, final IImportParams params, IProgressMonitor mon) throws IOException {
		// The chosen resource may be a single file or a folder.
		IResource res = XFile.getIResource(params.getFile());
		
		// Any Throwable below, including errors from the dialog or geometry code, reaches the
		// caller wrapped in an IOException.
		try {
			IResource [] cgFiles;
			// Only direct members of the folder with a .kml extension are taken; subfolders are
			// not searched.
			if (res instanceof IContainer) {
				List<IResource> tmp = new ArrayList<IResource>();
				// from a folder we only accept .kml files
				for (IResource cur : ((IContainer)res).members()) { if (TextUtilities.hasFileExtension(cur.getName(), new String[]{ "kml" })) { tmp.add(cur); } }
				cgFiles = tmp.toArray(new IResource[tmp.size()]);
			} else {
				cgFiles = new IResource[]{ res };
			}
					
			// Missing defaults are written back into params, so later reads of "Scale" and
			// "Offset" always find a value.
			if (!params.containsKey("Scale")) { params.put("Scale", 1.0); }// default scale
			if (!params.containsKey("Offset")) { params.put("Offset", new double[]{ 0, 0, 0 }); }// default offset
			SCALE = (Double) params.get("Scale");
			OFFSET = (double[]) params.get("Offset");
			AS_STATIC_MODEL = true;
			// Terrain alignment is off here because each placemark is aligned by its own
			// altitudeMode in the second loop.
			ALIGN_TO_TERRAIN = false; // handled separately

			// parse KML file(s) for placemarks
			ArrayList< ArrayList<KML.Placemark> > kmlPlacemarks = new ArrayList< ArrayList<KML.Placemark> >();
			// wcPoints and cgFilesPerKMZ are indexed [file][placemark] in step with kmlPlacemarks;
			// skipped files add no entry to any of the three.
			ArrayList<double[][]> wcPoints = new ArrayList<double[][]>();
			ArrayList<IFile[]> cgFilesPerKMZ = new ArrayList<IFile[]>();
			// Built once, from the first placemark of the first file that has any, and then used
			// for every later file.
			ToFromWorldPlacemark kmlMath = null;
			CoordSys sceneCS = model.hasSceneCS() ? model.getSceneCS(null) : null;
			int totalMeshCount = 0;
			C3DBoundingBox fullBBox = new C3DBoundingBox();
			for (int i = 0; i < cgFiles.length; i++) {
				IContainer cgParent = cgFiles[i].getParent();
				// validate only logs schema results; the file it returns is parsed whatever the
				// outcome.
				File kmlFile = validate(cgFiles[i].getLocation());
				KMLSaxHandler handler = new KMLSaxHandler();

				// try to read the KML file using the SAX reader, which will find Placemarks
				try {
					// Any parse failure aborts the whole import rather than skipping the file.
					XML.getSAXParser(false).parse(kmlFile, handler);
				} catch (Exception e) {
					throw new IOException("Unrecoverable KML read error in file '" + kmlFile + "'", e);
				}
				ArrayList<KML.Placemark> placemarks = handler.getPlacemarks();
				// getPlacemarks drops placemarks without an href, so a file whose placemarks all
				// lack a model link is skipped here.
				if (placemarks.isEmpty()) {  continue; }// no valid placemarks this kml file
				kmlPlacemarks.add(placemarks);
				// kmlIdx counts only files kept so far, so it can differ from i once a file has
				// been skipped.
				int kmlIdx = kmlPlacemarks.size() - 1;
				
				// setup the pre-proj local coord system
				if (kmlMath == null) {
					KML.Placemark pm0 = placemarks.get(0);
					// With no scene coordinate system yet, the user is asked to pick one, with the
					// UTM zone of the first placemark's longitude and latitude offered.
					sceneCS = (sceneCS == null) ? CEModel.getSceneCoordSysFromDialog(CoordSysFactory.getUTM_CSforLonLat(pm0.model.location.lon, pm0.model.location.lat)) : sceneCS;
					kmlMath = new ToFromWorldPlacemark(sceneCS);
				}

				// for each placemark, project to WC coordsys
				wcPoints.add(new double[placemarks.size()][3]);
				// Filled slot by slot below, one model file per placemark.
				cgFilesPerKMZ.add(new IFile[placemarks.size()]);
				ArrayList<MeshWrapper[]> allGeom = new ArrayList<MeshWrapper[]>();
				// One box per placemark, each merged into fullBBox once its geometry is done.
				C3DBoundingBox[] modelBBox = new C3DBoundingBox[placemarks.size()];
				try {
					for (int placemarkIdx = 0; placemarkIdx < placemarks.size(); ++placemarkIdx) {
						KML.Placemark pm = placemarks.get(placemarkIdx);

						// convert to WC (world coordinates), i.e., coordinate system based at node coordinates
						wcPoints.get(kmlIdx)[placemarkIdx] = kmlMath.toWC(pm);		
						// A leading "./" is removed so the link resolves against the KML file's
						// folder; "./model1.dae" becomes "model1.dae".
						String chref = pm.model.link.href;
						if (chref.startsWith("./")) { chref = chref.substring(2); }
						cgFilesPerKMZ.get(kmlIdx)[placemarkIdx] = (IFile) cgParent.findMember(chref);// e.g. model1.dae

						// check how much geometry would be loaded this time
						MeshWrapper[] geom = CGAUtilities.getGeometry( cgFilesPerKMZ.get(kmlIdx)[placemarkIdx] );
						// Summed over all files to size the progress monitor before the second
						// loop.
						totalMeshCount += geom.length;
						allGeom.add(geom);

						// compute bbox local to geometry and translate to its final destination
						modelBBox[placemarkIdx] = new C3DBoundingBox();
						for (MeshWrapper cur : geom) {
							// The first vertex attribute is read as flat x, y, z triples and
							// shifted by the placemark's world point. For example, vertex (1, 2,
							// 3) at world point (100, 0, 50) becomes (101, 2, 53).
							float [] where = cur.getGeometryData(CEGeometry.MAT_RESOLVER).getVertexAttr()[0];
							float [] whereXlated = new float[where.length];
							for (int idx = 0; idx < where.length; idx += 3) {
								whereXlated[idx + 0] = (float) (where[idx + 0] + wcPoints.get(kmlIdx)[placemarkIdx][0]);// x
								whereXlated[idx + 1] = (float) (where[idx + 1] + wcPoints.get(kmlIdx)[placemarkIdx][1]);// y
								whereXlated[idx + 2] = (float) (where[idx + 2] + wcPoints.get(kmlIdx)[placemarkIdx][2]);// z
							}
							modelBBox[placemarkIdx].add(whereXlated);
						}
						// fullBBox grows over all placemarks of all files.
						fullBBox.add(modelBBox[placemarkIdx]);
					}
				} 
				catch (Exception e) { throw new IOException("Unrecoverable model read error for placemarks in file '" + kmlFile + "'", e); }
			}
			// Reached when no file produced a placemark with a model link.
			if (kmlPlacemarks.isEmpty()) { throw new IOException("KML Importer: no valid placemarks detected, file is probably too old (< KML v2.1) or corrupt."); }

			// user specified scale
			fullBBox.move(OFFSET);
			// The offset is applied first and the scale then works around the moved box's center.
			fullBBox.scaleFromCenter((float) SCALE);

			// prepare everything for import, and fail if the resulting extent is too large
			C3DBoundingBox newBox = computeNewModelBBox(model, Vector3D.ZERO, fullBBox);
			// A null box skips the size check; a box judged too large ends the import with a
			// warning and no models.
			if (newBox != null && C3DOrigin.isBBoxTooLarge(newBox)) {
				warnForImportFailure(WOBBLE_MSG_GEOREF);
				return Collections.emptyList(); 
			}
			// The origin and coordinate system must be set before the offset below is read, since
			// every placemark position is made relative to it.
			adjustOrigin(model, newBox);
			setCS(model, sceneCS);
			double[] modelOffset = model.getOrigin().getOffset(new double[3]);
			// Layer choice: the selected static model layer, else the highest visible one for the
			// target variant, else a new layer named after the resource without its extension.
			CEBufferLayer layer = (CEBufferLayer) ShapeOperationsUtils.getSelectedLayer(model, CEStaticModelLayer.class);
			CEVariant var = (CEVariant) params.get("targetVariant");
			if (layer == null) { layer = (CEBufferLayer) ShapeOperationsUtils.getHighestVisibleLayer(model, CEStaticModelLayer.class, var); }
			boolean createdLayer = false;
			if (layer == null) {
				layer = new CEStaticModelLayer();
				layer.setLabel(TextUtilities.stripFileExtension(res.getName()));
				if (var != null) { layer.setVariant(var.getExclusiveValue()); }
				createdLayer = true;
			}
			
			// create a data backed CE model for each placemark
			mon.beginTask("Importing...", totalMeshCount);
			// Collects every static model built, across all files, for the return value.
			ArrayList<CEAbstractSingleDerivableSource> rv = new ArrayList< CEAbstractSingleDerivableSource >();
			for (int kmlFileIt = 0; kmlFileIt < kmlPlacemarks.size(); ++kmlFileIt) {
				ArrayList<KML.Placemark> placemarks = kmlPlacemarks.get(kmlFileIt);
				for (int placemarkIdx = 0; placemarkIdx < placemarks.size(); ++placemarkIdx) {
					KML.Placemark pm = placemarks.get(placemarkIdx);
					float [] wcPointF = new float[3];
					// World points become origin-relative floats; for example a point (500, 10,
					// 200) with origin offset (480, 0, 190) gives (20, 10, 10).
					for (int i = 0; i < 3; ++i) { wcPointF[i] = (float) (wcPoints.get(kmlFileIt)[placemarkIdx][i] - modelOffset[i]); }
					// A heading of exactly 180 is used as 0; every other heading passes through
					// unchanged.
					double pmHeading = pm.model.orientation.heading == 180.0 ? 0.0 : pm.model.orientation.heading; 
					double[] pmOrient = new double[]{ pmHeading, pm.model.orientation.tilt, pm.model.orientation.roll };
					float pmScale[] = new float[]{ (float) pm.model.scale.x, (float) pm.model.scale.y, (float) pm.model.scale.z }; 
					// Placement uses the origin-relative point, the placemark's heading, tilt and
					// roll, and its per-axis scale.
					ArrayList<CEAbstractSingleDerivableSource> stmodels = createStaticModel(model, cgFilesPerKMZ.get(kmlFileIt)[placemarkIdx], wcPointF, pmOrient, pmScale, mon, false);
					// "absolute" keeps the height from the file, the two clamp modes align to
					// height 0, and any other value aligns to the placemark's altitude.
					if ("absolute".equals(pm.model.altitudeMode)) {
						// nothing to do here, we place the model according to file
					} else if ("clampToGround".equals(pm.model.altitudeMode) || "clampToSeaFloor".equals(pm.model.altitudeMode)) {
						alignShapes(model, stmodels, 0.0f);
					} else {
						alignShapes(model, stmodels, (float) pm.model.location.alt);
					}

					// add the data-backed-static-models to the proper layer at the proper variant
					for (CEAbstractSingleDerivableSource cur : stmodels) {
						// Each model is added to the layer on its own.
						layer.modify(Collections.singleton(cur), null, false);
					}
					rv.addAll(stmodels);
				}
			}
			mon.done();
			// A newly made layer joins the model only after every placemark has been added to it.
			if (createdLayer) { model.addLayer(layer); }
			return rv;
		} catch (Throwable t) { throw new IOException(t); }
	}
	
	/**
	 * Maps a schema reference to a file of the same name in the bundle's /schema/ folder, whatever
	 * host or directory the reference names. A systemId that is not a URL is appended as it
	 * stands.
	 */
	public static class ResourceResolver implements LSResourceResolver {

		/**
		 * <!ELEMENT schema (include|import|redefine|xsd:annotation)*>
		 * <xsd:import namespace="http://www.google.com/kml/ext/2.2" schemaLocation="http://code.google.com/apis/kml/schema/kml22gx.xsd"/>
		 */
		@Override
		public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
			// Stays null when the bundle file cannot be reached, and the exception is only
			// printed.
			LSInput rv = null;
			Bundle bundle = Activator.getDefault().getBundle();
			String workDirPath = "/schema/"; 
			Path myPath = null;

			try {
				// we strip everything but the file name, the schemas are assumed to lie flat in the dir
				try { URL url = new URL(systemId); File f = new File(url.getFile()); workDirPath += f.getName(); } catch (Throwable t2) { workDirPath += systemId; }
				myPath = new Path(workDirPath);
				URL tmp = FileLocator.toFileURL(bundle.getEntry(workDirPath));
				rv = new Input(publicId, tmp.toString().replace("file:", "file://"), FileLocator.openStream(bundle, myPath, false));
			} catch (IOException ex) { ex.printStackTrace(); }
			return rv;
		}
	} // end class KMLImporter.ResourceResolver
	
	/**
	 * Hands the parser schema text only through getStringData; the stream getters return null, and
	 * every setter except those for encoding, public id and system id does nothing.
	 */
	public static class Input implements LSInput {

		private String publicId= null;
		private String systemId= null;
		private String encoding= null;
		/**
		 * Wraps the bundle stream; it can be read only once, since getStringData closes it.
		 */
		private BufferedInputStream inputStream;
		
		public String getPublicId() { return this.publicId; }
		public void setPublicId(String publicId) { this.publicId=publicId; }

		public String getBaseURI() { return null;}
		/**
		 * Under the LSInput contract the parser falls back from a null character and byte stream
		 * to getStringData.
		 */
		public InputStream getByteStream() { return null; }
		public boolean getCertifiedText() { return false; }
		public Reader getCharacterStream() { return null; }
		public String getEncoding() { return encoding; }

		/**
		 * Reads the whole stream and closes it. The guessed charset is recorded as this
		 * input's encoding.
		 */
		public String getStringData() {
			// The whole stream is buffered in memory, the charset is guessed from its bytes, and
			// the text is decoded with it. The stream is closed afterwards, so a later call would
			// hit the IOException branch and get null.
			synchronized (inputStream) {
				try {
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					byte[] chunk = new byte[8192];
					for (int n; (n = inputStream.read(chunk)) != -1; ) { buf.write(chunk, 0, n); }
					byte[] input = buf.toByteArray();
					Charset guessedCs = TextUtilities.guessCharset(input);
					// The guess is stored so getEncoding reports the charset actually used.
					setEncoding(guessedCs.name());
					String cont = new String (input, guessedCs);

				return cont;
				}
				catch (IOException e) {
					e.printStackTrace();
					System.out.println("Exception " + e);
					// Returns null on read failure, leaving the parser without content for this
					// schema.
					return null;
				}
				finally {
					// The close runs on both the success and failure paths.
					try { inputStream.close(); } catch (IOException e) { e.printStackTrace(); }
				}
			}
		}
		
		public void setBaseURI(String baseURI) {}
		public void setByteStream(InputStream byteStream) {}
		public void setCertifiedText(boolean certifiedText) {}
		public void setCharacterStream(Reader characterStream) {}
		public void setEncoding(String encoding) { this.encoding= encoding; }
		public void setStringData(String stringData) {}

		public String getSystemId() { return this.systemId; }
		public void setSystemId(String systemId) { this.systemId= systemId; }

		public BufferedInputStream getInputStream() { return inputStream; }
		public void setInputStream(BufferedInputStream inputStream) { this.inputStream = inputStream; }

		/**
		 * The raw stream is wrapped here; the getters and setters below expose that wrapper.
		 */
		public Input(String publicId, String sysId, InputStream input) {
			this.publicId= publicId;
			this.systemId= sysId;
			this.inputStream = new BufferedInputStream(input);
		}
	} // end class KMLImporter.Input

} // end class KMLImporter
