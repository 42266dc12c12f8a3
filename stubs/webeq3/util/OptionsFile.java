// Stands in for the options store of Design Science's WebEQ (BaseEditorFrame.options), an outside program
// that no registry serves; only what bean.custom.plugins.MathMLAction uses.
package webeq3.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** The editor's options, kept in a file of the user's home folder ("name=value" lines). */
public class OptionsFile {
	private final Properties values = new Properties();
	private File file = null;

	public void setFile(String name) {
		file = new File(System.getProperty("user.home"), name);
	}

	public void readOptions() {
		if (file == null || !file.isFile())
			return;
		try (InputStream in = new FileInputStream(file)) {
			values.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeOptions() {
		if (file == null)
			return;
		try (OutputStream out = new FileOutputStream(file)) {
			values.store(out, VersionInfo.getProduct());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getOption(String name) {
		return values.getProperty(name);
	}

	/** name is given with its "=", as WebEQ writes it. */
	public void setOption(String name, String value) {
		if (value != null)
			values.setProperty(name.endsWith("=") ? name.substring(0, name.length() - 1) : name, value);
	}
}
