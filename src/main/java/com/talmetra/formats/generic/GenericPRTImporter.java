/*
 * Geometry importer backed by the client's decoder registry. Its static helpers list the geometry
 * decoders minus a block list and gather their file extensions. The instance stores the extension
 * array it was built with.
 */
package com.talmetra.formats.generic;

import com.esri.cgac.AbstractCodecInfo;
import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.DecoderInfo;
import com.talmetra.ceshape.CEGeometryImporter;
import com.talmetra.ceshape.I18N;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.corebounce.util.ArrayUtilities;

public class GenericPRTImporter extends CEGeometryImporter {

	private final String[] extensions;

	/**
	 * Decoder IDs listed here are left out of both the decoder list and the extension list.
	 */
	private static final Set<String> DECODER_BLOCK_LIST = new HashSet<String>(Arrays.asList(
			"com.esri.prt.codecs.ShapeBufferDecoder"
			));
	
	public GenericPRTImporter() {
		// Uses the localized geometry name and every currently supported extension.
		this(I18N.GEOMETRY.value(), getSupportedExtensions());
	}

	public GenericPRTImporter(String q_name, String[] q_extensions) {
		super(q_name);
		extensions = q_extensions;
	}

	@Override
	public String[] getExtensions() {
		return extensions;
	}


	/**
	 * The decoder registry is queried on each call, filtered to geometry content, and blocked IDs
	 * are dropped.
	 */
	public static DecoderInfo[] getSupportedDecoders() {
		return Arrays.stream(CEClient.getDecoderInfos(EnumSet.of(AbstractCodecInfo.ContentType.CT_GEOMETRY)))
				.filter(e -> !DECODER_BLOCK_LIST.contains(e.getID()))
				.toArray(DecoderInfo[]::new);
	}

	public static String[] getSupportedExtensions() {
		// Starts from an empty array and appends each decoder's extensions in decoder order. The
		// result stays empty when no decoder remains, and repeated extensions are not removed.
		String[] res = new String[0];
		for (DecoderInfo e : getSupportedDecoders()) {
			res = (String[]) ArrayUtilities.cat(res, e.getFileExtensions());	
		}
		return res;
	}

}
