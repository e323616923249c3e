package com.lanvavio.assistant;

import android.os.Bundle;
import android.os.Message;
import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * Turns a reply of the web service, <r><so>1</so><tag>text</tag>...</r>, into a Message: "so" gives
 * msg.what (LesConst.YES on success) and every child, "so" included, becomes a bundle string under
 * its tag name. A missing or unreadable reply leaves msg.what at 0.
 */
public class MsgWrapper {

	public static void wrap(String reply, Message msg) {
		Bundle bundle = new Bundle();
		if (reply != null) {
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new StringReader(reply));
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
						String tag = parser.getName();
						bundle.putString(tag, parser.nextText());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		wrap(bundle, msg);
	}

	private static void wrap(Bundle bundle, Message msg) {
		msg.what = Utils.toIntValue(bundle.getString("so"), 0);
		msg.setData(bundle);
	}
}
