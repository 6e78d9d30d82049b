/*
 * Starts the host application and checks that the plugin's bundle is active and belongs to the
 * activator's default instance, and that the plugin id and two texts, one filled with an argument,
 * have their expected values.
 */
package com.talmetra.ceshape;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import com.talmetra.ceui.HostApplication;

class ActivatorTest {
	@Test
	void pluginStartsInTheHostWithItsTexts() {
		HostApplication.start();
		Bundle bundle = HostApplication.getPluginBundle();
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertEquals(bundle, Activator.getDefault().getBundle());
		assertEquals("com.talmetra.ceshape", Activator.ID);
		assertEquals("Shape", I18N.SHAPE.value());
		assertEquals("Box merged", I18N.ref_getName__MERGED.value("Box"));
	}
}
