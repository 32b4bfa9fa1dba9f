package com.dalvavan.android.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

/**
 * This class holds onto values that we want to persist over application down 
 * time.  This is a singleton that needs to be initialized, and then values 
 * can be gotten by accessing certain keys, e.g. those in the KEYS enum.
 *
 */
public class Prefs {

	/***********************************************
	 * Static fields
	 **********************************************/
	private static Prefs mInstance;
	private static SharedPreferences mSharedPreferences;
	private static SharedPreferences.Editor mSharedPreferencesEditor;
	/**
	 * A sentinel default for getString that lets the code tell a missing value apart from a stored
	 * one, including a stored null or empty string.
	 */
	private static final String STRING_VALUE_NOT_FOUND = "Marker: value that will never ever occur hopefully";	
	private static final Object synchObj = new Object();	
	
	/**
	 * This is the list of possible keys that can be used to access the values of the 
	 * stored preferences.
	 */
	public enum KEYS {
		PUSH_NOTIFICATION_TEXT ("pushnotificationtext"),
		APP_HAS_REMOTE_CONFIG("AppHasRemoteConfig"),
		ENABLE_DEV_MODE("EnableDevMode"),
		ENABLE_ANALYTICS("EnableAnalytics"),
		REMIND_USER_DATE("RemindUserDate"),
		REMIND_VERSION_GREATER_THAN("RemindVersionGreaterThan"),
		COMPLETED_ONBOARDING("CompletedOnboarding"),
		BASE_ACTIVITY_AFTER_WELCOME_SCREEN("baseactivityafterwelcomescreen"),
		OPEN_THIS_NID_ON_LAUNCH("openthisnidonlaunch"),
		;

		final String key;

		KEYS(String val){
			key = val;
		}

		@Override
		public String toString(){
			return key;
		}
	}

	/**
	 * This is the list of objects that we will put into the internal memory
	 * for fast access during the lifetime of the application as opposed to
	 * constantly reading in the values from the shared preferences. 
	 */
	private static HashMap<String, Object> mPrefValues = new HashMap<String, Object>();

	/**
	 * This is the value that will be put into the Long variable if the value
	 * was not saved into the shared preference file on prior app sessions.  This
	 * value is considered to be not found.
	 */
	private static final Long LONG_VALUE_NOT_FOUND = Long.MIN_VALUE;
	
	/**
	 * This is the value that will be put into the Integer variable if the value
	 * was not saved into the shared preference file on prior app sessions.  This
	 * value is considered to be not found.
	 */
	private static final Integer INTEGER_VALUE_NOT_FOUND = Integer.MIN_VALUE;
	
	/**
	 * This is the value that will be put into the Boolean variable if the value
	 * was not saved into the shared preference file on prior app sessions.  This
	 * value is considered to be not found.
	 */
	private static final Boolean BOOLEAN_VALUE_NOT_FOUND = Boolean.valueOf(false);
	
	
	/**
	 * Before accessing any values from the shared preferences, this should first
	 * be initialized by calling this method.
	 * 
	 */
	public static void initPrefs(Application app){
		// Only the first Application passed in is used; later calls change nothing. Any getter
		// called before this throws on the null preferences.
		if(mInstance == null){
			// initialize the singleton
			mInstance = new Prefs();
			// load the shared preferences
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(app);
			// load the shared preferences editor
	        mSharedPreferencesEditor = mSharedPreferences.edit();
		}     
	}
	
	public static void clear(){
		for (KEYS key : KEYS.values()) {
			removePref(key);
		}
	}
	
	public static boolean hasRemoteConfig(){
		return Prefs.getBoolean(KEYS.APP_HAS_REMOTE_CONFIG, false);
	}
	
	public static String getString(Object key){
		return getString(key.toString(), null);
	}
	
	public static String getString(String key){
		return getString(key, null);
	}
	
	public static String getString(Object key, String ifNotFound){
		return getString(key.toString(), ifNotFound);
	}
	
	/**
	 * Gets the value for the key that is given as a String object.
	 * 
	 * @param key <String> The key to retrieve the value from the Map object.
	 * @param ifNotFound <String> If a value for the key cannot be found in the
	 * 							Map object, then return this string instead.  
	 * @return <String> The value for the key that can be found in the Map object.
	 * If a value cannot be found for the key, then the ifNotFound value will be
	 * returned instead.
	 */
	public static String getString(String key, String ifNotFound){
		L.p("In getString for key:"+key);
		String returnStr = ifNotFound;
		
		// A cached value of another type is converted with String.valueOf; a cached null gives
		// ifNotFound.
		if(mPrefValues.containsKey(key)){
			Object o = mPrefValues.get(key);
			if(o instanceof String){
				returnStr = (String)o;
			} else if (o != null) {
				returnStr = String.valueOf(o);
			}
		} else if(mSharedPreferences.contains(key)){
			String shrdPrefVal = STRING_VALUE_NOT_FOUND;
			
			try{
				shrdPrefVal = mSharedPreferences.getString(key, STRING_VALUE_NOT_FOUND);  
			} catch (ClassCastException ignore){
			
			}
			
			if(!STRING_VALUE_NOT_FOUND.equals(shrdPrefVal)){
				returnStr = shrdPrefVal;
				// Only values actually read from disk are cached; the fallback ifNotFound is never
				// cached.
				mPrefValues.put(key, returnStr);
			}
		}
		
		return returnStr;
	}
	
