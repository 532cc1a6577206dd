package com.zenlalix.varyofsoundcut.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParseXmlService {

	/**
	 * One map per &lt;app&gt; of &lt;apps&gt;, keyed by the names of its child elements (package,
	 * name, content, icon, url, version).
	 */
	public List<HashMap<String, String>> parseRecommendXml(InputStream inStream) throws Exception {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inStream, "UTF-8");
		HashMap<String, String> app = null;
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			if (type != XmlPullParser.START_TAG) {
				continue;
			}
			if ("app".equals(parser.getName())) {
				app = new HashMap<String, String>();
				list.add(app);
			} else if (app != null) {
				app.put(parser.getName(), parser.nextText().trim());
			}
		}
		return list;
	}
}
