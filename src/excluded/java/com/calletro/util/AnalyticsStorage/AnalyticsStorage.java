/*
 * Keeps analytics state: an on/off flag, a distinct ID, the last screen name and two JSON property
 * sets (standard and user), plus a key set marking which standard properties count as defaults.
 * The constructor calls init, which loads the flag, both JSON objects and the key set from
 * PreferenceUtil, falling back to enabled, "{}" and "[]". Setters merge incoming properties into
 * the stored objects, write them back through saveState and forward only the incoming properties
 * to AnalyticsAgentUtil. Getters return copies or filtered subsets built from the stored objects.
 */
package com.calletro.util.AnalyticsStorage;

import com.calletro.analytics.AnalyticsAgentUtil;
import com.calletro.util.PreferenceUtil;
import com.calletro.util.StringUtil;
import com.calletro.util.serialization.SerializationUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only distinctId and latestScreen take part in Java serialization. Deserialization does not run
 * this constructor, so the transient property objects and flag must be reloaded with init
 * afterwards.
 */
public class AnalyticsStorage implements Serializable {

	public static final String ANDROID_TV = "Android TV";

	// Keys Constants
	public static final String IDS_KEYS = "ID";
	public static final String SOCIAL_IDS_KEYS = "SocialIDs";
	public static final String USER_NAME_KEY = "UserName";
	public static final String FIRST_NAME_KEY = "FirstName";
	public static final String LAST_NAME_KEY = "LastName";
	public static final String NAME_KEY = "Name";
	public static final String EMAIL_KEY = "Email";
	public static final String PHONE_KEY = "Phone";
	public static final String IP_KEY = "IP Address";

	public static final String PLATFORM_KEY = "Platform";
	public static final String ENVIRONMENT_KEY = "Environment";

	private static final String IS_ANALYTICS_ENABLED_KEY = "is_analytics_enabled_key";

	public static final String DEFAULT_PROPERTIES_KEY = "defaultPropertiesKey";
	public static final String USER_PROPERTIES_KEY = "userPropertiesKey";
	public static final String STANDART_PROPERTIES_KEY = "standartPropertiesKey";

	private transient JSONObject standardProperties;
	private transient JSONObject userProperties;

	public String distinctId;
	/**
	 * Starts as "N/A" until setScreenView is called and is held only in memory.
	 */
	private String latestScreen = "N/A";

	private transient boolean isAnalyticsEnabled;

	public AnalyticsStorage() {
		init();
	}

	private static final String[] specialPropertiesKeys = 
	    {
			NAME_KEY, FIRST_NAME_KEY, LAST_NAME_KEY, USER_NAME_KEY, EMAIL_KEY, PHONE_KEY 
	    };

	public static String[] getSpecialPropertiesKeys() throws JSONException
	{
		return specialPropertiesKeys;
	}
	

	public boolean getAnalyticsEnabled() {
		return isAnalyticsEnabled;
	}

	public void setAnalyticsEnabled(boolean enable) {
		// The preference is written only when the value actually changes, so repeated calls with
		// the same value cause no storage write.
		if (enable != getAnalyticsEnabled()) {
			isAnalyticsEnabled = enable;
			PreferenceUtil.getInstance().setBooleanPref(
					IS_ANALYTICS_ENABLED_KEY, enable);
		}
	}

	public String getID() {
		return this.distinctId;
	}

	public boolean hasID() {
		return StringUtil.isNotEmpty(getID());
	}

	public void setID(String id) {
		// Once hasID reports an ID, later calls are ignored, so the first accepted ID wins.
		if (!hasID()) {
			this.distinctId = id;
			saveState();
		}
	}

	public void setScreenView(String screenName) {
		latestScreen = screenName;
	}

	public String getLatestScreenView() {
		return latestScreen;
	}

	/**
	 * Resends the full stored property sets, whereas the setters forward only the properties they
	 * were given.
	 */
	public void sendAnalyticsProperties() throws JSONException {
		AnalyticsAgentUtil.sendStandartProperties(getStandardProperties());
		AnalyticsAgentUtil.sendUserProperties(getUserProperties());
	}

	/**
	 * Static, so every instance shares it and any instance running init replaces it. It decides
	 * which keys of standardProperties are reported as defaults.
	 */
	private static Set<String> defaultPropertiesKeys;

