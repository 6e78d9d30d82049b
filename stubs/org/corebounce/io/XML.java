// Stands in for the host application's org.corebounce.io.XML.
package org.corebounce.io;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class XML {
	/** A namespace-aware SAX parser that never loads external DTDs. */
	public static SAXParser getSAXParser(boolean validating) throws ParserConfigurationException, SAXException {
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		f.setValidating(validating);
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return f.newSAXParser();
	}
}
