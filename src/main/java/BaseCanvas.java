import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Full-screen canvas on the game's display, with the string table loader.
 */
public abstract class BaseCanvas extends Canvas {
	public Display display;

	public BaseCanvas(Display display) {
		this.display = display;
		this.setFullScreenMode(true);
	}

	/**
	 * A string table is UTF-8 text with one string a line. Inside a string, a backslash and n
	 * stand for a line break. A missing table gives null.
	 */
	public String[] loadStrings(String path) {
		InputStream input = this.getClass().getResourceAsStream(path);
		if (input == null) {
			return null;
		}
		try {
			String text = new String(readAll(input), "UTF-8");
			Vector strings = new Vector();
			StringBuffer line = new StringBuffer();
			for (int index = 0; index < text.length(); index++) {
				char c = text.charAt(index);
				if (c == '\n') {
					strings.addElement(line.toString());
					line.setLength(0);
				} else if (c == '\\' && index + 1 < text.length() && text.charAt(index + 1) == 'n') {
					line.append('\n');
					index++;
				} else if (c != '\r') {
					line.append(c);
				}
			}
			if (line.length() > 0) {
				strings.addElement(line.toString());
			}
			String[] result = new String[strings.size()];
			strings.copyInto(result);
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads a stream to its end and closes it.
	 */
	public static byte[] readAll(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while ((count = input.read(buffer)) > 0) {
			output.write(buffer, 0, count);
		}
		input.close();
		return output.toByteArray();
	}
}
