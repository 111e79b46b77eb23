/*
 * Holds one user-script function: its filename, line, parameter names and body, plus a numeric id
 * chosen from its name. The constructor stores the fields first and then validates them. An
 * unknown name or a wrong parameter count throws an Exception carrying FUN_NAME_ERROR, so callers
 * get the same message for both cases.
 */
package com.raldabex;

class ScriptFunction {
	/**
	 * Each number from 1 to 37 belongs to exactly one name, but not in branch order: loginEvent is
	 * 34 and httpCallEvent is 31. A new name needs an unused number to keep ids distinct.
	 */
	int id;
	/**
	 * Filename and line are kept as given, unchecked.
	 */
	String filename;
	int line;
	/**
	 * Only the array's length is checked; the names themselves are stored as given.
	 */
	String params[];
	String body;
	
	static final String FUN_NAME_ERROR = "unknown script function name";
	
	/**
	 * For example, "timeevent" with params {"t"} gives id 5, while the same name with two params
	 * throws.
	 */
	ScriptFunction(String function, String filename, int line, String params[], String body) throws Exception {
		this.filename = filename;
		this.line = line;
		this.params = params;
		this.body = body;
		
		/* Script function names are matched case-insensitively,
		 * and each one requires its exact number of parameters.
		 */
		if (function.equalsIgnoreCase("StartupEvent")) {
			// StartupEvent is the only name taking no parameters.
			if (params.length != 0) throw new Exception(FUN_NAME_ERROR); 
			id = 1;

		} else if (function.equalsIgnoreCase("haActiveEvent")) {
			// The one-parameter names are haActiveEvent, DmxStartupEvent, IOStartupEvent,
			// TimeEvent, PowerEvent, DaylightEvent, programTimerEvent and uiClearEvent.
			if (params.length != 1) throw new Exception(FUN_NAME_ERROR);
			id = 2;

		} else if (function.equalsIgnoreCase("DmxStartupEvent")) {
			if (params.length != 1) throw new Exception(FUN_NAME_ERROR);
			id = 3;

		} else if (function.equalsIgnoreCase("IOStartupEvent")) {
			if (params.length != 1) throw new Exception(FUN_NAME_ERROR);
			id = 4;

		} else if (function.equalsIgnoreCase("TimeEvent")) {
			if (params.length != 1) throw new Exception(FUN_NAME_ERROR);
			id = 5;

		} else if (function.equalsIgnoreCase("SunPositionEvent")) {
			if (params.length != 2) throw new Exception(FUN_NAME_ERROR);
			id = 6;

		} else if (function.equalsIgnoreCase("PowerEvent")) {
			if (params.length != 1) throw new Exception(FUN_NAME_ERROR);
			id = 7;

		} else if (function.equalsIgnoreCase("DmxEvent")) {
			if (params.length != 2) throw new Exception(FUN_NAME_ERROR);
			id = 8;

		} else if (function.equalsIgnoreCase("IOEvent")) {
			if (params.length != 2) throw new Exception(FUN_NAME_ERROR);
			id = 9;

		} else if (function.equalsIgnoreCase("varEvent")) {
			if (params.length != 2) throw new Exception(FUN_NAME_ERROR);
			id = 10;

		} else if (function.equalsIgnoreCase("SlimPowerEvent")) {
			if (params.length != 2) throw new Exception(FUN_NAME_ERROR);
			id = 11;

		} else if (function.equalsIgnoreCase("CameraMotionEvent")) {
			if (params.length != 2) throw new Exception(FUN_NAME_ERROR);
			id = 12;

		} else if (function.equalsIgnoreCase("CameraViewEvent")) {
			if (params.length != 2) throw new Exception(FUN_NAME_ERROR);
			id = 13;

		} else if (function.equalsIgnoreCase("CameraCommandEvent")) {
			if (params.length != 3) throw new Exception(FUN_NAME_ERROR);
			id = 14;

		} else if (function.equalsIgnoreCase("LocationEvent")) {
			if (params.length != 3) throw new Exception(FUN_NAME_ERROR);
			id = 15;

		} else if (function.equalsIgnoreCase("SlimStatusEvent")) {
			if (params.length != 2) throw new Exception(FUN_NAME_ERROR);
			id = 16;

		} else if (function.equalsIgnoreCase("SlimVolumeEvent")) {
			if (params.length != 2) throw new Exception(FUN_NAME_ERROR);
			id = 17;

		} else if (function.equalsIgnoreCase("IREvent")) {
			if (params.length != 3) throw new Exception(FUN_NAME_ERROR);
			id = 18;

		} else if (function.equalsIgnoreCase("UserTimerEvent")) {
			if (params.length != 2) throw new Exception(FUN_NAME_ERROR);
			id = 19;

		} else if (function.equalsIgnoreCase("PBXCallEvent")) {
			if (params.length != 3) throw new Exception(FUN_NAME_ERROR);
			id = 20;

		} else if (function.equalsIgnoreCase("WebRootRequestEvent")) {
			if (params.length != 3) throw new Exception(FUN_NAME_ERROR);
			id = 21;

		} else if (function.equalsIgnoreCase("DaylightEvent")) {
			if (params.length != 1) throw new Exception(FUN_NAME_ERROR);
			id = 22;

		} else if (function.equalsIgnoreCase("programTimerEvent")) {
			if (params.length != 1) throw new Exception(FUN_NAME_ERROR);
			id = 23;

		} else if (function.equalsIgnoreCase("SchedulerEvent")) {
			// Two parameters, matching the two arguments, group and schedule name, that the
			// scheduler thread passes to userCode.SchedulerEvent.
			if (params.length != 2) throw new Exception(FUN_NAME_ERROR);
			id = 24;

		} else if (function.equalsIgnoreCase("DmxFilter")) {
			if (params.length != 3) throw new Exception(FUN_NAME_ERROR);
			id = 25;

		} else if (function.equalsIgnoreCase("userCommand")) {
			// userCommand, ModbusEvent, userSubmit and logoutEvent each need four parameters.
			if (params.length != 4) throw new Exception(FUN_NAME_ERROR);
			id = 26;

		} else if (function.equalsIgnoreCase("ModbusEvent")) {
			if (params.length != 4) throw new Exception(FUN_NAME_ERROR);
			id = 27;

		} else if (function.equalsIgnoreCase("uiClearEvent")) {
			if (params.length != 1) throw new Exception(FUN_NAME_ERROR);
			id = 28;

		} else if (function.equalsIgnoreCase("userSubmit")) {
			if (params.length != 4) throw new Exception(FUN_NAME_ERROR);
			id = 29;

		} else if (function.equalsIgnoreCase("pageEvent")) {
			// pageEvent is the only five-parameter name.
			if (params.length != 5) throw new Exception(FUN_NAME_ERROR);
			id = 30;

		} else if (function.equalsIgnoreCase("loginEvent")) {
			if (params.length != 3) throw new Exception(FUN_NAME_ERROR);
			id = 34;

		} else if (function.equalsIgnoreCase("logoutEvent")) {
			if (params.length != 4) throw new Exception(FUN_NAME_ERROR);
			id = 35;

		} else if (function.equalsIgnoreCase("httpCallEvent")) {
			if (params.length != 3) throw new Exception(FUN_NAME_ERROR);
			id = 31;

		} else if (function.equalsIgnoreCase("SysLogEvent")) {
			if (params.length != 2) throw new Exception(FUN_NAME_ERROR);
			id = 32;

		} else if (function.equalsIgnoreCase("httpRawEvent")) {
			// httpRawEvent needs ten parameters, the second largest count after LocationGeoEvent's
			// thirteen.
			if (params.length != 10) throw new Exception(FUN_NAME_ERROR);
			id = 37;

		} else if (function.equalsIgnoreCase("LocationBeaconEvent")) {
			if (params.length != 6) throw new Exception(FUN_NAME_ERROR);
			id = 33;

		} else if (function.equalsIgnoreCase("LocationGeoEvent")) {
			if (params.length != 13) throw new Exception(FUN_NAME_ERROR);
			id = 36;

		} else {
			// Matching ignores case only, so a name with extra spaces or characters lands here.
			throw new Exception(FUN_NAME_ERROR);
		}
	}
}
