// Stands in for the host application's com.esri.prt.clients.ce.CEClient.
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo.ContentType;

import de.javagl.obj.Mtl;
import de.javagl.obj.MtlReader;
import de.javagl.obj.Obj;
import de.javagl.obj.ObjFace;
import de.javagl.obj.ObjGroup;
import de.javagl.obj.ObjReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;

/**
 * The host's client of the geometry engine. It lists a decoder for each geometry format; of these the stand-in
 * decodes OBJ only (through de.javagl:obj) and says so for the others.
 */
public class CEClient {
	private static final DecoderInfo[] DECODERS = {
			new DecoderInfo("com.esri.prt.codecs.ColladaDecoder", ContentType.CT_GEOMETRY, "dae"),
			new DecoderInfo("com.esri.prt.codecs.GLTFDecoder", ContentType.CT_GEOMETRY, "glb", "gltf"),
			new DecoderInfo("com.esri.prt.codecs.OBJDecoder", ContentType.CT_GEOMETRY, "obj"),
			new DecoderInfo("com.esri.prt.codecs.USDDecoder", ContentType.CT_GEOMETRY, "usd", "usda", "usdc", "usdz"),
			new DecoderInfo("com.esri.prt.codecs.FBXDecoder", ContentType.CT_GEOMETRY, "fbx"),
			new DecoderInfo("com.esri.prt.codecs.DWGDecoder", ContentType.CT_GEOMETRY, "dwg"),
			new DecoderInfo("com.esri.prt.codecs.IFCDecoder", ContentType.CT_GEOMETRY, "ifc") };

	/** The decoders for the given kinds of content, always in the same order. */
	public static DecoderInfo[] getDecoderInfos(EnumSet<ContentType> types) {
		return Arrays.stream(DECODERS).filter(d -> types.contains(d.getContentType())).toArray(DecoderInfo[]::new);
	}

	/**
	 * Decodes a geometry file into one mesh a group (ungrouped faces: a mesh named after the file). Faces are sorted
	 * by material; a material's name is the workspace path of its diffuse texture (null = none). Texture
	 * coordinates are kept when every face of the group has them.
	 */
	public static MeshWrapper[] decode(IFile file) throws IOException {
		if (!"obj".equalsIgnoreCase(file.getFileExtension()))
			throw new IOException("Cannot decode " + file.getFullPath() + ": the stand-in geometry engine decodes OBJ files only.");
		File local = file.getLocation().toFile();
		Obj obj;
		try (InputStream in = new FileInputStream(local)) {
			obj = ObjReader.read(in);
		}
		Map<String, String> textures = new HashMap<>();
		for (String name : obj.getMtlFileNames()) {
			File mtl = new File(local.getParentFile(), name);
			if (mtl.isFile())
				try (InputStream in = new FileInputStream(mtl)) {
					for (Mtl m : MtlReader.read(in))
						if (m.getMapKd() != null)
							textures.put(m.getName(), file.getParent().getFile(new Path(m.getMapKd())).getFullPath().toString());
				}
		}
		Map<ObjFace, String> material = new IdentityHashMap<>();
		for (int i = 0; i < obj.getNumMaterialGroups(); i++) {
			ObjGroup g = obj.getMaterialGroup(i);
			for (int f = 0; f < g.getNumFaces(); f++)
				material.put(g.getFace(f), g.getName());
		}
		List<MeshWrapper> meshes = new ArrayList<>();
		for (int gi = 0; gi < obj.getNumGroups(); gi++) {
			ObjGroup g = obj.getGroup(gi);
			Map<String, List<ObjFace>> byMaterial = new LinkedHashMap<>();
			boolean uv = g.getNumFaces() > 0;
			for (int f = 0; f < g.getNumFaces(); f++) {
				byMaterial.computeIfAbsent(material.get(g.getFace(f)), k -> new ArrayList<>()).add(g.getFace(f));
				uv &= g.getFace(f).containsTexCoordIndices();
			}
			if (byMaterial.isEmpty())
				continue;
			Map<Integer, Integer> vertices = new LinkedHashMap<>(), texcoords = new LinkedHashMap<>();
			List<Integer> idx = new ArrayList<>(), tidx = new ArrayList<>(), counts = new ArrayList<>();
			int[] starts = new int[byMaterial.size()];
			String[] names = new String[byMaterial.size()];
			int m = 0;
			for (Map.Entry<String, List<ObjFace>> e : byMaterial.entrySet()) {
				starts[m] = counts.size();
				names[m++] = textures.get(e.getKey());
				for (ObjFace face : e.getValue()) {
					counts.add(face.getNumVertices());
					for (int j = 0; j < face.getNumVertices(); j++) {
						idx.add(vertices.computeIfAbsent(face.getVertexIndex(j), k -> vertices.size()));
						if (uv)
							tidx.add(texcoords.computeIfAbsent(face.getTexCoordIndex(j), k -> texcoords.size()));
					}
				}
			}
			float[] xyz = new float[vertices.size() * 3];
			for (Map.Entry<Integer, Integer> v : vertices.entrySet())
				for (int c = 0; c < 3; c++)
					xyz[v.getValue() * 3 + c] = obj.getVertex(v.getKey()).get(c);
			float[] st = new float[texcoords.size() * 2];
			for (Map.Entry<Integer, Integer> t : texcoords.entrySet())
				for (int c = 0; c < 2; c++)
					st[t.getValue() * 2 + c] = obj.getTexCoord(t.getKey()).get(c);
			int[] faces = counts.stream().mapToInt(Integer::intValue).toArray();
			int[] ind = idx.stream().mapToInt(Integer::intValue).toArray();
			String name = "default".equals(g.getName()) ? file.getFullPath().removeFileExtension().lastSegment() : g.getName();
			meshes.add(uv ? new MeshWrapper(name, new float[][] { xyz, st }, new int[][] { ind, tidx.stream().mapToInt(Integer::intValue).toArray() }, new int[][] { faces, starts }, names)
					: new MeshWrapper(name, new float[][] { xyz }, new int[][] { ind }, new int[][] { faces, starts }, names));
		}
		return meshes.toArray(new MeshWrapper[0]);
	}
}
