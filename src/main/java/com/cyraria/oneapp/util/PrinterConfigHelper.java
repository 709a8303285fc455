/*
 * Keeps printer settings in a map from setting name to item, read as JSON from the app's
 * preference store when constructed and written back only by saveConfig. If the stored text fails
 * to parse or yields no map, the helper starts with an empty map. generateSortedConfigList first
 * adds the default maximum line size entry when it is absent, so getConfig for that key can return
 * null until that list has been generated.
 */
package com.cyraria.oneapp.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.network.GSonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class PrinterConfigHelper {

	public final static String KEY_TEXT_MODE_MAX_LINE_SIZE = "TEXT_MODE_MAX_LINE_SIZE";
	
	HashMap<String,ConfigListItem> configHash;
	private Gson gson;

	public static class ConfigListItem implements Serializable {
		public int id;
		public String name;
		public String value;
		public double minCap,
				maxCap;
		public ConfigType type;

		public ConfigListItem(ConfigType type,String name,String value,double minCap,double maxCap) {
			this.name = name;  this.value=value;  this.maxCap=maxCap;  this.minCap=minCap;
			this.type = type;
		}
		public static enum ConfigType {
			NUMBER,TEXT
		}

		/**
		 * NUMBER items accept a value that parses as a double within minCap to maxCap inclusive,
		 * so with the default range 30 to 32, "31.5" passes and "33" or "abc" fails; a null value
		 * throws inside the try and also returns false. TEXT items compare the string length
		 * against the same bounds.
		 */
		public boolean isInputValidForThisItem(String value) {
			
			switch( type ) {
				case NUMBER:
					try{
						Double d =  Double.parseDouble(value);
						return   d >= minCap && d <= maxCap;
					} catch (Exception e) {
						return false;
					}
				case TEXT:
					return value != null && value.length() >= minCap && value.length() <= maxCap					;
			}
			return false;
		}
	}
	
	public PrinterConfigHelper(RedRoseApp app) {
		gson = GSonSerializer.createInstance();
		getDataFromSharedPreferences(app);
	}
	
	private void getDataFromSharedPreferences(RedRoseApp app) {
		String dataString = app.getPreferenceStore().getPrinterConfig();
		try {
			Type token = new TypeToken<HashMap<String, ConfigListItem>>() {}.getType();
			configHash = gson.fromJson(dataString,token);
			if(configHash == null) configHash = new HashMap<>();
		} catch(Exception ex) {
			configHash = new HashMap<>();
		}
		
	}
	
	/**
	 * Existing entries are never overwritten, so a stored line size survives; only a missing key
	 * gets value "32" with range 30 to 32.
	 */
	private void validateForDefaults(HashMap<String, ConfigListItem> cohash) {
		if(cohash==null)return;
		if(!cohash.containsKey(KEY_TEXT_MODE_MAX_LINE_SIZE)) {
			cohash.put(KEY_TEXT_MODE_MAX_LINE_SIZE, 
					new ConfigListItem(
							ConfigListItem.ConfigType.NUMBER,
							KEY_TEXT_MODE_MAX_LINE_SIZE,
							"32",
							30,32));
		}
	}
	
	public List<ConfigListItem> generateSortedConfigList() {
		
		validateForDefaults(configHash);
		List<ConfigListItem> cList = new ArrayList<ConfigListItem>(configHash.values());
		Collections.sort(cList, new Comparator<ConfigListItem>() {
			
			@Override
			public int compare(ConfigListItem o1, ConfigListItem o2) {
				// Items with a null name sort before named ones, and two null names compare equal.
				if(o1.name == null || o2.name == null) {
					return o1.name == null ? (o2.name == null ? 0 : -1) : 1;
				}
				return o1.name.compareTo(o2.name);
			}
		});
		return cList;
	}
	
	public ConfigListItem getConfig( String name ) {
		if(configHash!=null) {
			return configHash.get(name);
		} else {
			return null;
		}
	}
	
	public void setConfig( String name, ConfigListItem value ) {
		if(configHash!=null) {
			configHash.put(name, value);
		}
	}

	public void saveConfig( RedRoseApp app ) throws Exception {
		Type token = new TypeToken<HashMap<String, ConfigListItem>>() {}.getType();
		String dataString =gson.toJson(configHash,token);
		app.getPreferenceStore().setPrinterConfig( dataString );
	}
}
