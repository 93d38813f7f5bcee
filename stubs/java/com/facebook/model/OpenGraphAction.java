// Stand-in for the Facebook SDK 3 interface com.facebook.model.OpenGraphAction (a sign-in service;
// no network): the properties are only kept.
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class OpenGraphAction {
	public static final class Factory {
		public static OpenGraphAction createForPost(String type) {
			OpenGraphAction action = new OpenGraphAction();
			action.properties.put("type", type);
			return action;
		}
	}

	final Map<String, Object> properties = new HashMap<String, Object>();

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public void setExplicitlyShared(boolean explicitlyShared) {
		properties.put("fb:explicitly_shared", explicitlyShared);
	}
}