	/**
	 * Gets the value for the key that is given as an Integer object.
	 * 
	 * @param key <Object> The key to retrieve the value from the Map object.
	 * @return <Integer> The value for the key that can be found in the Map object.
	 * If a value cannot be found for the key, then null will be returned instead.
	 */
	public static Integer getInt(Object key){
		return getInt(key.toString(), null);
	}
	
	/**
	 * Gets the value for the key that is given as an Integer object.
	 * 
	 * @param key <String> The key to retrieve the value from the Map object.
	 * @return <Integer> The value for the key that can be found in the Map object.
	 * If a value cannot be found for the key, then null will be returned instead.
	 */
	public static Integer getInt(String key){
		return getInt(key, null);
	}
	
	/**
	 * Gets the value for the key that is given as an Integer object.
	 * 
	 * @param key <Object> The key to retrieve the value from the Map object.
	 * @param ifNotFound <Integer> If a value for the key cannot be found in the
	 * 							Map object, then return this Integer instead.  
	 * @return <Integer> The value for the key that can be found in the Map object.
	 * If a value cannot be found for the key, then the ifNotFound value will be
	 * returned instead.
	 */
	public static Integer getInt(Object key, Integer ifNotFound){
		return getInt(key.toString(), ifNotFound);
	}
	
	/**
	 * Gets the value for the key that is given as an Integer object.
	 * 
	 * @param key <String> The key to retrieve the value from the Map object.
	 * @param ifNotFound <Integer> If a value for the key cannot be found in the
	 * 							Map object, then return this Integer instead.  
	 * @return <Integer> The value for the key that can be found in the Map object.
	 * If a value cannot be found for the key, then the ifNotFound value will be
	 * returned instead.
	 */
	public static Integer getInt(String key, Integer ifNotFound){
		Integer returnInt = ifNotFound;
		
		if(mPrefValues.containsKey(key)){
			Object o = mPrefValues.get(key);
			if(o instanceof Integer){
				returnInt = (Integer)o;
			} else {
				try {
					returnInt = Integer.parseInt(String.valueOf(o));
				} catch (NumberFormatException ignore){
					
				}
			}				

		} else if(mSharedPreferences.contains(key)){
			Integer intVal = INTEGER_VALUE_NOT_FOUND;
			
			try{
				intVal = mSharedPreferences.getInt(key, INTEGER_VALUE_NOT_FOUND);
				
				// A stored Integer.MIN_VALUE cannot be told apart from the sentinel, so it reads
				// back as ifNotFound.
				if(INTEGER_VALUE_NOT_FOUND.equals(intVal)){
					return ifNotFound;
				}
				
				returnInt = intVal;
				mPrefValues.put(key, returnInt);
			} catch (Exception ignore){
				// Maybe the value stored is actually a string, not int
				// Try and recover
				try {
					String storedString = mSharedPreferences.getString(key, STRING_VALUE_NOT_FOUND);
					
					if(STRING_VALUE_NOT_FOUND.equals(storedString)){
						return ifNotFound;
					}					
					
					if (Strings.isNotEmpty(storedString)){
						try {
							// A string such as "42" read from disk is converted to an Integer and
							// cached as an Integer.
							intVal = Integer.valueOf(storedString);
							returnInt = intVal;
							mPrefValues.put(key, returnInt);
						} catch (NumberFormatException ignore2){
						}
					}
				} catch (Exception ignore2){
					//maybe the value stored was a long; a float or boolean can't be read as one
					long maybeLong = -1;
					try {
						maybeLong = mSharedPreferences.getLong(key, -1);
					} catch (ClassCastException ignore3){
					}
					// A stored long of -1 cannot be told apart from "not found". Larger longs are
					// truncated by the int cast, and this path is not cached.
					if(-1 == maybeLong){
						// couldn't recover
						return ifNotFound;
					}
					returnInt = (int)maybeLong;
				}
			}
		}
		
		return returnInt;
	}
	
