// Stands in for the host application's com.talmetra.ceui.wizards.CELayerImportWizardPage.
package com.talmetra.ceui.wizards;

import com.talmetra.cemodel.IImportParams;

import java.util.Arrays;
import java.util.Map;

import org.corebounce.io.XFile;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/** Edits the import settings, one row a setting; complete when "File" names something the settings accept. */
public class CELayerImportWizardPage<P extends IImportParams> extends WizardPage {
	private final P params;

	public CELayerImportWizardPage(String extensions, String typeLabel, ImageDescriptor image, P params) {
		super("import", "Import " + typeLabel, image);
		this.params = params;
		setDescription("Import a " + typeLabel + " file (" + extensions + ") into the scene.");
	}

	@Override
	public boolean isPageComplete() {
		AbstractImportParams p = (AbstractImportParams) params;
		return p.getFieldInfo("File").accepts(XFile.getIResource(p.getFile()));
	}

	@Override
	public void createControl(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		for (Map.Entry<String, Object> e : ((AbstractImportParams) params).values.entrySet()) {
			String key = e.getKey();
			Object v = e.getValue();
			new Label(c, SWT.NONE).setText(key);
			if (v instanceof Boolean b) {
				Button check = new Button(c, SWT.CHECK);
				check.setSelection(b);
				check.addListener(SWT.Selection, ev -> params.put(key, check.getSelection()));
			} else {
				Text t = new Text(c, SWT.BORDER);
				t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				t.setText(v instanceof double[] d ? Arrays.toString(d).replaceAll("[\\[\\]]", "") : String.valueOf(v));
				t.addListener(SWT.Modify, ev -> {
					try {
						params.put(key, v instanceof Double ? Double.valueOf(t.getText().trim())
								: v instanceof double[] ? Arrays.stream(t.getText().split(",")).mapToDouble(s -> Double.parseDouble(s.trim())).toArray()
								: t.getText().trim());
					} catch (NumberFormatException x) {
						// keeps the last valid value
					}
					if (getContainer() != null)
						getContainer().updateButtons();
				});
			}
		}
		setControl(c);
	}
}