	public void setDefaultProperty(String key, String property)
			throws JSONException, IllegalAccessException {
		JSONObject object = new JSONObject();
		object.put(key, property);
		// The key is recorded before the merge so that the saveState call inside
		// setStandardProperties already persists it.
		defaultPropertiesKeys.add(key);
		setStandardProperties(object);
	}

	public void setDefaultProperty(JSONObject property) throws JSONException,
			IllegalAccessException {
		Iterator<String> iterator = property.keys();

		while (iterator.hasNext()) {
			String key = iterator.next();
			defaultPropertiesKeys.add(key);
		}
		setStandardProperties(property);
	}

	public JSONObject getDefaultProperties() throws JSONException {
		JSONObject object = new JSONObject();
		// Keys recorded as defaults but missing from standardProperties are skipped instead of
		// failing on get.
		for (String key : defaultPropertiesKeys) {
			if (standardProperties.has(key)) {
				Object value = standardProperties.get(key);
				object.put(key, value);
			}
		}
		return object;
	}

	public Map<String, String> getDefaultMapProperties() throws JSONException {
		// TreeMap keeps the keys sorted. Each value is flattened with toString, so the number 3
		// becomes "3" and a nested object becomes its JSON text.
		Map<String, String> subset = new TreeMap<String, String>();
		for (String key : defaultPropertiesKeys) {
			if (standardProperties.has(key)) {
				Object value = standardProperties.get(key);
				subset.put(key, value.toString());
			}
		}
		return subset;
	}

	public JSONObject getUserProperties() throws JSONException {
		// Round-tripping through a string gives the caller a separate copy, so editing it does not
		// touch the stored object.
		return new JSONObject(userProperties.toString());
	}

	public JSONObject getStandardProperties() throws JSONException {
		return new JSONObject(standardProperties.toString());
	}

	public void setUserProperties(JSONObject userProperties)
			throws JSONException, IllegalAccessException {
		setProperties(this.userProperties, userProperties);

		// Only the passed-in object is sent: an update of {"a":1} sends just a, even when other
		// user properties are stored.
		AnalyticsAgentUtil.sendUserProperties(userProperties);
	}

	public void setStandardProperties(JSONObject standardProperties)
			throws JSONException, IllegalAccessException {
		setProperties(this.standardProperties, standardProperties);

		AnalyticsAgentUtil.sendStandartProperties(standardProperties);
	}

	public void init() {
		isAnalyticsEnabled = PreferenceUtil.getInstance().getBooleanPref(
				IS_ANALYTICS_ENABLED_KEY, true);

		String userPropertiesString = PreferenceUtil.getInstance()
				.getStringPref(USER_PROPERTIES_KEY, "{}");

		String standartPropertiesString = PreferenceUtil.getInstance()
				.getStringPref(STANDART_PROPERTIES_KEY, "{}");

		String defaultPropertiesKeysString = PreferenceUtil.getInstance()
				.getStringPref(DEFAULT_PROPERTIES_KEY, "[]");

		try {
			userProperties = new JSONObject(userPropertiesString);
			standardProperties = new JSONObject(standartPropertiesString);

			// Reads back the key list that saveState wrote with SerializationUtils.toJson.
			defaultPropertiesKeys = (Set<String>) SerializationUtils.fromJson(
					defaultPropertiesKeysString, Set.class);

		} catch (JSONException e) {
			// A parse error is only logged. Fields assigned before the failing step keep their new
			// values, and the rest keep whatever they held.
			e.printStackTrace();
		}
	}

	private void setProperties(JSONObject oldProperties,
			JSONObject newProperties) throws JSONException {
		// Merges rather than replaces: matching keys are overwritten and others stay, so stored
		// {a:1,b:2} merged with {b:3} gives {a:1,b:3}.
		Iterator<String> iterator = newProperties.keys();

		while (iterator.hasNext()) {
			String key = iterator.next();
			Object value = newProperties.get(key);
			oldProperties.put(key, value);
		}
		saveState();
	}

	/**
	 * Writes both property sets and the default-key list together. The enabled flag is stored
	 * separately by setAnalyticsEnabled.
	 */
	private void saveState() {
		PreferenceUtil.getInstance().setStringPref(USER_PROPERTIES_KEY,
				userProperties.toString());
		PreferenceUtil.getInstance().setStringPref(STANDART_PROPERTIES_KEY,
				standardProperties.toString());
		PreferenceUtil.getInstance().setStringPref(DEFAULT_PROPERTIES_KEY,
				SerializationUtils.toJson(defaultPropertiesKeys));
	}
}