	/**
	 * Gets the value for the key that is given as a Boolean object.
	 * 
	 * @param key <Object> The key to retrieve the value from the Map object.
	 * @return <Boolean> The value for the key that can be found in the Map object.
	 * If a value cannot be found for the key, then false will be returned instead.
	 */
	public static Boolean getBoolean(Object key){
		return getBoolean(key.toString(), BOOLEAN_VALUE_NOT_FOUND);
	}
	
	/**
	 * Gets the value for the key that is given as a Boolean object.
	 * 
	 * @param key <Object> The key to retrieve the value from the Map object.
	 * @param ifNotFound <Boolean> If a value for the key cannot be found in the
	 * 							Map object, then return this Boolean instead.  
	 * @return <Boolean> The value for the key that can be found in the Map object.
	 * If a value cannot be found for the key, then the ifNotFound value will be
	 * returned instead.
	 */
	public static Boolean getBoolean(Object key, Boolean ifNotFound){
		return getBoolean(key.toString(), ifNotFound);
	}
	
	/**
	 * Gets the value for the key that is given as a Boolean object.
	 * 
	 * @param key <String> The key to retrieve the value from the Map object.
	 * @return <Boolean> The value for the key that can be found in the Map object.
	 * If a value cannot be found for the key, then false will be returned instead.
	 */
	public static Boolean getBoolean(String key){
		return getBoolean(key, BOOLEAN_VALUE_NOT_FOUND);
	}
	
	/**
	 * Gets the value for the key that is given as a Boolean object.
	 * 
	 * @param key <String> The key to retrieve the value from the Map object.
	 * @param ifNotFound <Boolean> If a value for the key cannot be found in the
	 * 							Map object, then return this Boolean instead.  
	 * @return <Boolean> The value for the key that can be found in the Map object.
	 * If a value cannot be found for the key, then the ifNotFound value will be
	 * returned instead.
	 */
	public static Boolean getBoolean(String key, Boolean ifNotFound){
		Boolean returnBoolean = ifNotFound;
		L.p("In getBoolean for key:"+key);
		if(mPrefValues.containsKey(key)){
			Object o = mPrefValues.get(key);
			if(o instanceof Boolean){
				returnBoolean = (Boolean)o;
			} else {
				// A cached non-Boolean value is read as text; parseBoolean gives false for anything
				// but "true".
				returnBoolean = Boolean.parseBoolean(String.valueOf(o));
			}
		} else if(mSharedPreferences.contains(key)){
			try{
				
				if(mSharedPreferences.contains(key)){
					// A stored non-boolean throws ClassCastException and is retried as a String
					// below.
					Boolean shrdPrefVal = mSharedPreferences.getBoolean(key, BOOLEAN_VALUE_NOT_FOUND);
					returnBoolean = shrdPrefVal;
					mPrefValues.put(key, returnBoolean);					
				}				
			} catch (Exception ignore){
				// Read as text whatever its stored type, as getString would throw on an int or float.
				String shrdPrefStr = String.valueOf(mSharedPreferences.getAll().get(key));
				if(!STRING_VALUE_NOT_FOUND.equals(shrdPrefStr) && Strings.isNotEmpty(shrdPrefStr)){
					returnBoolean = Boolean.valueOf(shrdPrefStr);
					mPrefValues.put(key, returnBoolean);	
				}
			}
		}
		
		return returnBoolean;
	}
	
	/**
	 * Gets the value for the key that is given as a Long object.
	 * 
	 * @param key <Object> The key to retrieve the value from the Map object.
	 * @param ifNotFound <Long> If a value for the key cannot be found in the
	 * 							Map object, then return this Long instead.  
	 * @return <Long> The value for the key that can be found in the Map object.
	 * If a value cannot be found for the key, then the ifNotFound value will be
	 * returned instead.
	 */
	public static Long getLong(Object key, Long ifNotFound){
		return getLong(key.toString(), ifNotFound);
	}
	
