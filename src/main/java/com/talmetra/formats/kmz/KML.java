/*
 * Builds a KML XML document in memory with the DOM API and serializes it to a byte stream,
 * standard output or a file. Each nested entity class turns its fields into one element through
 * createElement, and parents call their children's createElement in turn. The resulting tree is
 * Document, then Folder, then one Placemark per list entry, then Model with altitudeMode,
 * Location, Orientation, Scale and Link. The outer object keeps only a document name and a
 * placemark list, and write rebuilds the DOM from them on every call before transforming it to
 * UTF-8 text. The toString methods give indented plain text for inspection and play no part in the
 * XML output.
 */
package com.talmetra.formats.kmz;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KML {
	
	///////////////////////////////////////////////////////////////////////////
	// constants
	///////////////////////////////////////////////////////////////////////////
	
	public static final String XML_NS = "http://www.opengis.net/kml/2.2";
	public static final String XML_NS_GX = "http://www.google.com/kml/ext/2.2";
	public static final String XML_NS_KML = "http://www.opengis.net/kml/2.2";
	public static final String XML_NS_ATOM = "http://www.w3.org/2005/Atom";
	
	/**
	 * Holds the same root tag and four namespace declarations that buildDocument sets as
	 * attributes, as one literal string; the default namespace and the kml prefix map to the same
	 * URI.
	 */
	public static final String KML_START_TAG = "<kml xmlns=\"" + KML.XML_NS +
			"\" xmlns:gx=\"" + XML_NS_GX + "\" xmlns:kml=\"" + XML_NS_KML + "\"" +
			" xmlns:atom=\"" + XML_NS_ATOM + "\">";
	
	///////////////////////////////////////////////////////////////////////////
	// classes
	///////////////////////////////////////////////////////////////////////////
	
	public static class KMLEntity {
		
		/**
		 * Name of the element createElement makes; it is null here, so each subclass assigns it in
		 * its no-argument constructor, and the other constructors call this() to get it.
		 */
		public String tagName = null;
		
		/**
		 * Shared first step for every subclass: creates an empty element named tagName in the
		 * given document, to which the overrides then append their children.
		 */
		public Element createElement(Document dom) {
			return dom.createElement(this.tagName);
		}
		
	}
	
	/**
	 * Point given as longitude, latitude and altitude, each 0.0 until set.
	 */
	public static class Location extends KMLEntity {
		
		public double lon;
		public double lat;
		public double alt;
		
		public Location() {
			this.tagName = "Location";
		}
		
		public Location(double lon, double lat, double alt) {
			this();
			this.lon = lon;
			this.lat = lat;
			this.alt = alt;
		}
		
		 /**
		  * Emits longitude, latitude and altitude children in that fixed order, each holding
		  * String.valueOf of the double, so 8.5 becomes "8.5" while a value as small as 0.00001
		  * becomes "1.0E-5" in Java's scientific notation.
		  */
		 @Override
		 public Element createElement(Document dom) {
			 Element elem;
			 
			 Element locationElement = super.createElement(dom);
			 
			 elem = dom.createElement("longitude");
			 elem.appendChild(dom.createTextNode(String.valueOf(this.lon)));
			 locationElement.appendChild(elem);
			 
			 elem = dom.createElement("latitude");
			 elem.appendChild(dom.createTextNode(String.valueOf(this.lat)));
			 locationElement.appendChild(elem);
			 
			 elem = dom.createElement("altitude");
			 elem.appendChild(dom.createTextNode(String.valueOf(this.alt)));
			 locationElement.appendChild(elem);
			 
			 return locationElement;
		 }
		 
		 @Override
		 public String toString() {
			 String s = "";
			 s += "      Location {\n";
			 s += "        lon: " + this.lon + "\n";
			 s += "        lat: " + this.lat + "\n";
			 s += "        alt: " + this.alt + "\n";
			 s += "      }";
			 return s;
		 }
		 
	}
	
	/**
	 * Reference to the model's source; href stays null unless given.
	 */
	public static class Link extends KMLEntity {
		
		public String href = null;
		
		public Link() {
			this.tagName = "Link";
		}
		
		public Link(String href) {
			this();
			this.href = href;
		}
		
		 @Override
		 public Element createElement(Document dom) {
			 Element elem;
			 
			 Element linkElement = super.createElement(dom);
			 
			 // Without an href the Link element is written with no children rather than with an
			 // empty href child.
			 if (this.href != null) {
				 elem = dom.createElement("href");
				 elem.appendChild(dom.createTextNode(this.href));
				 linkElement.appendChild(elem);
			 }
			 
			 return linkElement;
		 }
		 
		 @Override
		 public String toString() {
			 String s = "";
			 s += "      Link {\n";
			 s += "        href: " + this.href + "\n";
			 s += "      }";
			 return s;
		 }
		 
	}

	/**
	 * Rotation given as heading, tilt and roll, each 0.0 until set; createElement writes them in
	 * that order.
	 */
	public static class Orientation extends KMLEntity {
		
		public double heading;
		public double tilt;
		public double roll;
		
		public Orientation() {
			this.tagName = "Orientation";
		}
		
		public Orientation(double heading, double tilt, double roll) {
			this();
			this.heading = heading;
			this.tilt = tilt;
			this.roll = roll;
		}
	
		 @Override
		 public Element createElement(Document dom) {
			 Element elem;
			 
			 Element orientationElement = super.createElement(dom);
			 
			 elem = dom.createElement("heading");
			 elem.appendChild(dom.createTextNode(String.valueOf(this.heading)));
			 orientationElement.appendChild(elem);
			 
			 elem = dom.createElement("tilt");
			 elem.appendChild(dom.createTextNode(String.valueOf(this.tilt)));
			 orientationElement.appendChild(elem);
			 
			 elem = dom.createElement("roll");
			 elem.appendChild(dom.createTextNode(String.valueOf(this.roll)));
			 orientationElement.appendChild(elem);
			 
			 return orientationElement;
		 }
			 
		 @Override
		 public String toString() {
			 String s = "";
			 s += "      Location {\n";
			 s += "        heading: " + this.heading + "\n";
			 s += "        tilt: " + this.tilt + "\n";
			 s += "        roll: " + this.roll + "\n";
			 s += "      }";
			 return s;
		 }
		 
	}
	
	public static class Scale extends KMLEntity {
		
		/**
		 * With these 1.0 defaults, a Scale made by the no-argument constructor, including the one
		 * each new Model holds, writes unit scale on all three axes.
		 */
		public double x = 1.0;
		public double y = 1.0;
		public double z = 1.0;
		
		public Scale() {
			this.tagName = "Scale";
		}
		
		public Scale(double x, double y, double z) {
			this();
			this.x = x;
			this.y = y;
			this.z = z;
		}

		@Override
		public Element createElement(Document dom) {
			Element elem;
			
			Element scaleElement = super.createElement(dom);

			elem = dom.createElement("x");
			elem.appendChild(dom.createTextNode(String.valueOf(this.x)));
			scaleElement.appendChild(elem);

			elem = dom.createElement("y");
			elem.appendChild(dom.createTextNode(String.valueOf(this.y)));
			scaleElement.appendChild(elem);

			elem = dom.createElement("z");
			elem.appendChild(dom.createTextNode(String.valueOf(this.z)));
			scaleElement.appendChild(elem);

			return scaleElement;
		}

		@Override
		public String toString() {
			String s = "";
			s += "      Scale {\n";
			s += "        x: " + this.x + "\n";
			s += "        y: " + this.y + "\n";
			s += "        z: " + this.z + "\n";
			s += "      }";
			return s;
		}

	}

	/**
	 * Placed 3D model made of an optional altitude mode string plus Location, Orientation, Scale
	 * and Link parts, which the field initializers create anew for each instance.
	 */
	public static class Model extends KMLEntity {
		
		// altitudeMode
		public static final String AM_CLAMP_TO_GROUND = "clampToGround";
		/**
		 * Known values for altitudeMode; the field itself takes any string and createElement
		 * writes it as given.
		 */
		public static final String AM_RELATIVE_TO_GROUND = "relativeToGround";
		public static final String AM_ABSOLUTE = "absolute";
		public static final String AM_CLAMP_TO_SEA_FLOOR = "clampToSeaFloor";
		public static final String AM_RELATIVE_TO_SEA_FLOOR = "relativeToSeaFloor";
		
		public String altitudeMode = null;
		public Location location = new Location();
		public Orientation orientation = new Orientation();
		public Scale scale = new Scale();
		public Link link = new Link();
		
		public Model() {
			this.tagName = "Model";
		}
		
		/**
		 * Parts passed here replace the defaults as given, and a null part is allowed:
		 * createElement then leaves that child out.
		 */
		public Model(Location location, Orientation orientation, Scale scale, Link link) {
			this();
			this.location = location;
			this.orientation = orientation;
			this.scale = scale;
			this.link = link;
		}
		
		/**
		 * Children come out in the fixed order altitudeMode, Location, Orientation, Scale, Link;
		 * altitudeMode is written only when set, so a default Model yields four children.
		 */
		@Override
		public Element createElement(Document dom) {
			Element elem;
			
			Element modelElement = super.createElement(dom);

			if (this.altitudeMode != null) {
				elem = dom.createElement("altitudeMode");
				elem.appendChild(dom.createTextNode(this.altitudeMode));
				modelElement.appendChild(elem);
			}

			if (this.location != null)
				modelElement.appendChild(this.location.createElement(dom));

			if (this.orientation != null)
				modelElement.appendChild(this.orientation.createElement(dom));
			
			if (this.scale != null)
				modelElement.appendChild(this.scale.createElement(dom));
			
			if (this.link != null)
				modelElement.appendChild(this.link.createElement(dom));
			
			return modelElement;
		}
		
		 /**
		  * Prints "null" for an unset altitude mode and relies on each part's own indented
		  * toString.
		  */
		 @Override
		 public String toString() {
			 String s = "";
			 s += "    Model {\n";
			 s += this.altitudeMode + "\n";
			 s += this.location + "\n";
			 s += this.orientation + "\n";
			 s += this.scale + "\n";
			 s += this.link + "\n";
			 s += "    }";
			 return s;
		 }
		 
	}

	/**
	 * Named entry wrapping one Model; the default constructor leaves name null and gives the
	 * placemark a new Model of its own.
	 */
	public static class Placemark extends KMLEntity {
		
		public String name = null;
		public Model model = new Model();
		
		public Placemark() {
			this.tagName = "Placemark";
		}
		
		public Placemark(String name, Model model) {
			this();
			this.name = name;
			this.model = model;
		}
		
		/**
		 * Writes the coordinates into the Location of the Model made by the field initializer, so
		 * the placemark keeps zero orientation, unit scale and an empty link; for example (8.5,
		 * 47.3, 400) yields a Location holding exactly those three values.
		 */
		Placemark(double lon, double lat, double alt) {
			this();
			this.model.location.lon = lon;
			this.model.location.lat = lat;
			this.model.location.alt = alt;
		}
		
		@Override
		public Element createElement(Document dom) {
			Element elem;
			
			Element placemarkElement = super.createElement(dom);
			
			// The name child is written only when a name is set.
			if (this.name != null) {
				elem = dom.createElement("name");
				elem.appendChild(dom.createTextNode(this.name));
				placemarkElement.appendChild(elem);
			}
			
			if (this.model != null)
				placemarkElement.appendChild(this.model.createElement(dom));
			
			return placemarkElement;
		}
		
		 @Override
		 public String toString() {
			 String s = "";
			 s += "  Placemark {\n";
			 s += "    " + this.name + "\n";
			 s += this.model + "\n";
			 s += "  }";
			 return s;
		 }

	}
	
	/**
	 * Ordered container of placemarks; createElement emits one Placemark element per list entry in
	 * list order, so an empty list yields a Folder element with no children.
	 */
	public static class Folder extends KMLEntity {
		
		public ArrayList<Placemark> placemarks = new ArrayList<Placemark>();
		
		public Folder() {
			this.tagName = "Folder";
		}
		
		public Folder(ArrayList<Placemark> placemarks) {
			this();
			// Keeps the caller's list object itself, so later changes to that list show up in the
			// next createElement.
			this.placemarks = placemarks;
		}
		
		@Override
		public Element createElement(Document dom) {

			Element folderElement = super.createElement(dom);

			for (Placemark placemark : this.placemarks)
				folderElement.appendChild(placemark.createElement(dom));

			return folderElement;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Folder {\n");
			for (Placemark placemark : this.placemarks)
				builder.append(placemark).append('\n');
			builder.append('}');
			return builder.toString();
		}
		
	}
	
	/**
	 * Top-level KML Document element holding an optional name and one Folder.
	 */
	public static class Doc extends KMLEntity {
		
		public String name = null;
		public Folder folder = new Folder();
		
		public Doc() {
			this.tagName = "Document";
		}
		
		public Doc(String name, Folder folder) {
			this();
			this.name = name;
			this.folder = folder;
		}
		
		@Override
		public Element createElement(Document dom) {
			Element elem;
			
			Element docElement = super.createElement(dom);
			
			if (this.name != null) {
				elem = dom.createElement("name");
				elem.appendChild(dom.createTextNode(this.name));
				docElement.appendChild(elem);
			}
			
			if (this.folder != null)
				docElement.appendChild(this.folder.createElement(dom));
			
			return docElement;
		}
		
		/**
		 * Shows only the folder contents; the name is left out.
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder("Document { ");
			builder.append(this.folder).append(" }\n");
			return builder.toString();
		}

	}
	
	///////////////////////////////////////////////////////////////////////////
	// members
	///////////////////////////////////////////////////////////////////////////
	
	private String docName = "<no name set>";
	/**
	 * Placemarks serialized on each write; the constructor stores the given list object.
	 */
	private ArrayList<Placemark> placemarks = null;
	/**
	 * Tree from the most recent write; buildDocument replaces it, so it holds nothing useful
	 * before the first write.
	 */
	private Document dom;

	///////////////////////////////////////////////////////////////////////////
	// creation and setup
	///////////////////////////////////////////////////////////////////////////
	
	public KML(String docName, ArrayList<Placemark> placemarks) {
		
		this.docName = docName;
		this.placemarks = placemarks;
		
	}

	/**
	 * Creates a new empty document, adds a kml root carrying the namespace declarations as plain
	 * attributes, and hangs under it a Document element named docName with one Folder holding the
	 * placemarks in list order.
	 */
	private void buildDocument() {
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;
		try {
			docBuilder = factory.newDocumentBuilder();
			dom = docBuilder.newDocument();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		Element kmlElement = this.dom.createElement("kml");
		kmlElement.setAttribute("xmlns", KML.XML_NS);
		kmlElement.setAttribute("xmlns:gx", KML.XML_NS_GX);
		kmlElement.setAttribute("xmlns:kml", KML.XML_NS_KML);
		kmlElement.setAttribute("xmlns:atom", KML.XML_NS_ATOM);
		this.dom.appendChild(kmlElement);
		
		// A Doc and Folder are built per call around the current name and list, so placemarks
		// added between writes appear in the next output.
		Element docElement = new KML.Doc(this.docName, new KML.Folder(this.placemarks)).createElement(this.dom);
		kmlElement.appendChild(docElement);
		
 	}
	
	///////////////////////////////////////////////////////////////////////////
	// operations
	///////////////////////////////////////////////////////////////////////////
	
	public void write(OutputStream os) {
		
		// Transformer errors are rethrown unchecked, so the caller can tell that the output is
		// incomplete.
		try {

			// Rebuilding first means each write serializes the current placemarks into a fresh
			// tree; two writes to one stream yield two complete documents back to back.
			buildDocument();
			
			// Fixes the output encoding to UTF-8 regardless of the platform default.
			OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
			StreamResult result = new StreamResult(writer);
			
			// A transformer made without a stylesheet copies the DOM tree to the result unchanged
			// as XML text.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(this.dom);
			transformer.transform(source, result);

		} catch (TransformerConfigurationException e) {
			throw new RuntimeException(e);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		} 
		
	}

	/**
	 * Writes the document to standard output.
	 */
	public void out() {
		write(System.out);
	}
	
	/**
	 * Creates or truncates the file and writes the document into it; I/O errors are only printed,
	 * while transformer errors from write still escape as RuntimeException.
	 */
	public void fileOut(File file) {
		
		try {
			FileOutputStream fos = new FileOutputStream(file);
			write(fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

}
