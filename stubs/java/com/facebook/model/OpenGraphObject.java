// Stand-in for the Facebook SDK 3 interface com.facebook.model.OpenGraphObject (a sign-in service;
// no network): the properties are only kept.
package com.facebook.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenGraphObject {
	public static final class Factory {
		public static OpenGraphObject createForPost(String type) {
			OpenGraphObject object = new OpenGraphObject();
			object.properties.put("type", type);
			return object;
		}
	}

	final Map<String, Object> properties = new HashMap<String, Object>();

	public void setImageUrls(List<String> urls) {
		properties.put("image", urls);
	}

	public void setTitle(String title) {
		properties.put("title", title);
	}

	public void setUrl(String url) {
		properties.put("url", url);
	}
}
