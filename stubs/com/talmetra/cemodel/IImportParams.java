// Stands in for the host application's com.talmetra.cemodel.IImportParams.
package com.talmetra.cemodel;

import com.talmetra.coords.CoordSys;

import java.io.File;

import org.corebounce.collections.Tuple2;
import org.corebounce.lib3d2.C3DBoundingBox;

/** The settings of one import: named values ("File", "Scale", ...) and what they resolve to. */
public interface IImportParams {
	Object get(String key);

	void put(String key, Object value);

	boolean containsKey(String key);

	/** The local file or folder that "File" names now (recomputed on every call). */
	File getFile();

	/** The extent of the file's content (left) and its coordinate system (right, null if none). */
	Tuple2<C3DBoundingBox, CoordSys> getBoundingBoxAndCoordSys() throws Exception;
}
