// Stands in for the host application's com.esri.prt.clients.ce.DecoderInfo.
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;

/** A decoder: reads files of its extensions. */
public class DecoderInfo extends AbstractCodecInfo {
	public DecoderInfo(String id, ContentType contentType, String... extensions) {
		super(id, contentType, extensions);
	}
}
