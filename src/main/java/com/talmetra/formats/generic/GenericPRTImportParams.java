/*
 * Holds geometry import settings whose workspace File field accepts the extensions of the
 * supported decoders. It also publishes one script type per recognized decoder. getTypeInfos walks
 * the decoders reported by GenericPRTImporter and, for each decoder ID listed in the prefix table,
 * registers its own settings instance limited to that decoder's extensions.
 */
package com.talmetra.formats.generic;

import com.esri.prt.clients.ce.DecoderInfo;
import com.talmetra.ceui.wizards.GeometryImportParams;

import java.util.HashMap;
import java.util.Map;

import org.corebounce.caf.Flags;
import org.corebounce.script.IExtendingScriptType;
import org.corebounce.script.ScriptTypesRegistry;

public class GenericPRTImportParams extends GeometryImportParams implements IExtendingScriptType {

	private static final long serialVersionUID = 7863913618127064056L;

	/**
	 * Built once at class load. A decoder ID missing from this table gets no script type.
	 */
	private static final Map<String, String> PRT_DECODER_PYTHON_PREFIXES = getPRTDecoderPythonPrefixes();
	
	private static final Map<String, String> getPRTDecoderPythonPrefixes() {

		Map<String, String> map = new HashMap<String, String>();

		map.put("com.esri.prt.codecs.ColladaDecoder", "DAE");
		map.put("com.esri.prt.codecs.GLTFDecoder", "GLTF");
		map.put("com.esri.prt.codecs.OBJDecoder", "OBJ");
		map.put("com.esri.prt.codecs.USDDecoder", "USD");
		map.put("com.esri.prt.codecs.FBXDecoder", "FBX");
		map.put("com.esri.prt.codecs.DWGDecoder", "DWG");
		map.put("com.esri.prt.codecs.IFCDecoder", "IFC");
		
		return map;
	}

	public GenericPRTImportParams() {
		super(Flags.Flag.WS_FILE);
		// A default instance accepts the extensions of every supported decoder.
		setExtensions(GenericPRTImporter.getSupportedExtensions());
	}
	
	
	@Override
	public Map<String, ScriptTypesRegistry.TypeInfo> getTypeInfos() {

		DecoderInfo[] decoders = GenericPRTImporter.getSupportedDecoders();
		Map<String, ScriptTypesRegistry.TypeInfo> res = new HashMap<String, ScriptTypesRegistry.TypeInfo>();

		for (DecoderInfo info : decoders) {
			String id = info.getID();
			// Decoders without a prefix are skipped. For example, the OBJ decoder id yields type
			// name "OBJImportSettings", the description "OBJ importer settings." and a settings
			// instance that accepts only that decoder's extensions.
			if (PRT_DECODER_PYTHON_PREFIXES.containsKey(id)) {
				String prefix = PRT_DECODER_PYTHON_PREFIXES.get(id);
				String description = prefix + " importer settings.";
				GenericPRTImportParams options = new GenericPRTImportParams();
				options.setExtensions(info.getFileExtensions());
				// Entries are keyed by decoder ID, so a repeated ID would overwrite the earlier
				// entry.
				res.put(id, new ScriptTypesRegistry.TypeInfo(prefix + "ImportSettings", GenericPRTImportParams.class, description, options, false, false));
			}
		}

		return res;
	}
	
	public void setExtensions(String[] extensions) {
		// Replaces the allowed extensions of the "File" field and keeps the WS_FILE flag.
		getFieldInfo("File").set(Flags.Flag.WS_FILE, extensions);
	}

	
}
