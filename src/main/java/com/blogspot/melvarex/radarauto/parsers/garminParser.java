package com.blogspot.melvarex.radarauto.parsers;

import android.content.Context;
import android.util.Log;

import com.blogspot.melvarex.radarauto.databases.RadarDatabase;
import com.blogspot.melvarex.radarauto.fragments.SettingsFragment;
import com.blogspot.melvarex.radarauto.utils.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state is static. initEnvironment must run before parseFile, parseMobileRadars or
 * parseLightRadars, because they use mContext and mDbHelper.
 */
public class garminParser {
	
	// LOG
	private static String TAG = "garminParser";

	private static RadarDatabase mDbHelper;
	private static Context mContext;
	
	/**
	 * Parse all type of files and initialises the db for future use
	 */
	public static void parseAll(Context ctx) {
		/* First, we initialize the class's characteristics */
		initEnvironment(ctx);

		// Each suffix names both a fixed and a mobile file, and it is also stored as the speed
		// limit text.
		for (String limit : ParserConstants.FIXED_SUFFIX) {
			// Fixed radars
			parseFile(ParserConstants.FIXED_PREFIX + limit + ParserConstants.EXTENSION, limit, "fixed");
			// Mobile radars
			parseFile(ParserConstants.MOBILE_PREFIX + limit + ParserConstants.EXTENSION, limit, "mobile");
	
		}

		// Light traffic radars
		parseFile(ParserConstants.LIGHT_TRAFFIC_PREFIX + ParserConstants.EXTENSION, "", "light");
	}
	
	/**
	 * This clears the table. parseMobileRadars and parseLightRadars do not call it, so they add to
	 * the existing rows.
	 */
	public static void initEnvironment(Context ctx) {
		mContext = ctx;
		mDbHelper = new RadarDatabase(mContext);

		/* We clean the table before parsing */
		mDbHelper.cleanTable();
	}

	/**
	 * Makes the parsing of the fixed radars
	 */
	public static void parseFixedRadars(Context ctx) {
		/* First, we initialize the class's characteristics */
		initEnvironment(ctx);

		for (String limit : ParserConstants.FIXED_SUFFIX) {
			parseFile(ParserConstants.FIXED_PREFIX + limit + ParserConstants.EXTENSION, limit, "fixed");
		}
	}

	/**
	 * Makes the parsing of the mobile radars
	 */
	public static void parseMobileRadars() {
		for (String limit : ParserConstants.MOBILE_SUFFIX) {
			parseFile(ParserConstants.MOBILE_PREFIX + limit + ParserConstants.EXTENSION, limit, "mobile");
		}
	}

	/**
	 * Makes the parsing of the light traffic radars
	 */
	public static void parseLightRadars() {
		parseFile(ParserConstants.LIGHT_TRAFFIC_PREFIX + ParserConstants.EXTENSION, "", "light");
	}

	/**
	 * Reads a file given by argument and call the proper function which parses
	 * it
	 * 
	 * @param filename
	 * @param limit
	 * @param type
	 */
	public static void parseFile(String filename, String limit, String type) {
		boolean DEBUG = SettingsFragment.isDebugDBEnabled(mContext);
		
		// With debug DB enabled, the file is read from assets by its bare name. Otherwise it is
		// read from filesDir + "/garminvelocidad/" + filename.
		String filepath = DEBUG ? filename : mContext.getFilesDir() + "/garminvelocidad/" + filename;
		Log.d(TAG, "parseFile " + filepath + ", with limit: " + limit + ", type: " + type);
		// Any error is printed and only that file is skipped. The reader is closed only when
		// reading succeeds.
		try {
			if (DEBUG) {
				InputStreamReader in = new InputStreamReader(mContext.getAssets().open(filepath));
				BufferedReader reader = new BufferedReader(in);
				readLines(reader, limit, type);
				in.close();
			} else {
				FileReader in = new FileReader(filepath);
				BufferedReader reader = new BufferedReader(in);
				readLines(reader, limit, type);
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void readLines(BufferedReader reader, String limit, String type) {
		String result;
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				result = line + "\n";
				// The rows are comma separated, and the third field is the description. A line
				// with other than three fields is skipped by addRadarToDatabase.
				// The added "\n" stays at the end of the last field.
				String[] rowData = result.split(",");
				
				// The TTS text is built only for this log line.
				Log.d(TAG, "Line: " + result + ". getTTS: " + (rowData.length > 2 ? getTTS(type, limit, rowData[2]) : null));
				mDbHelper.addRadarToDatabase(rowData, limit, type);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the TTS given the file's parameters
	 * 
	 * @param limit
	 * @param type
	 */
	private static String getTTS(String type, String limit, String description) {
		// For example, limit "50" gives "Radar <type>. Límite 50. " followed by the parsed
		// description. An empty limit leaves out the limit part.
		String finalText = "Radar " +  Utils.getHumanTypeFromType(type) + ". ";

		if (!limit.equals("")) {
			finalText += "Límite " + limit + ". ";
		}	
		
		String parsedRadarDescription = parseDescriptionForTTS(description);
		Log.d(TAG, "parsedRadarDescription " + parsedRadarDescription);
		
		if (parsedRadarDescription != null) {
			finalText += parsedRadarDescription;
		}
		
		Log.d(TAG, "finalText: " + finalText);
		
		return finalText;
	}

	/**
	 * Parses the tag's description to obtain a valid form for TTS engine
	 * 
	 * @return
	 */
	public static String parseDescriptionForTTS(String desc) {
		// Tokens from index 4 up to length-3 are kept. Seven tokens keep only index 4, and exactly
		// six tokens give an empty string.
		String[] splits = desc.split("\\s+");

		Log.d(TAG, "parsedDescription length: " + splits.length);
		/* With fewer than 6 elements, there is no description */
		if (splits.length < 6) {
			return null;
		}
		StringBuilder finalText = new StringBuilder();
		/* We want to discard the first 4 elements and the last 2 */
		for (int i = 4; i < splits.length - 2; i++) {
			boolean append = true;

			// The separator is added before the token is checked, so a dropped token still leaves
			// a space behind.
			if (finalText.length() > 0) {
				finalText.append(" ");
			}

			String element = splits[i];
			Log.d(TAG, "element:" + element);
			/* We check whether it contains any "-" symbol */
			if (element.contains("-")) {
				Log.d(TAG, "Contains -");
				element = element.replace("-", "");
			}
			/* We check whether it contains any "PK" symbol */
			if (element.contains("PK")) {
				Log.d(TAG, "Contains PK");
				// For example, "PK12" becomes "Kilómetro 12".
				element = element.replace("PK", "Kilómetro ");
			}
			if (element.contains("@")) {
				Log.d(TAG, "Contains @");
				element = element.replace("@", "");
			}

			// This runs after "-" and "@" are removed, so "A-" also counts, and so does "a".
			if (element.equalsIgnoreCase("A")) {
				Log.d(TAG, "Equals A");
				element = element.toUpperCase().replace("A", "Sentido Ascendente");
			}

			if (element.equalsIgnoreCase("D")) {
				Log.d(TAG, "Equals D");
				element = element.toUpperCase().replace("D", "Sentido Descendente");
			}

			/* This is to check whether we have "()" in an element */
			Pattern p = Pattern.compile("\\([^)]*\\)");

			Matcher m = p.matcher(element);
			if (m.find()) {
				Log.d(TAG, "Paréntesis");
				/*
				 * We do not append this element because it contains (), and we
				 * don't want it
				 */
				append = false;
			}

			if (append) {
				finalText.append(element);
			}
		}

		return finalText.toString();
	}
}