	/**
	 * Gets the value for the key that is given as a Long object.
	 * 
	 * @param key <String> The key to retrieve the value from the Map object.
	 * @param ifNotFound <Long> If a value for the key cannot be found in the
	 * 							Map object, then return this Long instead.  
	 * @return <Long> The value for the key that can be found in the Map object.
	 * If a value cannot be found for the key, then the ifNotFound value will be
	 * returned instead.
	 */
	public static Long getLong(String key, Long ifNotFound){
		L.p("In getLong for key: "+key);
		Long returnLong = ifNotFound;
		
		if(mPrefValues.containsKey(key)){
			Object o = mPrefValues.get(key);
			if(o instanceof Long){
				returnLong = (Long)o;
			} else {
				try{
					// A cached value that is neither Long nor String is read as text.
					returnLong = Long.parseLong(String.valueOf(o));
				} catch (NumberFormatException ignore){
					
				}
			}
		} else if(mSharedPreferences.contains(key)){
			Long shrdPrefVal = LONG_VALUE_NOT_FOUND;
			
			try{
				shrdPrefVal = mSharedPreferences.getLong(key, LONG_VALUE_NOT_FOUND);
				
				// A stored Long.MIN_VALUE reads back as ifNotFound, because it equals the
				// sentinel.
				if(LONG_VALUE_NOT_FOUND.equals(shrdPrefVal)){
					return ifNotFound;
				}
				
				returnLong = shrdPrefVal;
				mPrefValues.put(key, returnLong);	
			} catch (Exception ignore){
				// Read as text whatever its stored type, as getString would throw on an int or float.
				String shrdPrefStr = String.valueOf(mSharedPreferences.getAll().get(key));
				if(STRING_VALUE_NOT_FOUND.equals(shrdPrefStr) || (!Strings.isNotEmpty(shrdPrefStr))){
					return ifNotFound;
				}
				
				try {
					shrdPrefVal = Long.valueOf(shrdPrefStr);
					returnLong = shrdPrefVal;
					mPrefValues.put(key, returnLong);
				} catch (NumberFormatException ignore2){
					//do nothing
				}
				
				
			}
		}
		
		return returnLong;
	}

	/**
	 * Puts the value into the private Map object for the key and, if save is
	 * true, also stores it in the shared preferences according to its type.
	 * 
	 * @param key	<Object> The key to associate this stored object with.
	 * @param obj	<Object> The object that we will be storing.
	 * @param save	Whether to also write the value to the shared preferences.
	 */
	public static void setPref(Object key, Object obj, boolean save){		
		setPref(key.toString(), obj, save);
	}
	
	/**
	 * Puts the value into the private Map object for the key and, if save is
	 * true, also stores it in the shared preferences according to its type.
	 * A Double is saved as a Long.
	 * 
	 * @param key	<String> The key to associate this stored object with.
	 * @param obj	<Object> The object that we will be storing.
	 * @param save	Whether to also write the value to the shared preferences.
	 */
	public static void setPref(String key, Object obj, boolean save){
		synchronized(synchObj){
			//The preference will be typecast based on the class of this object
			
			L.p("Saving pref " + key + " with value " + obj);

			if(obj instanceof String){
				if(save) 
					mSharedPreferencesEditor.putString(key, (String)obj);
			} else if (obj instanceof Boolean) {
				if(save) 
					mSharedPreferencesEditor.putBoolean(key, (Boolean)obj);
			} else if (obj instanceof Integer){
				if(save) 
					mSharedPreferencesEditor.putInt(key, (Integer)obj);
			} else if (obj instanceof Float){
				if(save) 
					mSharedPreferencesEditor.putFloat(key, (Float)obj);
			} else if (obj instanceof Long){
				if(save) 				
					mSharedPreferencesEditor.putLong(key, (Long)obj);
			} else if (obj instanceof Double){				
				if(save) {				
					// The double is truncated toward zero, so 3.9 is stored as 3; the cache keeps
					// the Long too, so reads match what is on disk.
					Long asLongObj = ((Double)obj).longValue();		
					obj = asLongObj;
					mSharedPreferencesEditor.putLong(key, asLongObj);
				}
			} else {
				L.p("Could not save pref " + key + " with value "+ obj);
			}
	
			// Every object is cached, even unsupported types that were not written; later typed
			// getters may then throw on the cast.
			mPrefValues.put(key, obj);
			// apply writes asynchronously; it commits edits queued by earlier setPref calls made
			// with save true.
			mSharedPreferencesEditor.apply();
		}
	}
	
	/**
	 * Puts the value into the private Map object for the key and stores it
	 * in the shared preferences.
	 * 
	 * @param key	<String> The key to associate this stored object with.
	 * @param obj	<Object> The object that we will be storing.
	 */
	public static void setPref(String key, Object obj){
		setPref(key, obj, true);		
	}
	
	/**
	 * Puts the value into the private Map object for the key and stores it
	 * in the shared preferences.
	 * 
	 * @param key	<Object> The key to associate this stored object with.
	 * @param obj	<Object> The object that we will be storing.
	 */
	public static void setPref(Object key, Object obj){	
		setPref(key.toString(), obj, true);
	}

	/**
	 * Removes the preference with the key
	 * 
	 * @param key	<Object> The key of the preference to remove.
	 *  
	 */
	public static void removePref(Object key){
		removePref(key.toString());
	}
	
	/**
	 * Removes the preference with the key
	 * 
	 * @param key	<String> The key of the preference to remove.
	 *  
	 */
	public static void removePref(String key){
		mPrefValues.remove(key);
		mSharedPreferencesEditor.remove(key);
		// commit writes synchronously, on the same editor that setPref shares, but outside the
		// synchObj lock.
		mSharedPreferencesEditor.commit();		
	}
}
