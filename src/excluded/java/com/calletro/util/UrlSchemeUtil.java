/*
 * Turns deep-link URIs into UrlScheme objects and classifies URL strings. getUrlSchemeData picks
 * the URI from an intent, preferring the APPLink scheme over the intent data. parseData then uses
 * the URI host as the action through setAction and feeds the query, split by splitQuery, to
 * setData, which fills the item type, IDs and flags. isHttpScheme and isUrlScheme test string
 * prefixes and isSupportedScheme combines them, while handleInternalUrlScheme parses a string and
 * hands the result to handleUrlSchemeData.
 */
package com.calletro.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.calletro.util.applink.APPLink;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlSchemeUtil {
	
	public static final String VALIDATION_FLOW_TYPE = "validation_flow_type";
	
	public static final String START_POSITION = "start_position";
	public static final String END_POSITION = "end_position";
	public static final String IS_SNIPPEST_MODE = "snippestMode";
	public static final String LINK_TITLE = "title";

	public static final int FEED_REQUEST_CODE = 335;
	
	public static final int LAUNCH_BROWSER_REQUEST_CODE = 341;
	public static final int CATEGORY_REQUEST_CODE = 336;
	public static final int CONFETTI_REQUEST_CODE = 338;
	public static final int PLAYER_REQUEST_CODE = 333;
	public static final int SUPPORT_MAIL_REQUEST_CODE = 334; 
	public static final int VALIDATION_REQUEST_CODE = 339;
	public static final int MEDIAITEM_PLAYER_CODE = 340; 
	
	
	/**
	 * Return relevant URL scheme details from your intent:
	 * - in case of using App Link return its url scheme
	 * - else return the intent's data
	 * @param intent
	 * @return the valid Uri (or null if not found)
	 */
	public static Uri getUrlSchemeData(Intent intent) {
		APPLink appLink = new APPLink(intent);
		
		if (appLink.getUrlScheme() != null) {
			return appLink.getUrlScheme();
		} else {
			return intent.getData();
		}
	}
	
	/**
	 * Mutable result of parseData; any field the URI does not mention stays null or false.
	 */
	public static class UrlScheme {
		public enum Action {
			Play, Present, View, Support, register_to_tag, unregister_to_tag, PlayAll
		};
		
		public enum ItemType 
		{
			@SuppressWarnings("hiding")
			Vod, 
			@SuppressWarnings("hiding")
			Channel, 
			@SuppressWarnings("hiding")
			Category, @SuppressWarnings("hiding") MAIL, @SuppressWarnings("hiding") Feed, @SuppressWarnings("hiding") tag, @SuppressWarnings("hiding") LinkUrl,
			StoreFront, NotificationAlert 
		}
		
		public Action action;
		public ItemType itemType;
		public String itemId;
		public HashMap<String, String> data;
		public String recipient;
		public String broadcasterIds;
        public String itemExternalID;
		public String timelineid;
		public String eventid;
		public String feedid;
		public String feed_live_id;
		public String linkUrl;
		public String startPosition;
		public String endPosition;
		public boolean isSnippestMode = false;
		public boolean isPreview = false;
		public boolean isInternal = false;
		public boolean isNewFeed = false;
		public String tag;
		public String open_external;
		public Uri originalUri;

		/**
		 * Case-insensitive exact match on the host, so "play" gives Play and "playall" gives
		 * PlayAll. A null or unknown host leaves action unchanged, which is null on a fresh
		 * instance.
		 */
		public void setAction(String action) {
			if (Action.Play.toString().equalsIgnoreCase(action)) {
				this.action = Action.Play;
			} else if (Action.View.toString().equalsIgnoreCase(action)) {
				this.action = Action.View;
			} else if (Action.Present.toString().equalsIgnoreCase(action)) {
				this.action = Action.Present;
			} else if (Action.Support.toString().equalsIgnoreCase(action)) {
				this.action = Action.Support;
			} else if (Action.register_to_tag.toString().equalsIgnoreCase(action)) {
				this.action = Action.register_to_tag;
			} else if (Action.unregister_to_tag.toString().equalsIgnoreCase(action)) {
				this.action = Action.unregister_to_tag;
			} else if (Action.PlayAll.toString().equalsIgnoreCase(action)) {
				this.action = Action.PlayAll;
			} 
		}

		public void setData(Map<String, String> data) {
			
			// The cast succeeds only for HashMap subtypes; the LinkedHashMap from splitQuery
			// qualifies.
			@SuppressWarnings("unchecked")
			HashMap<String, String> hashMap = (HashMap<String, String>) data;
			this.data = hashMap;

			// Keys are handled in map order, and later keys overwrite itemType and itemId: for
			// ?channelid=5&tag=news the result is itemType tag, itemId 5 and tag news. Most keys
			// match case-sensitively, but externalid, LinkUrl/WebUrl and NotificationAlert ignore
			// case. Unknown keys are kept only in data.
			for (String key : data.keySet()) {
				 if ("voditemid".equals(key) || "voditemids".equals(key)){
					this.itemType = ItemType.Vod;
					this.itemId = data.get(key);
				} else if ("externalid".equalsIgnoreCase(key)){
					this.itemExternalID = data.get(key);
				} else if ("categoryids".equals(key) || "categoryid".equals(key)){
					this.itemType = ItemType.Category;
					this.itemId = data.get(key);
				} else if ("channelid".equals(key)){
					this.itemType = ItemType.Channel;
					this.itemId = data.get(key);
				}else if ("recipient".equals(key)){
					this.itemType = ItemType.MAIL;
					this.recipient = data.get(key);
				} else if (START_POSITION.equals(key)) {
					// Either position on its own turns on snippet mode.
					isSnippestMode = true;
					this.startPosition = data.get(key);
				} else if (END_POSITION.equals(key)) {
					isSnippestMode = true;
					this.endPosition = data.get(key);
				} else if ("broadcasterids".equals(key)) {
					this.broadcasterIds = data.get(key);
				} else if ("timelineid".equals(key) || "timeline_id".equals(key)) {
					this.timelineid = data.get(key);
				} else if ("preview".equals(key)) {
					// parseBoolean gives true only for "true" in any letter case, so "1" or "yes"
					// give false.
					this.isPreview = Boolean.parseBoolean(data.get(key));
					Log.d("check", "setSchemeData is " + isPreview);
				} else if ("newFeed".equals(key)){
					this.isNewFeed = StringUtil.booleanValue(data.get(key));
				} else if ("eventid".equals(key) || "event_id".equals(key)){
					this.eventid = data.get(key);
				} else if ("feedid".equals(key) || "feed_id".equals(key)){
					this.feedid = data.get(key);
				} else if ("feed_live_id".equals(key) || "feedLiveId".equals(key)){
					this.feed_live_id = data.get(key);
				} else if ("type".equals(key)){
					// Any other type value leaves itemType as it was.
					if ("feed".equals(data.get(key))){
						this.itemType = ItemType.Feed;
					}else if ("category".equals(data.get(key))){
						this.itemType = ItemType.Category;
					}
				} else if ("tag".equals(key)){
					this.itemType = ItemType.tag;
					this.tag = data.get(key);
				}else if (ItemType.LinkUrl.toString().equalsIgnoreCase(key) || "WebUrl".equalsIgnoreCase(key)){
					this.itemType = ItemType.LinkUrl;
					this.linkUrl = data.get(key);
				}else if (ItemType.NotificationAlert.toString().equalsIgnoreCase(key)){
					this.itemType = ItemType.NotificationAlert;
					this.itemId = data.get(key);
				}else if (ItemType.StoreFront.name().equals(key)){
					this.itemType = ItemType.StoreFront;
				}
			}
		}
	}
	
	
	public static String getTitleFromURL(String url) {
		Uri uri = Uri.parse(url);
		// Uri decodes the parameter value, and the result is null when there is no title
		// parameter.
		return uri.getQueryParameter(LINK_TITLE);
	}
	
	public static UrlScheme parseData(Uri data) {
		UrlScheme plugin = new UrlScheme();

		// A null URI yields an empty UrlScheme rather than null, so callers need no null check on
		// the result.
		if (data != null) {
			// Stored before parsing so it is kept even if parsing throws.
			plugin.originalUri = data;
			try {
				String host = data.getHost();
				plugin.setAction(host);
				Map<String, String> query = splitQuery(data);
				plugin.setData(query);
			} catch (Exception e) {
				Log.d("UrlSchemeUtil", "Failded to parse data: " + data);
			}
		}
		return plugin;

	}
	
	public static Map<String, String> splitQuery(Uri url) throws UnsupportedEncodingException {
		Map<String, String> query_pairs = new LinkedHashMap<String, String>();
		// The encoded query is split first so that an encoded & or = inside a value does not break
		// the pairs; only the values are decoded afterwards.
		String query = url.getEncodedQuery();
		if (query != null) {
			String[] pairs = query.split("&");
			for (String pair : pairs) {
				// Splits at the first =, so "a=b=c" gives key a and value "b=c". A pair with no =
				// becomes a key with an empty value.
				int idx = pair.indexOf("=");
				String key = "";
				String value = "";
				if (idx >= 0) {
					key = pair.substring(0, idx);
					if (idx < pair.length())
						value = pair.substring(idx + 1);
					// URLDecoder also turns + into a space. Keys are not decoded.
					value = URLDecoder.decode(value);
				} else
					key = pair;
				// For a duplicate key the last value wins, but LinkedHashMap keeps the key at the
				// position of its first occurrence.
				query_pairs.put(key, value);
			}
		}
		return query_pairs;
	}

	public static String addSnippestParams(int start, int end) {
		 // Start 10 and end 20 give "start_position=10&end_position=20", with no leading ? or &,
		 // so the caller adds the separator.
		 return START_POSITION + "=" + start + "&" + END_POSITION + "=" + end;
	}
	
	/***
	 * Checks whether the given url is using the http/https scheme
	 * @param url string to be checked
	 * @return true in case it is a http/https url scheme
	 */
	public static boolean isHttpScheme (String url) {
		boolean isHttp = false;
		if (url != null) {
			if (url.startsWith("http") || url.startsWith("https")) {
				isHttp = true;
			}
		}
		
		return isHttp;
	}

    public static boolean isUrlScheme (String url) {
        boolean isUrlScheme = false;
        // The prefix comes from the url_scheme_prefix property. A null url or a missing property
        // gives false.
        String urlSchemeIdentifier = AppData.getProperty("url_scheme_prefix");

        if (url != null && urlSchemeIdentifier != null) {
            if (url.startsWith(urlSchemeIdentifier)) {
                isUrlScheme = true;
            }
        }
        return isUrlScheme;
    }
	
	/***
	 * Checks whether the given url is using a known supported scheme
	 * @param url string to be checked
	 * @return true in case it uses a known supported prefix
	 */
	public static boolean isSupportedScheme (String url) {
		return UrlSchemeUtil.isHttpScheme(url) || isUrlScheme(url);
	}

    public static boolean handleInternalUrlScheme(Context context, String url) {
        boolean handleInternally;
        Uri uri = Uri.parse(url);
        UrlScheme urlScheme = parseData(uri);

        // Passes openInternally as true and returns whatever handleUrlSchemeData decides.
        handleInternally = handleUrlSchemeData(context, urlScheme, true);
        return handleInternally;
    }

    public static boolean handleUrlSchemeData(Context context, UrlScheme data, boolean openInternally) {

        return false;
    }
}
