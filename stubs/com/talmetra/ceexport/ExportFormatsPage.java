// Stands in for the host application's export format page (one format: OBJ).
package com.talmetra.ceexport;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/** Chooses the OBJ file to write. */
public class ExportFormatsPage extends WizardPage implements IExportFormatsPage {
	private String path;

	public ExportFormatsPage(Type type, String path) {
		super("formats", "Export " + type.name().toLowerCase().replace('_', ' ') + " as OBJ", null);
		this.path = path;
		setDescription("Writes the faces of the selected shapes to an OBJ file.");
	}

	@Override
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public void createControl(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		new Label(c, SWT.NONE).setText("File");
		Text t = new Text(c, SWT.BORDER);
		t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		t.setText(path);
		t.addListener(SWT.Modify, e -> path = t.getText().trim());
		setControl(c);
	}
}
