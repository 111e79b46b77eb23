// JavaScript events for the try with stubs/raldabex.ini (events.javascript = events.js)
function StartupEvent() { raldabex.messageLog("events.js: started"); }
function IOEvent(name, value) { if (name == "sias.event") raldabex.varSet("lastsia!", value); }
function TimeEvent(time) { raldabex.ioSet("siac.message", "Nri1/RP00"); }
function SunPositionEvent(azimuth, elevation) { raldabex.messageLog("events.js: sun " + azimuth + "/" + elevation); }
function SchedulerEvent(group, name) { raldabex.messageLog("events.js: scheduler " + group + "." + name); }
