/*
 * Connects to a REST web service over HTTP or HTTPS and mirrors its alarms and cameras as named
 * values through ioWrite. init reads the options and logs in with a token built from the nonce and
 * key. It then fetches the alarm and camera lists once, filling the name-to-id maps and publishing
 * each item's values. loop re-reads the alarms every pollingTime milliseconds, command
 * acknowledges or triggers alarms by id, and end logs out. The session string, both maps and
 * genEvents are shared by all these paths, so init must succeed before loop or command can work.
 */
package drivers.avigilonweb;

import com.raldabex.driverBase;
import com.raldabex.raldabex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Driver extends driverBase
{     		
	public static final int  DEFAULTSOCKETPORT   = 8443; // default when the port option is missing
	public static final int  COMMANDSQUEUESIZE   = 256;
	public static final boolean  SHUTDOWNWHENSLAVE   = true ;
	public String name = null;
	
	/**
	 * The four credential fields are mandatory options; init throws if any is absent, so they are
	 * never null after a successful init.
	 */
	private String userNonce = null;
	private String userKey = null;
	private String username = null;
	private String password = null;
	private boolean useSSL = true;
	/**
	 * Selects between event-raising writes and ioWriteNoEvents in the ioWrite override; the
	 * startupevents option only affects the initial dump in init, because init sets this back to
	 * true afterwards.
	 */
	private boolean genEvents = true;
	private int port = DEFAULTSOCKETPORT; //default 8443
	
	private static final int DEFAULT_POLLING_TIME = 300;
	/**
	 * Milliseconds, since loop adds it to System.currentTimeMillis(); a configured zero becomes
	 * 300, while negative values are kept as given.
	 */
	private int pollingTime = DEFAULT_POLLING_TIME;
	/**
	 * Scheduled start time of the previous poll; starting at 0 makes the first loop call run
	 * without sleeping.
	 */
	private long loopTimeMillis = 0;
	public InetAddress host = null;
	/**
	 * Base of every endpoint URL, built once in init from the scheme, resolved IP address and
	 * port.
	 */
	public String address = null;
	
	/**
	 * Set by login in init and replaced when testSession obtains a different one after a failed
	 * GET or PUT.
	 */
	private String session = null;
	/**
	 * Set only while buildAPICallPUT retries, so a failing retry does not renew the session and
	 * retry again.
	 */
	private boolean retryingPut = false;
	/**
	 * Normalized alarm name to service id; command looks up ids here, and end clears it, so
	 * commands after end are rejected as unknown alarms.
	 */
	private HashMap<String,String> alarmsNameIdMap = new HashMap<String,String>();
	private HashMap<String,String> camerasNameIdMap = new HashMap<String,String>();
	
	/**
	 * Built by trustEveryone and shared by all instances; if building fails it stays null and
	 * prepareConnection leaves the connection's default factory.
	 */
	private static SSLSocketFactory deviceSocketFactory = null;
	private static final HostnameVerifier deviceHostnameVerifier = new HostnameVerifier(){ 
		public boolean verify(String hostname, SSLSession session) { 
			return true; 
		} 
	};
	
	/**
	 * Parses the option map, builds the address, sets up TLS, logs in, then publishes the first
	 * alarm and camera snapshot before reporting the connection online. Any exception is logged,
	 * end is called to write offline and attempt logout, and false is returned.
	 */
	public boolean init( String name, HashMap<String,String> config )
	{
		try{
			super.init( name ); //this must be the first instruction
			this.name = name;
			 
			//retrieve ioServerConfig parameters
			String value = null;
			
			//parsing configuration
			//usernonce
			value = config.get("usernonce");
			// A missing mandatory option throws here and jumps straight to the outer catch,
			// skipping the rest of the setup.
			if ((value == null)){
				throw new Exception(name + ": ioServersOption format error [" + name + "] - usernonce ignored");
			}
			this.userNonce = value;
			//userkey
			value = config.get("userkey");
			if ((value == null)){
				throw new Exception(name + ": ioServersOption format error [" + name + "] - userkey ignored");
			}
			this.userKey = value;
			//username
			value = config.get("username");
			if ((value == null)){
				throw new Exception(name + ": ioServersOption format error [" + name + "] - username ignored");
			}
			this.username = value;
			//password
			value = config.get("password");
			if ((value == null)){
				throw new Exception(name + ": ioServersOption format error [" + name + "] - password ignored");
			}
			this.password = value;
			//port		
			value = config.get("port");
			if ((value != null)){
					try{
						// A bad port is only logged, not fatal: "abc" fails parsing and "70000" is
						// out of range, and both leave 8443.
						this.port = Integer.parseInt(value);
						if (this.port<=0 || this.port>65535) {
							this.port = DEFAULTSOCKETPORT;
							throw new Exception();
						}
					}
					catch (Exception e){
						// error
						errorLog(name + ": ioServersOption format error [" + name + "] - port ignored");
					}
			}
			//host		
			value = config.get("host");
			// An unresolvable host aborts init. Without a host option, host stays null and the
			// address line below throws, so init also fails.
			if ((value != null)){
					try{
						this.host = InetAddress.getByName(value);
					}
					catch (Exception e){
						// error
						throw new Exception(name + ": ioServersOption format error [" + name + "] - address ignored");
					}
			}
			//startupevents
			value = config.get("startupevents");
			if ((value != null)) {
				try {
					// Accepts true or false in any letter case; any other text is logged and the
					// current value is kept.
					if (value.equalsIgnoreCase("true")){
						this.genEvents=true;
					}
					else if (value.equalsIgnoreCase("false")) {
						this.genEvents=false;
					}
					else {
						errorLog(name + ": ioServersOption format error [" + name + "] - startupevents ignored");
					}
				}
				catch (Exception e) {
					// error
					throw new Exception(name + ": ioServersOption format error [" + name + "] - startupevents ignored");
				}
			}
			//usessl
			value = config.get("usessl");
			if ((value != null)) {
				try {
					// Only the exact lowercase text "true" selects HTTPS; any other value, "TRUE"
					// included, selects plain HTTP.
					this.useSSL = value.equals("true");
				}
				catch (Exception e) {
					//error
					errorLog( name + ": ioServersOption format error [" + name + "] - usessl ignored" );
				}
			}
			if(useSSL) {
				address = "https://"+this.host.getHostAddress()+":"+this.port;
			} else {
				address = "http://"+this.host.getHostAddress()+":"+this.port;
			}
			//pollingtime		
			value = config.get("pollingtime");
			if ((value != null)){
				try{
					this.pollingTime = Integer.parseInt(value);
					// Zero falls back to 300 ms; text that does not parse is logged and leaves the
					// previous value.
					if(this.pollingTime==0) {
						this.pollingTime = DEFAULT_POLLING_TIME;
					}
				}
				catch (Exception e){
					// error
					errorLog(name + ": ioServersOption format error [" + name + "] - pollingtime ignored");
				}	
			}
			
			if ( isVerboseLog() ) messageLog(name + ": AVIGLION-WEB DRIVER LOGS - Trusting certificate"); 
			// Must run before login so the first HTTPS request already gets the shared socket
			// factory from prepareConnection.
			trustEveryone();
			
			if ( isVerboseLog() ) messageLog(name + ": AVIGLION-WEB DRIVER LOGS - Executing login function"); 
			// The session has to exist before the fetches below, because they send it as a header.
			session = AvigilonLogin();
			if (session == null) throw new Exception("login failed");
			
			// This first pass fills both maps and writes the values with events on or off as
			// startupevents chose.
			JSONArray allAlarms = getAlarms();
			decodeAlarmsResponse(allAlarms);
			JSONArray allCameras = getCameras();
			decodeCamerasResponse(allCameras);
			 
			// From here on, every write raises events, including the online status just below.
			this.genEvents=true;
			ioWrite("connection","online");
		}		 		
		catch (Exception e)
		{
	        errorLog("Initialization failed - " + e.getLocalizedMessage() + " - " + name);
	        end();
	        return(false);
		}
		return(true);
	}	
	
	/**
	 * Paces polls at a fixed rate rather than a fixed pause. With pollingTime 300, loopTimeMillis
	 * 1000 and now 1100, it sleeps 200 ms and moves loopTimeMillis to 1300. If now were 1400,
	 * sleepTime is -100, so it does not sleep and resets loopTimeMillis to now, dropping missed
	 * periods instead of catching up.
	 */
	public boolean loop()
	{
    	try
		{
			final long now = System.currentTimeMillis();
			final long sleepTime = (loopTimeMillis + this.pollingTime) - now;
			
			if (sleepTime > 0)
			{
				sleep(sleepTime);
				// Advancing by the period instead of setting it to now keeps the cadence
				// independent of how long the previous fetch took.
				loopTimeMillis += this.pollingTime;
			}
			else
			{
				loopTimeMillis = now;
			}
			
			if ( isVerboseLog() ) messageLog(this.name + " - AVIGLION-WEB DRIVER LOGS - Getting alarms status"); 
			JSONArray allAlarms = getAlarms();
			decodeAlarmsResponse(allAlarms);
			
			return true;
		}
		catch (Exception e)
		{
			// Any exception, including a failed alarm fetch, is reported here and turns into a
			// false return.
			errorLog(this.name + ": Fatal Error in loop: " + e.getLocalizedMessage());
			return false;
		}

	}
	/**
	 * Writes offline and clears both maps before logout, so the status change is published even if
	 * logout throws; errors are only logged and the result is always true.
	 */
	public boolean end()
	{
		ioWrite("connection","offline");
        
        alarmsNameIdMap.clear();
        camerasNameIdMap.clear();
        
		try {
			messageLog(this.name + ": AVIGLION-WEB DRIVER LOGS - Executing logout function");
			AvigilonLogout();
		}
		catch (Exception e)
		{
			errorLog(this.name + ": Error executing logout function - " + e.getMessage());
		}
		
        return(true);
	}	
	//------------------------------------------------------------------------------------------------
	//command()
	//commands from raldabex to devices
	//<alarm>.command = ack:     acknowledges the alarm
	//<alarm>.command = trigger: triggers the alarm
	//------------------------------------------------------------------------------------------------
	public void command(String name, String value) 
	{
		try {
			if(name.endsWith(".command")){
				// Alarm names have their dots turned into underscores when decoded, so the first
				// segment holds the whole alarm name.
				String fields[] = name.split("\\.");
				String deviceName = fields[0];
				String id = this.alarmsNameIdMap.get(deviceName);
				// The unknown-alarm check runs before the field-count check, so any unmapped first
				// segment is logged.
				if (id == null) {
					errorLog(name + ": Unknown alarm in command [" + name + "=" + value + "]");
					return;
				}
				if (fields.length==2) {
					if(value.equalsIgnoreCase("ack")) {
						try {
							boolean success = ackAlarm(id);
							if(!success) errorLog(name + ": Error in ack command [" + name + "=" + value + "]: failed");
						}
						catch (Exception e) {errorLog(name + ": Exception in ack command [" + name + "=" + value + "]: " + e.getMessage());}
					}
					else if(value.equalsIgnoreCase("trigger")) {
						try {
							boolean success = triggerAlarm(id);
							if(!success) errorLog(name + ": Error in trigger command [" + name + "=" + value + "]: failed");
						}
						catch (Exception e) {errorLog(name + ": Exception in trigger command [" + name + "=" + value + "]: " + e.getMessage());}
					}
				}
			}
			
			
		} catch (Exception e) {
			errorLog(name + ": Command error [" + name + "=" + value + "]: " + e.getMessage());
		}
    }
	
	//--------------------
	//    Requests
	//--------------------
	
	//Alarms
	
	private void decodeAlarmsResponse(JSONArray alarms) {
		for(int i = 0; i < alarms.length(); i++) {
			JSONObject alarmObj = alarms.getJSONObject(i);
			// For example, "Door 1.Front" becomes "door_1_front" here, and removeStrangeChars then
			// drops any character outside letters, digits, underscore and hyphen.
			String alarmName = alarmObj.getString("name").replace(".","_").replaceAll("\\s+", "_").toLowerCase();
			String state = alarmObj.getString("state");
			String alarmId = alarmObj.getString("id");
			String nameFixed = removeStrangeChars(alarmName);
			if(nameFixed!=null) {
				// When two alarms normalize to the same key, the first id is kept for commands,
				// but the later one's values overwrite the written state.
				if(!this.alarmsNameIdMap.containsKey(nameFixed)) {
					this.alarmsNameIdMap.put(nameFixed,alarmId);
				}
				if ( isVerboseLog() ) messageLog(this.name + ": AVIGLION-WEB DRIVER LOGS - The alarm " + nameFixed + " is " + state); 
				ioWrite(nameFixed + ".state", state.toLowerCase());
				// The alarm flag is 1 only for the exact upper-case text ACTIVE, while the ack
				// flag is 1 for any state containing "ack" in any letter case.
				if(state.equals("ACTIVE")) {
					ioWrite(nameFixed + ".alarm", "1");
				}
				else {
					ioWrite(nameFixed + ".alarm", "0");
				}
				if(state.toLowerCase().contains("ack")) {
					ioWrite(nameFixed + ".ack", "1");
				}
				else {
					ioWrite(nameFixed + ".ack", "0");
				}
			}
		}
	}
	
	//Cameras
	
	private void decodeCamerasResponse(JSONArray cameras) {
		for(int i = 0; i < cameras.length(); i++) {
			JSONObject cameraObj = cameras.getJSONObject(i);
			String physicalAddress = cameraObj.getString("physicalAddress").replace(":","");
			String serial = cameraObj.getString("serial").toLowerCase();
			String ip = cameraObj.getString("ipAddress");
			String cameraId = cameraObj.getString("id");
			String nameFixed = removeStrangeChars(serial);
			if(nameFixed!=null) {
				if(!this.camerasNameIdMap.containsKey(nameFixed)) {
					this.camerasNameIdMap.put(nameFixed, cameraId);
				}
				ioWrite("camera." + nameFixed + ".macaddress", physicalAddress);
				ioWrite("camera." + nameFixed + ".id", cameraId);
				ioWrite("camera." + nameFixed + ".ip", ip);
			}
		}
	}
	
	
	//-----------------------------------------------------------------------------------------------
    // HTTP requests with JSON payload
	//-----------------------------------------------------------------------------------------------
    private JSONObject buildAPICallPOST(JSONObject params, String url) throws Exception{
		
		JSONObject obj = null;
		HttpURLConnection conn = null;
		InputStream response = null;
		try {
				URL server_url = new URL(url);
				conn = (HttpURLConnection) server_url.openConnection();
				prepareConnection(conn);
				conn.setRequestMethod("POST");
		        conn.setRequestProperty("Accept", "application/json");
		        conn.setRequestProperty("Content-Type", "application/json");  
		        conn.setConnectTimeout(10000);
		        conn.setReadTimeout(10000);
		        conn.setDoOutput(true);
		        // try-with-resources closes the body stream before the response code is read,
		        // which completes the request.
		        try (OutputStream os = conn.getOutputStream()) {
		            byte[] input = params.toString().getBytes("UTF-8");
		            os.write(input, 0, input.length);
		            os.flush();
		        }
		        
		        int responseCode = conn.getResponseCode();
		        if (responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_OK) {
		        	response = conn.getInputStream();		    
		        	
		        	String jsonReply = convertStreamToString(response);
		        	obj = new JSONObject(jsonReply);
		    		if ( isVerboseLog() ) raldabex.messageLog(this.name + ": AVIGLION-WEB VERBOSE LOGS - "+obj.toString());
		        }
		        else {
		        	errorLog(name + ": Error in " + url + " | Status code: " + responseCode);
		        	return null;
		        }

		} 
		finally {
			// On the non-success path response is still null; the empty catch absorbs that so
			// disconnect still runs.
			try {response.close();}
			catch (Exception e) {}
			try {conn.disconnect();}
	    	catch (Exception e) {}
		}
		return obj;
	}
	/**
	 * The pairs in params are sent as request headers, not as query parameters. The first pair
	 * must be the session header, because a retry replaces index 0.
	 */
	private JSONObject buildAPICallGET(List<NameValuePair> params, String url) throws Exception{

		JSONObject obj = null;
		HttpURLConnection conn = null;
		InputStream response = null;
		try {
			URL server_url = new URL(url);
			conn = (HttpURLConnection) server_url.openConnection();
			prepareConnection(conn);
	        conn.setRequestProperty("Content-Type", "application/json");  
	        conn.setConnectTimeout(10000);
	        conn.setReadTimeout(10000);
	        if (params != null) {
	        	for (NameValuePair pair : params) {
	        		conn.addRequestProperty(pair.getName(), pair.getValue());
	        	}
	        }
	        int responseCode = conn.getResponseCode();
	        if (responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_OK) {
	        	response = conn.getInputStream();		    
	        	
	        	String jsonReply = convertStreamToString(response);
	        	obj = new JSONObject(jsonReply);
	    		if ( isVerboseLog() ) messageLog(this.name + ": AVIGLION-WEB VERBOSE LOGS - "+obj.toString());
	        }
	        else {
	        	errorLog(name + ": Error in " + url + " | Status code: " + responseCode);
	        	if (params == null) return null; // the session check itself failed: no further check
	        	// Asks testSession whether the session still works; only if it returns a different
	        	// session is the header replaced and the call retried. A retry that fails again
	        	// repeats this check.
	        	String newSession = testSession(session);
	        	if(newSession != null && !newSession.equals(session)) {
	        		session=newSession;
	        		params.set(0, new BasicNameValuePair("x-avg-session", session));
	        		return buildAPICallGET(params, url);
	        	}
	        	return null;
	        }
		}
		finally {
			try {response.close();}
			catch (Exception e) {}
			try {conn.disconnect();}
	    	catch (Exception e) {}
		}
		return obj;
	}
	/**
	 * Only status 200 counts as success here, unlike 201 also being accepted by the POST and GET
	 * helpers. The session sits in both the header and the JSON body, so a renewal rewrites both
	 * before the single retry.
	 */
	private boolean buildAPICallPUT(String url, List<NameValuePair> params, String json) throws Exception{
		HttpURLConnection conn = null;
		InputStream response = null;
		try {
				URL server_url = new URL(url);
				conn = (HttpURLConnection) server_url.openConnection();
				prepareConnection(conn);
				conn.setRequestMethod("PUT");
		        conn.setRequestProperty("Accept", "application/json");
		        conn.setRequestProperty("Content-Type", "application/json");
		        conn.setConnectTimeout(10000);
		        conn.setReadTimeout(10000);
		        if (params != null) {
		        	for (NameValuePair pair : params) {
		        		conn.addRequestProperty(pair.getName(), pair.getValue());
		        	}
		        }
		        conn.setDoOutput(true);
		        try (OutputStream os = conn.getOutputStream()) {
		            byte[] input = json.getBytes("UTF-8");
		            os.write(input, 0, input.length);
		            os.flush();
		        }
		        
		        int responseCode = conn.getResponseCode();
		        if (responseCode == HttpURLConnection.HTTP_OK) {
		        	response = conn.getInputStream();		    
		        	
		        	String jsonReply = convertStreamToString(response);
		        	JSONObject obj = new JSONObject(jsonReply);
		    		if ( isVerboseLog() ) messageLog(this.name + ": AVIGLION-WEB VERBOSE LOGS - "+obj.toString());
		        	return true;
		        }
		        else {
		        	errorLog(name + ": Error in " + url + " | Status code: " + responseCode);
		        	// A failure inside the retry returns false at once; the finally below clears
		        	// the flag even if the retry throws.
		        	if (retryingPut) return false;
		        	String newSession = testSession(session);
		        	if(newSession != null && !newSession.equals(session)) {
		        		// Replaces the quoted old session in the body, for example "abc" with
		        		// quotes becoming "xyz" with quotes, so the retried body matches the new
		        		// header.
		        		json = json.replace("\"" + session + "\"", "\"" + newSession + "\"");
		        		params.set(0, new BasicNameValuePair("x-avg-session", newSession));
		        		session=newSession;
		        		retryingPut = true;
		        		try {
		        			return buildAPICallPUT(url, params, json);
		        		} finally {
		        			retryingPut = false;
		        		}
		        	}
		        	return false;
		        }
		        
		} 
		finally {
			try {response.close();}
			catch (Exception e) {}
			try {conn.disconnect();}
	    	catch (Exception e) {}
		}
	}
	//-----------------------------------------------------------------------------------------------
    // Core functions to interact with Avigilon webservice
	//-----------------------------------------------------------------------------------------------
	
	private String testSession(String session) throws Exception {
		JSONObject testSessionobj = buildAPICallGET(null,address+"/mt/api/rest/v1/sites?session="+session);
    	if(testSessionobj == null || !testSessionobj.getString("status").equals("success")) {
    		return AvigilonLogin();
    	}
    	return session;
	}
	/**
	 * Posts the credentials plus a fresh token and returns result.session when status is
	 * "success", otherwise null. It does not store the session; callers assign it.
	 */
	private String AvigilonLogin() throws Exception {
		String session = null;
		//---------- build AvigilonLogin request
		JSONObject params = new JSONObject();
		params.put("username",this.username);
		params.put("password",this.password);
		params.put("clientName","RaldabexClient");
		params.put("authorizationToken",genToken(userNonce,userKey));
		JSONObject obj = buildAPICallPOST(params,address+"/mt/api/rest/v1/login");
		if(obj != null && obj.getString("status").equals("success")) {
			session = obj.getJSONObject("result").getString("session");
			return session;
		}
		return null;
	}
	/**
	 * The logout reply is ignored; only a thrown exception reaches end's log.
	 */
	private void AvigilonLogout() throws Exception {
		JSONObject params = new JSONObject();
		params.put("session",session);
		buildAPICallPOST(params,address+"/mt/api/rest/v1/logout");
	}
	/**
	 * The session header goes first in the list, as buildAPICallGET's retry requires; the alarms
	 * array is read from the reply's result object.
	 */
	private JSONArray getAlarms() throws Exception{
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("x-avg-session", session));
		JSONObject obj = buildAPICallGET(params,address+"/mt/api/rest/v1/alarms");
		return obj.getJSONObject("result").getJSONArray("alarms");
	}
	/**
	 * Same request shape as getAlarms, reading the cameras array instead.
	 */
	private JSONArray getCameras() throws Exception{
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("x-avg-session", session));
		JSONObject obj = buildAPICallGET(params,address+"/mt/api/rest/v1/cameras");
		return obj.getJSONObject("result").getJSONArray("cameras");
	}
	private boolean ackAlarm(String alarmId) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("x-avg-session", session));
		// The body is built by string concatenation with the current session and alarm id;
		// buildAPICallPUT relies on the session appearing in quotes to swap it on renewal.
		String json =  "{\n" + 
				"  \"session\": \"" + session + "\",\n" + 
				"  \"id\": \"" + alarmId + "\",\n" + 
				"  \"action\": \"ACKNOWLEDGE\",\n" + 
				"  \"note\": \"Alarm acknowledged by Raldabex\",\n" + 
				"  \"permission\": \"NORMAL\"\n" + 
				"}";
		return buildAPICallPUT(address+"/mt/api/rest/v1/alarm", params, json);
	}
	private boolean triggerAlarm(String alarmId) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("x-avg-session", session));
		// Identical to ackAlarm except for the TRIGGER action and the note text.
		String json =  "{\n" + 
				"  \"session\": \"" + session + "\",\n" + 
				"  \"id\": \"" + alarmId + "\",\n" + 
				"  \"action\": \"TRIGGER\",\n" + 
				"  \"note\": \"Alarm triggered by Raldabex\",\n" + 
				"  \"permission\": \"NORMAL\"\n" + 
				"}";
		return buildAPICallPUT(address+"/mt/api/rest/v1/alarm", params, json);
	}
	
	//-----------------------------------------------------------------------------------------------
    // Auxiliary functions
	//-----------------------------------------------------------------------------------------------
	
	private static void trustEveryone() { 
        try { 
                // The resulting factory goes into a static field, so every Driver shares the one
                // built last; an exception leaves the field unchanged.
                SSLContext context = SSLContext.getInstance("TLS"); 
                context.init(null, new X509TrustManager[]{new X509TrustManager(){ 
	                    public void checkClientTrusted(X509Certificate[] chain, 
	                                    String authType) throws CertificateException {} 
	                    public void checkServerTrusted(X509Certificate[] chain, 
	                                    String authType) throws CertificateException {} 
	                    public X509Certificate[] getAcceptedIssuers() { 
	                            return new X509Certificate[0]; 
	                    }} 
                }, new SecureRandom()); 
                deviceSocketFactory = context.getSocketFactory(); 
        } catch (Exception e) {
        } 
	}
	
	/**
	 * Plain HTTP connections pass through unchanged; this must be called before the request is
	 * sent, since HTTPS settings apply only before connecting.
	 */
	private static void prepareConnection(HttpURLConnection conn) {
		if (conn instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
			httpsConn.setHostnameVerifier(deviceHostnameVerifier);
			if (deviceSocketFactory != null) {
				httpsConn.setSSLSocketFactory(deviceSocketFactory);
			}
		}
	}
	
	/**
	 * Builds "<nonce>:<seconds>:<sha256 hex of seconds followed by key>". With nonce "n", key "k"
	 * and a time of 1000 seconds, it hashes "1000k" and returns "n:1000:" followed by 64 hex
	 * digits. It is computed fresh on each login.
	 */
	private static String genToken(String userNonce, String userKey) {
		final long timestamp = System.currentTimeMillis() / 1000;
		final String sha256hex = DigestUtils.sha256Hex(timestamp + userKey);
		return userNonce + ":" + timestamp + ":" + sha256hex;
	}
	
	/**
	 * Joins the runs of allowed characters and drops everything else, so "door#1(a)" becomes
	 * "door1a"; it returns an empty string rather than null when nothing matches.
	 */
	private static String removeStrangeChars(String str) {
		Pattern p = Pattern.compile("[a-zA-Z0-9_-]+");
		Matcher m = p.matcher(str);
		StringBuilder sb = new StringBuilder();
		while(m.find()){
		    sb.append(m.group(0)); 
		}
		return sb.toString();
	}
	private static String convertStreamToString(InputStream is) {
	    // Decodes with the platform default charset and appends "\n" after every line, so CRLF
	    // endings become LF and the text always ends with a newline.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        // Read failures become unchecked so callers need not declare them; the finally still
	        // closes the stream.
	        throw new UncheckedIOException(e);
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	        }
	    }
	    return sb.toString();
	}
	//OVERWRITING IOWRITE TO PUT CONNECTION EVENTS WITH TRUE OR FALSE ON THE FLY
		//TO AVOID EVENTS DUE TO INITIALIZING
		@Override
		protected void ioWrite(String name, String value)
		{
			// Every write in this class passes through here, so genEvents alone decides whether
			// values, including the offline status in end, raise events.
			if (genEvents) super.ioWrite(name, value);
			else super.ioWriteNoEvents(name, value);
		}

}
