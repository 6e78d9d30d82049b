/*
 * Deprecated container for zone, block and street access ids plus length, width and height; its
 * journal constructor sets nothing, so every field stays zero.
 */
package com.talmetra.ceshape;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;

@Deprecated
@CEContainer
public class CELotAttribute {
  
  // LOT ATTRIBUTES
	@Deprecated
	private int zoneId;
	@Deprecated
	private int blockId;
	@Deprecated
	private int streetAccess;

	@Deprecated
	private float length;
	@Deprecated
	private float width;
	@Deprecated
	private float height;

  
  @Deprecated
  public CELotAttribute(CEJournal journal){
  }
  
  

}
