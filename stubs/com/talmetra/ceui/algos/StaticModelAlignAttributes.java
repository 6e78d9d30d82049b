// Stands in for the host application's com.talmetra.ceui.algos.StaticModelAlignAttributes.
package com.talmetra.ceui.algos;

public class StaticModelAlignAttributes extends AbstractAlignAttributes {
}
