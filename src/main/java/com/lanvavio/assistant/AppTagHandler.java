package com.lanvavio.assistant;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Shows the list tags of the service's notices, which Html.fromHtml does not know, as lines with
 * a bullet.
 */
public class AppTagHandler implements Html.TagHandler {

	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if ("li".equalsIgnoreCase(tag) && opening) {
			output.append(output.length() > 0 ? "\n• " : "• ");
		}
	}
}
