package com.talmetra.formats.kmz;

import com.talmetra.ceshape.Activator;

import java.io.StringReader;
import java.util.ArrayList;

import org.corebounce.rcp.Log;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <pre>
 *  <Placemark>
 * 	  <name>Generated geometry from cgafile</name>
 *    <description>An elevation model based on the cgafile data.</description>
 * 	  <LookAt>
 * 	    <longitude>13.296085</longitude>
 *      <latitude>52.516114</latitude>
 *      <altitude>0</altitude>
 *      <heading>0</heading>
 *      <tilt>0</tilt>
 *      <range>960.5470057008744</range>
 *    </LookAt>
 *    <visibility>1</visibility>
 *    <open>1</open>
 *    <snippet>Based on the model.dae data.</snippet>
 *    <Model>
 *      <altitudeMode>absolute</altitudeMode>
 *      <Location>
 *        <longitude>13.296085</longitude>
 *        <latitude>52.516114</latitude>
 *        <altitude>0.0</altitude>
 *        <heading>255</heading>
 *      </Location>
 *      <Orientation>
 *        <heading>0</heading>
 *        <tilt>0</tilt>
 *        <roll>0</roll>
 *      </Orientation>
 *      <Scale>
 *        <x>1.745098052020576</x>
 *        <y>1.745098052020576</y>
 *        <z>1.745098052020576</z>
 *      </Scale>
 *      <Link>
 *        <href>./model1.dae</href>
 *      </Link>
 *    </Model>
 *  </Placemark>
 * </pre>
 */
public class KMLSaxHandler extends DefaultHandler {
	static final Log log = Activator.getDefault().log;

	/** it's all about placemarks */
	protected ArrayList<KML.Placemark> placemarks = null;
	/** collects the characters of our tags */
	protected StringBuilder charCache = new StringBuilder();
	/** true between the start and end tag of a placemark */
	private boolean inPlacemark = false;

	/** warnings and errors are logged, fatal errors abort parsing */
	public void warning(SAXParseException ex) throws SAXException { super.warning(ex); log.warning(ex); }
	public void error(SAXParseException ex) throws SAXException { super.error(ex); log.severe("kml parsing error", ex); }
	public void fatalError(SAXParseException ex) throws SAXException { super.fatalError(ex); throw ex; }

	/** external entities and DTDs are not loaded, they resolve to empty content */
	public InputSource resolveEntity(String publicId, String systemId) { return new InputSource(new StringReader("")); }

	/**
	 * We do some pre-alloc
	 */
	public void startDocument() { placemarks = new ArrayList<KML.Placemark>(); inPlacemark = false; }

	/** start of element (tag) <tag attr=&quot;&quot;> */
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
		// Matched by qName, so a prefixed tag such as "kml:Placemark" does not start a placemark.
		if ("Placemark".equals(qName)) { placemarks.add( new KML.Placemark() ); inPlacemark = true; }
		// Reset at every start tag, so for a leaf element the cache holds exactly its text.
		charCache = new StringBuilder();
	}
	/** called for everything but the tag itself, and its attributes */
	public void characters(char[] ch, int start, int length) { charCache.append(ch, start, length); }

	/** end of element (tag) <tag attr=&quot;&quot;></tag> or <tag attr=&quot;&quot;/> */
	public void endElement(String namespaceURI, String localName, String qName) {
		// Elements outside a Placemark are ignored.
		if ("Placemark".equals(qName)) { inPlacemark = false; return; }
		if (!inPlacemark || placemarks.size() == 0) { return; }
		KML.Placemark pm = placemarks.get( placemarks.size() -1 );

		if ("name".equals(qName)) { pm.name = charCache.toString(); }
		
		if ("altitudeMode".equals(qName)) { pm.model.altitudeMode = charCache.toString(); }
		// Fields are matched by tag name only, whatever the parent. LookAt and Location values
		// also land here, and the last one in document order wins. Text that is not numeric throws
		// NumberFormatException out of the parse.
		if ("longitude".equals(qName)) { pm.model.location.lon = Double.parseDouble(charCache.toString()); }
		if ("latitude".equals(qName)) { pm.model.location.lat = Double.parseDouble(charCache.toString()); }
		if ("altitude".equals(qName)) { pm.model.location.alt = Double.parseDouble(charCache.toString()); }
		if ("heading".equals(qName)) { pm.model.orientation.heading = Double.parseDouble(charCache.toString()); }
		if ("tilt".equals(qName)) { pm.model.orientation.tilt = Double.parseDouble(charCache.toString()); }
		if ("roll".equals(qName)) { pm.model.orientation.roll = Double.parseDouble(charCache.toString()); }
		if ("x".equals(qName)) { pm.model.scale.x = Double.parseDouble(charCache.toString()); }
		if ("y".equals(qName)) { pm.model.scale.y = Double.parseDouble(charCache.toString()); }
		if ("z".equals(qName)) { pm.model.scale.z = Double.parseDouble(charCache.toString()); }
		
		if ("href".equals(qName)) { pm.model.link.href = charCache.toString(); }
	}
	
	/** remove empty (invalid) placemarks from the container */
	protected void cleanPlacemarks(){ for (int i = placemarks.size()-1; i >= 0; --i) {
		if (placemarks.get(i).model.link.href == null) { placemarks.remove(i); }
	}}
	
	/**
	 * Each call drops placemarks without an href from the list.
	 */
	public ArrayList<KML.Placemark> getPlacemarks() { cleanPlacemarks(); return placemarks; }

} // end class KMLSaxHandler
