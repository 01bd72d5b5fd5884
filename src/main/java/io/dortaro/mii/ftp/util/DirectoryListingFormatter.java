package io.dortaro.mii.ftp.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;


/**
 * One line of a directory listing in the Unix "ls -l" form that FTP clients parse
 */
public class DirectoryListingFormatter {

	private static final DateTimeFormatter LS_DATE = DateTimeFormatter.ofPattern("MMM dd  yyyy", Locale.US);

	/**
	 * A row of MII's catalog: ObjectName first, with the Modified date and ModifiedBy user where it has them
	 */
	public static String format(String type, Node row, long size) {
		return format(type, row.getChildNodes().item(0).getTextContent(), childText(row, "ModifiedBy"), childText(row, "Modified"), size);
	}

	/**
	 * @param owner the user that modified it last, or ""
	 * @param modified the date MII gives (ISO, e.g. 2024-05-17T08:44:00), or null
	 */
	public static String format(String type, String name, String owner, String modified, long size) {
		LocalDateTime date = LocalDateTime.now();
		if (modified != null && modified.length() >= 19) {
			date = LocalDateTime.parse(modified.substring(0, 19));
		}
		String permissions = type.equals("d") ? "rwxr-xr-x" : "rw-r--r--";
		if (owner == null || owner.isEmpty()) {
			owner = "mii";
		}
		return String.format("%s%s 1 %-8s %-8s %12d %s %s", type, permissions, owner, "mii", size, LS_DATE.format(date), name);
	}

	private static String childText(Node row, String name) {
		NodeList nodes = ((Element) row).getElementsByTagName(name);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
	}
}
