// Stands in for the host application's org.corebounce.util.TextUtilities.
package org.corebounce.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;

public class TextUtilities {
	/** The name without its last extension ("a/b.c.kml" to "a/b.c"). */
	public static String stripFileExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot > Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) ? name.substring(0, dot) : name;
	}

	/** The last path segment without its extension. */
	public static String getFileNameWithoutExtension(String path) {
		String p = path.replace('\\', '/');
		return stripFileExtension(p.substring(p.lastIndexOf('/') + 1));
	}

	/** The path up to its last segment ("/p/f/a.kml" to "/p/f"). */
	public static String getParentPath(String path) {
		String p = path.replace('\\', '/');
		int i = p.lastIndexOf('/');
		return i > 0 ? p.substring(0, i) : i == 0 ? "/" : "";
	}

	/** The path with '/' separators. */
	public static String toString(IPath path) {
		return path.toString();
	}

	/** The extension of name is one of exts (case-insensitive, without dots). */
	public static boolean hasFileExtension(String name, String[] exts) {
		String n = name.toLowerCase(Locale.ROOT);
		for (String e : exts)
			if (n.endsWith("." + e.toLowerCase(Locale.ROOT)))
				return true;
		return false;
	}

	/** Keeps the allowed characters only; puts '_' in front when the rest is empty or starts with a digit. */
	public static String filterFirstNotNumber(String input, String allowedChars) {
		StringBuilder b = new StringBuilder();
		for (char ch : input.toCharArray())
			if (allowedChars.indexOf(ch) >= 0)
				b.append(ch);
		if (b.length() == 0 || Character.isDigit(b.charAt(0)))
			b.insert(0, '_');
		return b.toString();
	}

	/** base when it is not used, else base + sep + the smallest number from 1 that gives an unused name. */
	public static String makeUniqueByNumber(String base, String sep, Set<String> used, boolean unused) {
		if (!used.contains(base))
			return base;
		for (int i = 1;; i++)
			if (!used.contains(base + sep + i))
				return base + sep + i;
	}

	private static final Pattern XML_ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*encoding\\s*=\\s*[\"']([-\\w.:]+)[\"']");

	/** From a byte order mark, an XML declaration, or UTF-8 validity (else ISO-8859-1). */
	public static Charset guessCharset(byte[] data) {
		if (data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf)
			return StandardCharsets.UTF_8;
		if (data.length >= 2 && (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff)
			return StandardCharsets.UTF_16BE;
		if (data.length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe)
			return StandardCharsets.UTF_16LE;
		Matcher m = XML_ENCODING.matcher(new String(data, 0, Math.min(data.length, 200), StandardCharsets.ISO_8859_1));
		if (m.find())
			try {
				return Charset.forName(m.group(1));
			} catch (RuntimeException e) {
				// unknown name: guess on
			}
		try {
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data));
			return StandardCharsets.UTF_8;
		} catch (CharacterCodingException e) {
			return StandardCharsets.ISO_8859_1;
		}
	}
}
