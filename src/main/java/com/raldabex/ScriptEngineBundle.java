/*
 * Builds two separate JavaScript engines, engine and engineTest, with the same options, trying
 * three ways in turn until one does not throw: the Nashorn factory with --no-deprecation-warning,
 * the factory without it, and a ScriptEngineManager lookup by the "js" extension. When
 * Configuration.eventsJavaScriptGlobalScope is set, every way requests --global-per-engine, the
 * last through the nashorn.args system property. The manager fields are set only by the last way,
 * and if it also throws, only an error is logged.
 */
package com.raldabex;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

class ScriptEngineBundle {
	ScriptEngineManager engineManager;
	ScriptEngine engine;
	ScriptEngineManager engineManagerTest;
	ScriptEngine engineTest;
	
	ScriptEngineBundle() {
		try {
			NashornScriptEngineFactory factory = new NashornScriptEngineFactory();
			if (Configuration.eventsJavaScriptGlobalScope) {
				String args[] = { "--global-per-engine", "--no-deprecation-warning" };
				engine = factory.getScriptEngine(args);
				engineTest = factory.getScriptEngine(args);
			} else {
				String args[] = { "--no-deprecation-warning" };
				engine = factory.getScriptEngine(args);
				engineTest = factory.getScriptEngine(args);
			}
		} catch (Exception e) {
			try {
				NashornScriptEngineFactory factory = new NashornScriptEngineFactory();
				if (Configuration.eventsJavaScriptGlobalScope) {
					String args[] = { "--global-per-engine" };
					engine = factory.getScriptEngine(args);
					engineTest = factory.getScriptEngine(args);
				} else {
					engine = factory.getScriptEngine();
					engineTest = factory.getScriptEngine();
				}
			} catch (Exception e2) {
				try {
					if (Configuration.eventsJavaScriptGlobalScope) {
						System.setProperty("nashorn.args", "--global-per-engine");
					}
					engineManager = new ScriptEngineManager();
					engine = engineManager.getEngineByExtension("js");
					engineManagerTest = new ScriptEngineManager();
					engineTest = engineManagerTest.getEngineByExtension("js");
				} catch (Exception e3) {
					raldabex.errorLog("Failed to load JavaScript engine");
				}
			}
		}
	}
}
