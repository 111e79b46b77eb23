/*
 * Polls a hotel property-management REST API from seven background threads and publishes the
 * results as named data points through the inherited ioWrite. Each thread refreshes one kind of
 * data on its own interval: configuration, services, departments, resources, customers, companies
 * and reservations. Rooms, customers and companies are cached in shared lists, and reservations in
 * a shared set. Three one-shot latches hold back reservation processing until rooms, customers and
 * companies have each been polled once. init reads the config, starts the threads and waits up to
 * 30 seconds for all of them to finish a first poll; loop then watches their heartbeats and prunes
 * expired reservations.
 */
package drivers.mews;

import com.raldabex.driverBase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Driver extends driverBase {
	public final static boolean SHUTDOWNWHENSLAVE = true;
	
	// Client identifier sent with every request
	private static final String MEWS_CLIENT_ID = "Sample Srl - Partner Id PARTNER_ID_PLACEHOLDER";

	// Polling times
	private static final long CONFIGURATION_POLLING_TIME  = TimeUnit.HOURS.toMillis(12);
	/**
	 * Configuration, services and departments are refreshed every 12 hours unless a refresh
	 * command arrives.
	 */
	private static final long SERVICES_POLLING_TIME       = TimeUnit.HOURS.toMillis(12);
	private static final long DEPARTMENTS_POLLING_TIME    = TimeUnit.HOURS.toMillis(12);
	/**
	 * These four are not final because init overwrites them with the configured polling time. It
	 * must do so before startAllThreads, since each thread copies its interval once, in its
	 * constructor.
	 */
	private static       long RESOURCES_POLLING_TIME      = TimeUnit.SECONDS.toMillis(10);
	private static       long CUSTOMERS_POLLING_TIME      = TimeUnit.SECONDS.toMillis(10);
	private static       long COMPANIES_POLLING_TIME      = TimeUnit.SECONDS.toMillis(10);
	private static       long RESERVATIONS_POLLING_TIME   = TimeUnit.SECONDS.toMillis(10);

	
	// Data fields
	private String MEWSAPIURL = "https://api.mews.com/api/connector/v1/";
	/**
	 * Both tokens are required by init and are sent in the body of every request built by
	 * getStandardRequestParams.
	 */
	private String clientToken = null;
	private String accessToken = null;
	/**
	 * Milliseconds. init keeps the 10000 default unless the configured value parses and is above
	 * 10000.
	 */
	private int pollingTime = 10000;
	/**
	 * When true, room data points are keyed by the resource id; when false, by a slug made from
	 * the room name.
	 */
	private boolean idsAsDataPoints = false;
	/**
	 * Chooses between ioWrite with events and ioWriteNoEvents. init forces it to true once every
	 * thread has finished its first poll.
	 */
	private boolean genEvents = false;
	/**
	 * Selects "true"/"false" instead of "1"/"0" for boolean data points.
	 */
	private boolean booleanValueFormatLegacyMode = false;
	private boolean logVerboseDumpMode = false;

	/**
	 * Caches shared between polling threads. Each is locked on itself while read or changed. Where
	 * locks nest, the order is reservations, then spaces, then companies or customers.
	 */
	private List<Space> spaces = new ArrayList<>();
	private List<Customer> customers = new ArrayList<>();
	private List<Company> companies = new ArrayList<>();
	/**
	 * Holds one Reservation per id, because Reservation equality looks only at the id.
	 */
	private Set<Reservation> reservations = new HashSet<>();

	/**
	 * Set by any request that gets HTTP 429 with a Retry-After date. While it lies in the future,
	 * every polling thread skips its poll, so one throttled request pauses all threads.
	 */
	private Long retryAfterEpoch = null;
	/**
	 * Stays null until the first configuration response is processed.
	 * ConfigurationPollingThread.isInitialized depends on it, and services use it to pick the
	 * localized name.
	 */
	private String defaultLanguageCode = null;


	// Date formatting constants
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

	// Threads
	private ConfigurationPollingThread configurationPollingThread;
	private ServicesPollingThread servicesPollingThread;
	private DepartmentsPollingThread departmentsPollingThread;
	private ResourcesPollingThread resourcesPollingThread;
	private CustomersPollingThread customersPollingThread;
	private CompaniesPollingThread companiesPollingThread;
	private ReservationsPollingThread reservationsPollingThread;

	// Signals between polling threads
	private CountDownLatch spacesLatch = new CountDownLatch(1); // used to warn reservations polling that spaces can be handled
	/**
	 * Each latch starts at one and is opened by a single countDown; later countDowns do nothing.
	 * The reservations thread reads getCount instead of blocking in await.
	 */
	private CountDownLatch customersLatch = new CountDownLatch(1); // used to warn reservations polling that customers can be handled
	private CountDownLatch companiesLatch = new CountDownLatch(1); // used to warn reservations polling that companies can be handled
	/**
	 * Set by monitorThreadsHeartbeats. Once true, loop returns false before calling the monitor
	 * again, so the flag is never cleared.
	 */
	private boolean pollingThreadsHeartbeatTimeout = false;
	
	// inner classes
	private abstract class BasePollingThread implements Runnable {
		/**
		 * Shared loop for all pollers. run polls when the interval has passed or a refresh was
		 * requested, records the time, marks the thread initialized, then beats the heartbeat and
		 * sleeps 500 ms.
		 */
		private final String threadName;
		private Thread thread;
		protected final long intervalMillis;
		/**
		 * Volatile because the thread reading it through monitorThreadsHeartbeats is not the one
		 * writing it.
		 */
		protected volatile long lastHeartbeat;
		/**
		 * End of the last window that was fetched successfully. Null means the next incremental
		 * poll fetches everything.
		 */
		protected Instant lastPollEndUtc;
		/**
		 * Starts at -1 so that now minus lastPollTS is larger than any interval, and the first
		 * pass polls at once.
		 */
		protected long lastPollTS;
		private final AtomicBoolean initialized = new AtomicBoolean(false);
		private final AtomicBoolean refreshRequested = new AtomicBoolean(false);

		BasePollingThread(String threadName, long intervalMillis) {
			this.threadName = threadName;
			this.lastHeartbeat = System.currentTimeMillis();
			this.lastPollEndUtc = null;
			this.lastPollTS = -1;
			this.intervalMillis = intervalMillis;
		}

		protected void start() {
			thread = new Thread(this, threadName);
			thread.start();
		}
		
		protected void stop() {
			if (thread != null) {
				thread.interrupt();
			}
		}
		
		protected long getLastHeartbeat() {
			return lastHeartbeat;
		}

		/**
		 * An InterruptedException, raised from the sleep after stop interrupts the thread, ends
		 * the loop quietly. Any other exception that escapes poll is logged once and also ends the
		 * thread. Its heartbeat then stops, and after 30 seconds monitorThreadsHeartbeats flags
		 * the timeout.
		 */
		@Override
		public void run() {
			try {
				while (true) {
					long now = System.currentTimeMillis();
					
					// The back-off deadline is cleared here by whichever thread sees it expire
					// first.
					if (retryAfterEpoch != null && now >= retryAfterEpoch) {
						retryAfterEpoch = null; // proceed only if not waiting due to 429
					}
					
					if (retryAfterEpoch == null) {
                        // Check if it's time to poll or if immediate refresh is requested
                        if (now - lastPollTS > intervalMillis || refreshRequested.getAndSet(false)) {
                            // The refresh flag is only read and cleared when the interval has not
                            // yet elapsed. A request made while a poll is already due stays set
                            // and causes one more poll on a following pass.
                            poll();
                            lastPollTS = now;
                            initialized.compareAndSet(false, true);
                        }
                    }
					
					// The heartbeat is updated even while a 429 back-off skips polling, so
					// throttling alone does not trip the watchdog.
					lastHeartbeat = System.currentTimeMillis();
					Thread.sleep(500); // Avoid busy-waiting
				}
			} catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // restore the interrupted status
                return;
            } catch (Exception e) {
            	errorLog(name + ": " + threadName + " fatal error: " + e.getLocalizedMessage());
            }
		}
		
		protected boolean isInitialized() {
            return initialized.get();
        }

		/**
		 * Clearing lastPollEndUtc makes the next getPollingInterval return null, so the forced
		 * poll fetches the full data set rather than only changes.
		 */
		protected void requestRefresh() {
			refreshRequested.set(true);
			this.lastPollEndUtc = null; // reset last known updated timestamp, forcing a full refresh
		}

		protected abstract void poll() throws Exception;

		/**
		 * Returns the window from the last successful poll's end to now. For example, after a full
		 * fetch that ended at time T, the next poll asks for records updated between T and the
		 * current instant.
		 */
		protected TimeInterval getPollingInterval() {
			// not used in case of forced refresh
			if (lastPollEndUtc == null) {
				return null; // no updatedInterval ==> get ALL
			}
			Instant now = Instant.now();
			return new TimeInterval(lastPollEndUtc, now);
		}

		/**
		 * Unlike getPollingInterval, this never returns null. Before the first successful fetch
		 * the window reaches back three calendar months from now, in UTC; after that it starts at
		 * the last fetch's end.
		 */
		protected TimeInterval getPollingIntervalForced() {
			// used by companies and customers polling
			Instant now = Instant.now();
			Instant end = now;
			Instant start = lastPollEndUtc;
			if (lastPollEndUtc == null)
			{
				// min 3 months window
				ZonedDateTime threeMonthsAgo = ZonedDateTime
						.ofInstant(now, ZoneOffset.UTC)
						.minusMonths(3);
				start = threeMonthsAgo.toInstant();
			}
			
			return new TimeInterval(start,end);
		}

	}	
	
	/**
	 * Fetches the enterprise configuration each time it polls, with no window, and publishes it.
	 */
	private class ConfigurationPollingThread extends BasePollingThread {
		ConfigurationPollingThread() {
			super("Mews Configuration Polling Thread", CONFIGURATION_POLLING_TIME);
		}

		@Override
		protected void poll() throws Exception {
			processHotelConfigurationResponse(getHotelConfiguration());
		}

		// initialized only once the configuration came back (none with a refused token or no server)
		@Override
		protected boolean isInitialized() {
			return super.isInitialized() && defaultLanguageCode != null;
		}
	}

	private class ServicesPollingThread extends BasePollingThread {
		ServicesPollingThread() {
			super("Mews Services Polling Thread", SERVICES_POLLING_TIME);
		}

		@Override
		protected void poll() throws Exception {
			// lastPollEndUtc only moves forward when the response was processed, so a failed
			// request is covered again by the next window. After a full fetch, with a null
			// interval, the current instant is taken as the new start.
			TimeInterval interval = getPollingInterval();
			if (processHotelServicesResponse(getHotelServices(interval))) {
				lastPollEndUtc = (interval != null) ? interval.endUtc : Instant.now();
			}
		}
	}

	private class DepartmentsPollingThread extends BasePollingThread {
		DepartmentsPollingThread() {
			super("Mews Departments Polling Thread", DEPARTMENTS_POLLING_TIME);
		}

		@Override
		protected void poll() throws Exception {
			// Same incremental pattern as the services poll: advance the window only after a
			// processed response.
			TimeInterval interval = getPollingInterval();
			if (processHotelDepartmentsResponse(getHotelDepartments(interval))) {
				lastPollEndUtc = (interval != null) ? interval.endUtc : Instant.now();
			}
		}
	}

	private class ResourcesPollingThread extends BasePollingThread {
		ResourcesPollingThread() {
			super("Mews Resources Polling Thread", RESOURCES_POLLING_TIME);
		}

		@Override
		protected void poll() throws Exception {
			// Resources are fetched incrementally. Only Space resources are kept in the spaces
			// cache, in processHotelResourcesResponse.
			TimeInterval interval = getPollingInterval();
			if (processHotelResourcesResponse(getHotelResources(interval))) {
				lastPollEndUtc = (interval != null) ? interval.endUtc : Instant.now();
			}
			// Counted down after every poll, whether or not the request succeeded, so reservations
			// can proceed after the first attempt.
			spacesLatch.countDown();
		}
	}

	private class CustomersPollingThread extends BasePollingThread {
		/**
		 * The first poll loads customers through the search request; later polls use getAll with
		 * the forced time window.
		 */
		private boolean firstLoop = true;

		CustomersPollingThread() {
			super("Mews Customers Polling Thread", CUSTOMERS_POLLING_TIME);
		}

		@Override
		protected void poll() {
			try {
				if (firstLoop) {
					processHotelCustomersResponse(getHotelActiveCustomers());
					firstLoop = false;
					// Reached even if the request returned null. Only an exception keeps the latch
					// closed, and then firstLoop stays true, so the search is retried on the next
					// interval.
					customersLatch.countDown();
				} else {
					TimeInterval interval = getPollingIntervalForced();
					if (processHotelCustomersResponse(getHotelCustomers(interval))) {
						lastPollEndUtc = interval.endUtc;
					}
				}
			} catch (Exception e) {
				errorLog(name + ": Mews Customers Polling Thread error: " + e.getLocalizedMessage());
			}
		}
	}	
	
	private class CompaniesPollingThread extends BasePollingThread {
		CompaniesPollingThread() {
			super("Mews Companies Polling Thread", COMPANIES_POLLING_TIME);
		}
		
		@Override
		protected void poll() {
			try {
				TimeInterval interval = getPollingIntervalForced();
				if (processHotelCompaniesResponse(getHotelCompanies(interval))) {
					lastPollEndUtc = interval.endUtc;
				}
				companiesLatch.countDown();
			} catch (Exception e) {
				errorLog(name + ": Mews Companies Polling Thread error: " + e.getLocalizedMessage());
			}
		}
		
	}

	private class ReservationsPollingThread extends BasePollingThread {
		ReservationsPollingThread() {
			super("Mews Reservations Polling Thread", RESERVATIONS_POLLING_TIME);
		}

		@Override
		protected void poll() throws Exception {
			if (spacesLatch.getCount() <= 0
			&& customersLatch.getCount() <= 0
			&& companiesLatch.getCount() <= 0) {
				processHotelReservationsResponse(getHotelReservations());
			}
		}
	}
	
	/**
	 * Immutable start and end instants, rendered in ISO-8601 UTC form with a trailing Z for
	 * request bodies.
	 */
	private static class TimeInterval {
		private final Instant startUtc;
		private final Instant endUtc;

		TimeInterval(Instant startUtc, Instant endUtc) {
			this.startUtc = startUtc;
			this.endUtc = endUtc;
		}
		
		private String getStartUtcString() {
			return startUtc.toString();
		}
		
		private String getEndUtcString() {
			return endUtc.toString();
		}
	}
	
	private class Space {
		private String id;
		private String name;

		public Space(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}
	
	private class Customer {
		private String id;
		private String firstName;
		private String lastName;

		public Customer(String id, String firstName, String lastName) {
			this.id = id;
			this.firstName = firstName;
			this.lastName = lastName;
		}
	}
	
	private class Company {
		private String id;
		private String name;
		
		public Company(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}
	
	/**
	 * Effective start and end are already widened to cover both the scheduled and the actual
	 * times. checkedIn is true when the reservation state was "Started".
	 */
	private class Reservation {
		private String id;
		private String resourceId;
		private String accountId;
		private String accountType;
		private boolean checkedIn;
		private Instant effectiveStart;
		private Instant effectiveEnd;

		public Reservation(String id, String resourceId, String accountId, String accountType, Instant effectiveStart, Instant effectiveEnd, boolean checkedIn) {
			this.id = id;
			this.resourceId = resourceId;
			this.accountId = accountId;
			this.accountType = accountType;
			this.effectiveStart = effectiveStart;
			this.effectiveEnd = effectiveEnd;
			this.checkedIn = checkedIn;
		}

		/**
		 * Hash and equality use only the id. That lets the reservation set replace an entry by
		 * removing and re-adding an updated copy with the same id.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(id);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			Reservation other = (Reservation) obj;
			return Objects.equals(id, other.id);
		}
	}
	

	// supervisor/master entry points
	private String name = null;
	
	/**
	 * Required tokens missing or empty throw at once, so init logs, calls end and returns false.
	 * end copes with threads that were never started, because stopAllThreads checks each one for
	 * null. Optional keys are only read when present.
	 */
	public boolean init(String xname, HashMap<String, String> config){
		super.init(xname);
		name = xname;
		
		try {
			String s;
			
			// configurations from config section
			// required parameters
			
			s = config.get("clienttoken");
			if(s!=null&&!s.isEmpty()) {
				clientToken = s;
			}else {
				throw new Exception(name + ": ioServersOption format error [" + xname + "] - clienttoken ignored");
			}	
			
			s = config.get("accesstoken");
			if(s!=null&&!s.isEmpty()) {
				accessToken = s;
			}else {
				throw new Exception(name + ": ioServersOption format error [" + xname + "] - accesstoken ignored");
			}	
			
			// optional parameters
			
			s =config.get("startupevents");
			// Any value other than the exact string "true" turns the option off.
			if (s != null) {
				try {
					genEvents = s.equals("true") ? true : false;
				} catch (Exception e) {
					errorLog(name + ": ioServersOption format error [" + xname + "] - startupevents ignored");
				}
			}
			
			s = config.get("demoenv");
			if(s != null) {
				try {
					// apiurl is read after this and overrides the demo URL when both are set.
					if(s.equals("true")) MEWSAPIURL = "https://api.mews-demo.com/api/connector/v1/";
				} catch(Exception e) {
					errorLog(name + ": ioServersOption format error [" + xname + "] - demoenv ignored");
				}
			}
			
			s = config.get("apiurl");
			if(s != null && !s.isEmpty()) {
				MEWSAPIURL = s.endsWith("/") ? s : s + "/";
			}
			
			s = config.get("useidsasdatapoints");
			if(s != null) {
				try {
					idsAsDataPoints = s.equals("true") ? true : false;
				} catch (Exception e) {
					errorLog(name + ": ioServersOption format error [" + xname + "] - useidsasdatapoints ignored");
				}
			}
			
			s = config.get("pollingtime");
			if(s != null) {
				try {
					// Worked cases: "30000" is kept. "5000" is reset to 10000 and logged, through
					// the thrown exception. "abc" fails to parse, so the field keeps its earlier
					// 10000 and the error is logged.
					pollingTime = Integer.parseInt(s);
					if(pollingTime == 0 || pollingTime <= 10000) {
						pollingTime = 10000;		
						throw new Exception();
					}
				} catch (Exception e) {
					errorLog(name + ": ioServersOption format error [" + xname + "] - pollingtime ignored");
				}
			}
			
			s = config.get("booleanvalueformatlegacymode");
			if(s != null) {
				try {
					booleanValueFormatLegacyMode = s.equals("true");
				} catch(Exception e) {
					errorLog(name + ": ioServersOption format error [" + xname + "] - booleanvalueformatlegacymode ignored");
				}
			}
			
			s = config.get("enableverbosedump");
			if(s != null) {
				try {
					logVerboseDumpMode = s.equals("true");
				} catch (Exception e) {
					errorLog(name + ": ioServersOption format error [" + xname + "] - enableverbosedump ignored");
				}
			}

			// set polling interval
			long l = pollingTime;
			// Only these four intervals follow the configured time; the 12-hour ones do not.
			RESERVATIONS_POLLING_TIME = l;
			COMPANIES_POLLING_TIME = l;
			CUSTOMERS_POLLING_TIME = l;
			RESOURCES_POLLING_TIME = l;
			
			// Ensure all SimpleDateFormat instances are set to UTC
			DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			// Threads start only after every option has been applied, because their constructors
			// read the polling intervals.
			startAllThreads();
			
		    // Waits up to 30 seconds, checking every 500 ms, for every thread to report a first
		    // poll. If the configuration never arrives, for example with refused tokens, the
		    // exception below makes init fail and stop the threads.
		    final long startWait = System.currentTimeMillis();
		    final long timeoutMillis = 30_000; // 30 seconds

		    while (true) {
		        boolean all = configurationPollingThread.isInitialized()
		                   && servicesPollingThread.isInitialized()
		                   && departmentsPollingThread.isInitialized()
		                   && resourcesPollingThread.isInitialized()
		                   && customersPollingThread.isInitialized()
		                   && companiesPollingThread.isInitialized()
		                   && reservationsPollingThread.isInitialized();

		        if (all) {
		            break;
		        } else if (System.currentTimeMillis() - startWait > timeoutMillis) {
		            throw new Exception("Unable to proceed because required resources could not be fetched within 30 seconds");
		        }

		        Thread.sleep(500); // Check every 500ms
		    }
		    	    
		    // Events are enabled only now, so the first values written during startup go through
		    // ioWriteNoEvents unless startupevents was "true".
		    genEvents = true;
		    ioWrite("connection", "online");
			return true;
		}catch (Exception e) {
			errorLog("Initialization failed - " + e.getLocalizedMessage() + " - " + xname);
			end();
			return false;
		}
	}
	
	/**
	 * Returns false once any polling thread has gone 30 seconds without a heartbeat. Otherwise it
	 * checks the heartbeats, drops expired reservations and sleeps 250 ms per call.
	 */
	public boolean loop(){
		if (pollingThreadsHeartbeatTimeout) {
			sleep(200);
			return false;
		}
		
		monitorThreadsHeartbeats();
		checkReservations();
		sleep(250);
		return true;
	}

	public boolean end() {
		stopAllThreads();
		ioWrite("connection", "offline");
		return true;
	}
	
	/**
	 * task.new expects a JSON object with Name, Description, DeadlineUtc and DepartmentId strings.
	 * A missing key or malformed JSON is logged together with the raw input. The refresh commands
	 * set a flag that the matching thread acts on within about 500 ms.
	 */
	public void command(String name, String value) {
		if (name.equals("task.new")) {
			try {
				JSONObject jsonCommand = new JSONObject(value);
				String commandName = jsonCommand.getString("Name");
				String description = jsonCommand.getString("Description");
				String deadlineUtc = jsonCommand.getString("DeadlineUtc");
				String departmentId = jsonCommand.getString("DepartmentId");

				newHotelTask(commandName, description, deadlineUtc, departmentId);
			} catch (JSONException ex) {
				errorLog(this.name + ": Error in JSON parsing - JSON input: " + value);
			} catch (Exception e) {
				errorLog(name + ": Error in JSON call");
			}
		} else if (name.equals("request.configuration.refresh")) {
			configurationPollingThread.requestRefresh();
		} else if (name.equals("request.services.refresh")) {
			servicesPollingThread.requestRefresh();
		} else if (name.equals("request.departments.refresh")) {
			departmentsPollingThread.requestRefresh();
		}
	}
	
	
	// private methods
	private void startAllThreads() {
		// Threads are created and started in a fixed order, and their fields are assigned before
		// init's wait loop reads them.
		configurationPollingThread = new ConfigurationPollingThread();
		configurationPollingThread.start();

		servicesPollingThread = new ServicesPollingThread();
		servicesPollingThread.start();

		departmentsPollingThread = new DepartmentsPollingThread();
		departmentsPollingThread.start();

		resourcesPollingThread = new ResourcesPollingThread();
		resourcesPollingThread.start();

		customersPollingThread = new CustomersPollingThread();
		customersPollingThread.start();

		companiesPollingThread = new CompaniesPollingThread();
		companiesPollingThread.start();

		reservationsPollingThread = new ReservationsPollingThread();
		reservationsPollingThread.start();
	}

	/**
	 * Interrupts each thread and drops the reference. A thread blocked in a request only notices
	 * the interrupt when it reaches its sleep.
	 */
	private void stopAllThreads() {
		if (configurationPollingThread != null) configurationPollingThread.stop();
		configurationPollingThread = null;

		if (servicesPollingThread != null) servicesPollingThread.stop();
		servicesPollingThread = null;

		if (departmentsPollingThread != null) departmentsPollingThread.stop();
		departmentsPollingThread = null;

		if (resourcesPollingThread != null) resourcesPollingThread.stop();
		resourcesPollingThread = null;

		if (customersPollingThread != null) customersPollingThread.stop();
		customersPollingThread = null;

		if (companiesPollingThread != null) companiesPollingThread.stop();
		companiesPollingThread = null;
		
		if (reservationsPollingThread != null) reservationsPollingThread.stop();
		reservationsPollingThread = null;
	}	
	
	/**
	 * A thread counts as stalled when its last heartbeat is more than 30 seconds old. A single
	 * request can block for up to its 10-second connect timeout plus read timeouts before the
	 * heartbeat is refreshed.
	 */
	private void monitorThreadsHeartbeats() {
	    long now = System.currentTimeMillis();
	    long watchdogTimeoutMillis = 30000; // 30 seconds
	    pollingThreadsHeartbeatTimeout =
	        configurationPollingThread.getLastHeartbeat() < now - watchdogTimeoutMillis ||
	        servicesPollingThread.getLastHeartbeat() < now - watchdogTimeoutMillis ||
	        departmentsPollingThread.getLastHeartbeat() < now - watchdogTimeoutMillis ||
	        resourcesPollingThread.getLastHeartbeat() < now - watchdogTimeoutMillis ||
	        customersPollingThread.getLastHeartbeat() < now - watchdogTimeoutMillis ||
	        companiesPollingThread.getLastHeartbeat() < now - watchdogTimeoutMillis ||
	        reservationsPollingThread.getLastHeartbeat() < now - watchdogTimeoutMillis;
	}

	/**
	 * Removes every reservation whose effective end has passed. Together with an empty response,
	 * this is the only way entries leave the set, since responses only add or replace entries.
	 */
	private void checkReservations() {
	    Instant now = Instant.now();
	    synchronized(reservations) {
	        Iterator<Reservation> it = reservations.iterator();
	        while (it.hasNext()) {
	            Reservation res = it.next();
	            if (now.isAfter(res.effectiveEnd)) {
	                it.remove();
	            }
	        }
	    }
	}
	
	/**
	 * A null response, from a failed request, leaves defaultLanguageCode unset, which keeps the
	 * configuration thread uninitialized. In this method, name is the enterprise name and hides
	 * the driver's name field.
	 */
	private void processHotelConfigurationResponse(JSONObject obj) {
	    if (obj == null) {
	        return;
	    }

	    // Extract relevant fields
	    JSONObject ent = obj.getJSONObject("Enterprise");
	    // Address, currencies and the getString fields are required. A missing one throws a
	    // JSONException that ends the configuration thread through run's catch.
	    JSONObject address = ent.getJSONObject("Address");
	    JSONArray currencies = ent.getJSONArray("Currencies");

	    String id = ent.getString("Id");
	    String name = ent.getString("Name");
	    String legalEnvironmentCode = ent.getString("LegalEnvironmentCode");
	    String taxEnvironmentCode = ent.optString("TaxEnvironmentCode", null);
	    String defaultLanguageCode = ent.getString("DefaultLanguageCode");
	    this.defaultLanguageCode = defaultLanguageCode;
	    String pricing = ent.getString("Pricing");

	    String addressId = address.getString("Id");
	    String addressLine1 = address.optString("Line1", null);
	    String addressLine2 = address.optString("Line2", null);
	    String city = address.optString("City", null);
	    String postalCode = address.optString("PostalCode", null);
	    String countryCode = address.optString("CountryCode", null);
	    String countrySubdivisionCode = address.optString("CountrySubdivisionCode", null);

	    // Build full address
	    String fullAddress = Stream.of(addressLine1, addressLine2, city, postalCode, countryCode, countrySubdivisionCode)
	            .filter(Objects::nonNull)
	            .filter(s -> !s.trim().isEmpty())
	            .collect(Collectors.joining(", "));

	    // Build enabled currencies string
	    String enabledCurrencies = IntStream.range(0, currencies.length())
	            .mapToObj(i -> currencies.getJSONObject(i))
	            .filter(currency -> currency.getBoolean("IsEnabled"))
	            .map(currency -> currency.getString("Currency"))
	            .collect(Collectors.joining(", "));

	    // Write to IO
	    ioWrite("info.id", id);
	    // The address joins the non-blank parts with ", ": for example, Line1 "A", empty Line2 and
	    // City "B" give "A, B". Currencies list only enabled entries, so EUR enabled and USD
	    // disabled give "EUR".
	    ioWrite("info.name", name);
	    ioWrite("info.defaultlanguagecode", defaultLanguageCode);
	    ioWrite("info.legalenvironmentcode", legalEnvironmentCode);
	    if (taxEnvironmentCode != null) {
	        ioWrite("info.taxenvironmentcode", taxEnvironmentCode);
	    }
	    ioWrite("info.pricing", pricing);
	    ioWrite("info.location.id", addressId);
	    ioWrite("info.location.address", fullAddress);
	    ioWrite("info.currencies", enabledCurrencies);
	}
	
	/**
	 * Returns true only for a processed response, which lets the caller advance its window. A
	 * service whose Names object is empty is written with a null name.
	 */
	private boolean processHotelServicesResponse(JSONObject obj) {
	    if (obj == null) {
	        return false;
	    }

	    // Each service id becomes part of the data point names, such as service.<id>.isactive.
	    JSONArray services = obj.getJSONArray("Services");

	    for (int i = 0; i < services.length(); i++) {
	        JSONObject service = services.getJSONObject(i);
	        String id = service.getString("Id");
	        boolean active = service.getBoolean("IsActive");

	        JSONObject names = service.getJSONObject("Names");
	        String localizedName = null;

	        // Try to get the localized name based on the defaultLanguageCode
	        if (names.has(defaultLanguageCode)) {
	            // Lookup order is the enterprise default language, then en-US, then whichever key
	            // the JSON object's key set yields first.
	            localizedName = names.getString(defaultLanguageCode);
	        } else if (names.has("en-US")) {
	            // English as a fallback
	            localizedName = names.getString("en-US");
	        } else if (names.length() > 0) {
	            // take the first available name in the object if no suitable language is found
	            String firstKey = names.keySet().iterator().next();
	            localizedName = names.getString(firstKey);
	        }

	        // Write to IO
	        ioWrite("service." + id + ".id", id);
	        ioWrite("service." + id + ".name", localizedName);
	        if (booleanValueFormatLegacyMode) {
	            ioWrite("service." + id + ".isactive", Boolean.toString(active));
	        } else {
	            ioWrite("service." + id + ".isactive", active ? "1" : "0");
	        }
	    }
	    
	    return true;
	}

	/**
	 * Same true/false contract as the services handler. Departments carry a plain Name, with no
	 * localization.
	 */
	private boolean processHotelDepartmentsResponse(JSONObject obj) {
	    if (obj == null) {
	        return false;
	    }

	    JSONArray departments = obj.getJSONArray("Departments");

	    for (int i = 0; i < departments.length(); i++) {
	        JSONObject department = departments.getJSONObject(i);
	        String id = department.getString("Id");
	        String name = department.getString("Name");
	        boolean active = department.getBoolean("IsActive");

	        // Write to IO
	        ioWrite("department." + id + ".id", id);
	        ioWrite("department." + id + ".name", name);
	        if (booleanValueFormatLegacyMode) {
	            ioWrite("department." + id + ".isactive", Boolean.toString(active));
	        } else {
	            ioWrite("department." + id + ".isactive", active ? "1" : "0");
	        }
	    }
	    
	    return true;
	}

	/**
	 * Only resources whose Data.Discriminator is "Space" are cached and published. Other kinds are
	 * ignored but still count as a processed response.
	 */
	private boolean processHotelResourcesResponse(JSONObject obj) {
	    if (obj == null) {
	        return false;
	    }

	    // Locked so the reservations thread never reads the room list while it is being rebuilt.
	    synchronized(spaces) {
		    JSONArray resources = obj.getJSONArray("Resources");
		
		    for (int i = 0; i < resources.length(); i++) {
		        JSONObject resource = resources.getJSONObject(i);
		        String id = resource.getString("Id");
		        String name = resource.getString("Name");
		        String state = resource.getString("State");
		        boolean active = resource.getBoolean("IsActive");
		
		        JSONObject data = resource.getJSONObject("Data");
		        String discriminator = data.getString("Discriminator");
		
		        // Replaces any cached room with the same id, so a renamed room keeps a single
		        // entry.
		        if ("Space".equals(discriminator)) {
		            Space space = new Space(id, name);
		            spaces.removeIf(s -> s.id.equals(id));
		            spaces.add(space);
		            
		            String resourceId = id;
			        // Slug example: "Room 101 / A" becomes "room-101-a", since each run of
			        // non-alphanumeric characters turns into one hyphen. The same rule is used for
			        // reservation data points, so both sets of keys match.
			        if (!idsAsDataPoints) {            
			            // Generate id from name: replace any non-alphanumeric characters
			            // with a hyphen and convert to lowercase
			            resourceId = name.replaceAll("[^a-zA-Z0-9]+", "-").toLowerCase();
			        }
		
			        ioWrite("resource." + resourceId + ".id", id);
			        ioWrite("resource." + resourceId + ".name", name);
			        ioWrite("resource." + resourceId + ".state", state);
			        if (booleanValueFormatLegacyMode) {
			            ioWrite("resource." + resourceId + ".isactive", Boolean.toString(active));
			        } else {
			            ioWrite("resource." + resourceId + ".isactive", active ? "1" : "0");
			        }
		        }
		    }
	    }
	    
	    return true;
	}
	
	/**
	 * Writes name data points and refreshes the cache that getCustomerName reads when a room is
	 * checked in by a customer.
	 */
	private boolean processHotelCustomersResponse(JSONObject obj) {
	    if (obj == null) {
	        return false;
	    }

	    synchronized(customers) {
		    JSONArray customersArray = obj.getJSONArray("Customers");
		
		    for (int i = 0; i < customersArray.length(); i++) {
		        JSONObject customerObj = customersArray.getJSONObject(i);
		        String id = customerObj.getString("Id");
		        String firstName = customerObj.optString("FirstName", null);
		        String lastName = customerObj.optString("LastName", null);
		        String title = customerObj.optString("Title", null);
		        String sex = customerObj.optString("Sex", null);
		
		        // Write to IO
		        ioWrite("customer." + id + ".name", firstName);
		        ioWrite("customer." + id + ".lastname", lastName);
		        
		        // Format the full customer information
		        String fullCustomerInfo = 
		        		Stream.of(title, lastName, firstName)
		        		.filter(Objects::nonNull)
		        		.filter(s -> !s.trim().isEmpty())
		        		.collect(Collectors.joining(" "))
		        + ((sex != null && !sex.isEmpty()) ? ", " + sex : "");
		        
		        // Info joins title, last name and first name with spaces, then appends the sex
		        // after a comma. Title T, last name L, first name F and sex S give "T L F, S";
		        // blank parts are left out.
		        ioWrite("customer." + id + ".info", fullCustomerInfo);
		        
		        Customer customer = new Customer(id, firstName, lastName);
		        // Replace-by-id keeps one cache entry per customer across overlapping polling
		        // windows.
		        customers.removeIf(c -> c.id.equals(id));
		        customers.add(customer);
		    }
	    }
	    
	    return true;
	}

	/**
	 * Caches company names for getCompanyName and publishes one name data point per company.
	 */
	private boolean processHotelCompaniesResponse(JSONObject obj) {
	    if (obj == null) {
	        return false;
	    }

	    synchronized(companies) {
		    JSONArray companiesArray = obj.getJSONArray("Companies");
		
		    for (int i = 0; i < companiesArray.length(); i++) {
		        JSONObject companyObj = companiesArray.getJSONObject(i);
		        String id = companyObj.getString("Id");
		        String name = companyObj.getString("Name");
		
		        ioWrite("company." + id + ".name", name);
		        
		        Company company = new Company(id, name);
		        companies.removeIf(c -> c.id.equals(id));
		        companies.add(company);
		    }
	    }
	    
	    return true;
	}

	/**
	 * Merges the two-day reservation window into the shared set. It then recomputes the
	 * reserved-today, reserved-tomorrow and check-in data points for every cached room from the
	 * whole set, not just from this response.
	 */
	private void processHotelReservationsResponse(JSONObject obj) throws Exception {
	    if (obj == null) {
	        return;
	    }
	    
	    JSONArray reservationsArray = obj.getJSONArray("Reservations");
	    // An empty response clears the set, so every room then falls to the unreserved defaults
	    // below.
	    if(reservationsArray.length() == 0) {
	    	synchronized(reservations) {
	    		reservations.clear();
	    	}
	    }
	    
	    // Reservations without an assigned resource are left out, since they cannot be tied to a
	    // room.
	    Map<String, List<Reservation>> reservationsByResource = new HashMap<>();
	    
	    for (int i = 0; i < reservationsArray.length(); i++) {
	        JSONObject reservationObj = reservationsArray.getJSONObject(i);
	        String id = reservationObj.getString("Id");
	        String assignedResourceId = reservationObj.optString("AssignedResourceId", null);
	        String state = reservationObj.getString("State");
	        String accountId = reservationObj.getString("AccountId");
	        String accountType = reservationObj.getString("AccountType");
	        
	        // actual times fall back to the scheduled ones when missing
	        String scheduledStartUtc = reservationObj.getString("ScheduledStartUtc");
	        // optString with a default returns the scheduled time when an actual time is absent.
	        String scheduledEndUtc = reservationObj.getString("ScheduledEndUtc");
	        String actualStartUtc = reservationObj.optString("ActualStartUtc", scheduledStartUtc);
	        String actualEndUtc = reservationObj.optString("ActualEndUtc", scheduledEndUtc);
	        
	        if(assignedResourceId!=null) {	        
		        // convert date times using UTC ISO strings
		        
		        Instant scheduledStart = Instant.parse(scheduledStartUtc);
		        Instant scheduledEnd = Instant.parse(scheduledEndUtc);
		        
		        Instant actualStart = Instant.parse(actualStartUtc);
		        Instant actualEnd = Instant.parse(actualEndUtc);
		        
		        // Effective bounds are the earlier start and the later end. For example, a
		        // scheduled 14:00 start with an actual 13:30 start gives 13:30; with no actual end
		        // the scheduled end is used.
		        Instant effectiveStart = scheduledStart.isBefore(actualStart) ? scheduledStart : actualStart;
		        Instant effectiveEnd = scheduledEnd.isAfter(actualEnd) ? scheduledEnd : actualEnd;
		        
		        // Create a Reservation object with effective start and end dates
		        Reservation reservation = new Reservation(id, assignedResourceId, accountId, accountType, effectiveStart, effectiveEnd, "Started".equals(state));
		        reservationsByResource.computeIfAbsent(assignedResourceId, k -> new ArrayList<>()).add(reservation);
	        }
	    }
	    
	    // If the response had reservations but none were assigned to a room, the set and the data
	    // points are left untouched.
	    if (reservationsByResource.isEmpty() && reservationsArray.length() > 0) {
	    	return;
	    }
	    
	    // Get today's and tomorrow's date in UTC
	    LocalDate todayDate = LocalDate.now(ZoneOffset.UTC);
	    // Days are compared as UTC calendar dates, matching the UTC window requested in
	    // getHotelReservations.
	    LocalDate tomorrowDate = todayDate.plusDays(1);
	    
	    // The reservations lock is taken first and spaces inside it. getCompanyName and
	    // getCustomerName then take their own locks, keeping one lock order throughout.
	    synchronized(reservations) {
		    // Add new reservations to the main list while ensuring no duplicates
		    for (List<Reservation> resList : reservationsByResource.values()) {
		        for (Reservation res : resList) {
		            // add alone would keep the old entry, since equality is by id, so it is
		            // removed first to store the newer state.
		            reservations.remove(res); // Remove if exists
	        		reservations.add(res); // Add the new reservation
		        }
		    }
	    
			// getSpace requires this lock, and the unreserved scan below reads spaces too.
			synchronized(spaces) {	    
			    Map<String, List<Reservation>> allReservationsByResource = reservations.stream()
			            .collect(Collectors.groupingBy(reservation -> reservation.resourceId));
			            
				for (Map.Entry<String, List<Reservation>> entry : allReservationsByResource.entrySet()) {
				    String resourceId = entry.getKey();
				    List<Reservation> resList = entry.getValue();
				    
				    // Reservations for a resource not in the room cache are logged and skipped on
				    // every run until that resource appears as a Space.
				    Space space = getSpace(resourceId);
				    if (space == null) {
					    errorLog(name + ": found Reservation for unknown Resource '" + resourceId + "'");
				        continue;
				    }
				    
			        String roomId = space.id;            
			        if (!idsAsDataPoints) {            
				        // Generate id from name: replace any non-alphanumeric characters
				        // with a hyphen and convert to lowercase
			            roomId = space.name.replaceAll("[^a-zA-Z0-9]+", "-").toLowerCase();
			        }
				    
				    // The flags combine every reservation of the room. One reservation covering a
				    // date is enough to mark it.
				    boolean reservedToday = false;
				    boolean reservedTomorrow = false;
				    Reservation checkedInReservation = null;
				    
				    for (Reservation res : resList) {
				        LocalDate startDate = res.effectiveStart.atZone(ZoneOffset.UTC).toLocalDate();
				        LocalDate endDate = res.effectiveEnd.atZone(ZoneOffset.UTC).toLocalDate();
				        
				        // A stay overlaps a day when it starts on or before that day and ends on
				        // or after it. A stay starting yesterday and ending today marks today but
				        // not tomorrow.
				        if (!startDate.isAfter(todayDate) && !endDate.isBefore(todayDate)) {
				            reservedToday = true;
				        }
				        if (!startDate.isAfter(tomorrowDate) && !endDate.isBefore(tomorrowDate)) {
				            reservedTomorrow = true;
				        }
				        // If several reservations are checked in, the first one the grouping
				        // yields is reported.
				        if (res.checkedIn && checkedInReservation == null) {
				            checkedInReservation = res;
				        }
				    }
				    
				    // Each room's data points are rewritten on every processed response, so a stay
				    // that leaves the set also clears its flags here or in the default pass below.
				    ioWrite("resource." + roomId + ".reserved.today", booleanValueFormatLegacyMode ? Boolean.toString(reservedToday) : (reservedToday ? "1" : "0"));
			        ioWrite("resource." + roomId + ".reserved.tomorrow", booleanValueFormatLegacyMode ? Boolean.toString(reservedTomorrow) : (reservedTomorrow ? "1" : "0"));
			        	        
			        if (checkedInReservation != null) {
			            ioWrite("resource." + roomId + ".checkedin", booleanValueFormatLegacyMode ? "true" : "1");
			            String who = "";
			            if ("Company".equals(checkedInReservation.accountType)) {
			            	who = getCompanyName(checkedInReservation.accountId);
			            } else if ("Customer".equals(checkedInReservation.accountType)) {
			            	who = getCustomerName(checkedInReservation.accountId);
			            }
			            ioWrite("resource." + roomId + ".checkedinby", who);
			            ioWrite("resource." + roomId + ".checkedinbyid", checkedInReservation.accountId);
			        } else {
			            ioWrite("resource." + roomId + ".checkedin", booleanValueFormatLegacyMode ? "false" : "0");
			            ioWrite("resource." + roomId + ".checkedinby", "");
			            ioWrite("resource." + roomId + ".checkedinbyid", "");
			        }
				}
				
			    // Set default values for resources not reserved
				Set<String> reservedResourceIds = reservations.stream()
					    .map(reservation -> reservation.resourceId)
					    .collect(Collectors.toSet());

					// Rooms with no reservation left in the set get all-false values and empty
					// check-in fields.
					List<Space> unreservedSpaces = spaces.stream()
					    .filter(space -> !reservedResourceIds.contains(space.id))
					    .collect(Collectors.toList());
			    
				for (Space space : unreservedSpaces) {
			        String roomId = space.id;
			        if (!idsAsDataPoints) {
			            roomId = space.name.replaceAll("[^a-zA-Z0-9]+", "-").toLowerCase();
			        }
			        ioWrite("resource." + roomId + ".reserved.today", booleanValueFormatLegacyMode ? "false" : "0");
			        ioWrite("resource." + roomId + ".reserved.tomorrow", booleanValueFormatLegacyMode ? "false" : "0");
			        ioWrite("resource." + roomId + ".checkedin", booleanValueFormatLegacyMode ? "false" : "0");
			        ioWrite("resource." + roomId + ".checkedinby", "");
			        ioWrite("resource." + roomId + ".checkedinbyid", "");
				}
			}
	    }
	}

	/**
	 * The configuration request carries only the standard tokens and client, with no UpdatedUtc
	 * window.
	 */
	private JSONObject getHotelConfiguration() throws Exception {
		JSONObject params = getStandardRequestParams(null);

		// Build the API call
		return buildAPICallPOST(params, MEWSAPIURL + "configuration/get");
	}
	
	private JSONObject getHotelServices(TimeInterval interval) throws Exception {
		JSONObject params = getStandardRequestParams(interval);

		// Build the API call
		return buildAPICallPOST(params, MEWSAPIURL + "services/getAll");
	}

	private JSONObject getHotelDepartments(TimeInterval interval) throws Exception {
		JSONObject params = getStandardRequestParams(interval);

		// Build the API call
		return buildAPICallPOST(params, MEWSAPIURL + "departments/getAll");
	}
	
	/**
	 * Extent asks for resources only and excludes inactive ones. A null interval omits UpdatedUtc,
	 * which gives a full fetch.
	 */
	private JSONObject getHotelResources(TimeInterval updatedInterval) throws Exception {
		JSONObject params = getStandardRequestParams(updatedInterval);

		JSONObject extent = new JSONObject();
		extent.put("Resources", true);
		extent.put("Inactive", false);
		params.put("Extent", extent);

		// Build the API call
		return buildAPICallPOST(params, MEWSAPIURL + "resources/getAll");
	}
	
	/**
	 * Used once, for the first customer load. It has no time window and excludes addresses.
	 */
	private JSONObject getHotelActiveCustomers() throws Exception {
		JSONObject params = getStandardRequestParams(null);

		JSONObject extent = new JSONObject();
		extent.put("Customers", true);
		extent.put("Addresses", false);
		params.put("Extent", extent);

		// Build the API call
		return buildAPICallPOST(params, MEWSAPIURL + "customers/search");
	}	
	
	/**
	 * Later customer polls ask for active customers updated in the window from
	 * getPollingIntervalForced.
	 */
	private JSONObject getHotelCustomers(TimeInterval updatedInterval) throws Exception {
		JSONObject params = getStandardRequestParams(updatedInterval);		
		JSONObject extent = new JSONObject();
		JSONArray activityStates = new JSONArray();
		extent.put("Customers", true);
		extent.put("Addresses", false);
		params.put("Extent", extent);
		activityStates.put("Active");
		params.put("ActivityStates", activityStates);

		// Build the API call
		return buildAPICallPOST(params, MEWSAPIURL + "customers/getAll");
	}

	/**
	 * Asks only for active companies updated within the given window.
	 */
	private JSONObject getHotelCompanies(TimeInterval updatedInterval) throws Exception {
		JSONObject params = getStandardRequestParams(updatedInterval);
		JSONArray activityStates = new JSONArray();
		activityStates.put("Active");
		params.put("ActivityStates", activityStates);
		
		// Build the API call
		return buildAPICallPOST(params, MEWSAPIURL + "companies/getAll");
	}
	
	/**
	 * Reservations are fetched by overlap with the window, not by update time, so every call
	 * returns the full current picture for today and tomorrow.
	 */
	private JSONObject getHotelReservations() throws Exception {
		JSONObject params = getStandardRequestParams(null);
		
		// Get the current date in UTC
		LocalDate nowUtc = ZonedDateTime.now(ZoneOffset.UTC).toLocalDate();		
		
		JSONObject collidingUtc = new JSONObject();
		// The window runs from today's midnight UTC to midnight two days later, which covers
		// exactly two UTC days.
		TimeInterval timeInterval = new TimeInterval(
		    nowUtc.atTime(0, 0, 0).atZone(ZoneOffset.UTC).toInstant(), // Today midnight UTC
		    nowUtc.plusDays(2).atTime(0, 0, 0).atZone(ZoneOffset.UTC).toInstant() // Midnight UTC at the end of tomorrow
		);
		collidingUtc.put("StartUtc", timeInterval.getStartUtcString());
		collidingUtc.put("EndUtc", timeInterval.getEndUtcString());
		params.put("CollidingUtc", collidingUtc);
		
		// Limitation caps the response at 1000 reservations.
		JSONObject limitation = new JSONObject();
		limitation.put("Count", 1000);
		params.put("Limitation", limitation);

		// Build the API call
		return buildAPICallPOST(params, MEWSAPIURL + "reservations/getAll/2023-06-06");
	}	

	/**
	 * The created task returned by the API is not read by command, so only failures show up, as
	 * log lines.
	 */
	private JSONObject newHotelTask(String name, String description, String deadline, String departmentId) throws Exception {
		JSONObject params = getStandardRequestParams(null);

		params.put("Name", name);
		params.put("Description", description);
		params.put("DeadlineUtc", deadline);
		params.put("DepartmentId", departmentId);
		
		// Build the API call
		return buildAPICallPOST(params, MEWSAPIURL + "tasks/add");
	}
	
	/**
	 * Returns the parsed body for HTTP 200 or 201 and null for every other outcome: error codes,
	 * transport failures and unparsable bodies. Callers treat null as nothing to process. Errors
	 * are logged here; a 401 is logged only in verbose mode.
	 */
	private JSONObject buildAPICallPOST(JSONObject params, String urlString) throws Exception {
		URL url = new URI(urlString).toURL();

		HttpURLConnection conn = null;
		InputStream response = null;
		try {
			conn = (HttpURLConnection) url.openConnection();

			// construct request
			conn.setRequestMethod("POST");
			// Ten-second connect and read timeouts bound how long a polling thread can block
			// before its next heartbeat.
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setConnectTimeout(10000); // Set connection timeout to 10 seconds
			conn.setReadTimeout(10000);    // Set read timeout to 10 seconds
			conn.setDoOutput(true);

			// request body
			try(OutputStream os = conn.getOutputStream()) {
			    // A failure while writing the body is ignored here. The outcome is decided by the
			    // response code read next.
			    byte[] input;
				input = params.toString().getBytes(StandardCharsets.UTF_8);
			    os.write(input, 0, input.length);			
			} catch (Exception e) {
			}

			// response body
			int responseCode = conn.getResponseCode();
			// Error responses are read through the error stream, so their JSON Message can be
			// logged.
			if(responseCode == 201 || responseCode == 200) {
				response = conn.getInputStream();
			} else {
				response = conn.getErrorStream();
			}
			
			// create json object from content
			String jsonReply = convertStreamToString(response);
			// A body that is not JSON throws here and is logged by the outer catch, and the method
			// returns null.
			JSONObject obj = new JSONObject(jsonReply);

			// The verbose dump needs both the base verbose-log setting and the enableverbosedump
			// option.
			if (responseCode == 201 || responseCode == 200) {
				if (isVerboseLog() && logVerboseDumpMode) {
					messageLog(name + ": " + "Request: " + urlString + " | ClientID: " + params.getString("Client") + " | Response: " + obj.toString());
				}
			} else {
				String errorMessage = null;
				if(obj.has("Message")) {
					errorMessage = obj.getString("Message");
				}
				// Retry-After is parsed with DATE_FORMAT, a "day, dd Mon yyyy HH:mm:ss zone"
				// pattern set to UTC in init. A value not in that form throws ParseException; the
				// outer catch logs it and no back-off is set.
				if (responseCode == 429) {
					String retryAfter = conn.getHeaderField("Retry-After");
					if (retryAfter != null) {
						errorLog(name + ": " + "Error making request " + urlString + ", retrying after " + retryAfter);
						Date date;
						// SimpleDateFormat is not thread-safe, and several polling threads can
						// reach this parse at once.
						synchronized (DATE_FORMAT) {
							date = DATE_FORMAT.parse(retryAfter);
						}
						// Every polling thread checks this epoch in run and holds off until it has
						// passed.
						retryAfterEpoch = date.getTime(); // milliseconds since 1970
					}
				} else if (responseCode == 401) {
					if (isVerboseLog()) {
						errorLog(name + ": " + "Error making request " + urlString + ", " + ((errorMessage != null) ? errorMessage : "ClientToken or AccessToken may be invalid, or endpoint may not be permitted"));
					}
				} else if (responseCode == 408) {
					errorLog(name + ": " + "Error making request " + urlString + ", " + ((errorMessage != null) ? errorMessage : "Request too heavy to process"));
				} else if (responseCode == 409) {
					errorLog(name + ": " + "Error making request " + urlString + ", " + ((errorMessage != null) ? errorMessage : "Data changed while making the request, next polling loop will update it"));
				}				
				else {
					errorLog(name + ": " + "Error making request " + urlString + ", Response code: " + responseCode + " | Response: " + jsonReply);
				}
				
				return null;
			}
			
			return obj;
		} catch (Exception e) {
			// catch and close
			errorLog(name + ": " + "Error making request " + urlString + ", " + e.getLocalizedMessage());
		} finally {
			// Cleanup exceptions are swallowed so they cannot replace the method's return value.
			try {
				response.close();
			} catch (Exception e1) {
			}
			try {
				conn.disconnect();
			} catch (Exception e1) {
			}
		}
		
		return null;
	}
	
	/**
	 * Builds the body common to every request. UpdatedUtc is added only for a non-null interval,
	 * which makes the difference between an incremental fetch and a full one.
	 */
	private JSONObject getStandardRequestParams(TimeInterval updatedInterval) {
		JSONObject params = new JSONObject();
		params.put("ClientToken", clientToken);
		params.put("AccessToken", accessToken);
		params.put("Client", MEWS_CLIENT_ID);
		
		if (updatedInterval != null) {
	        JSONObject updatedUtc = new JSONObject();
	        updatedUtc.put("StartUtc", updatedInterval.getStartUtcString());
	        updatedUtc.put("EndUtc", updatedInterval.getEndUtcString());
	        params.put("UpdatedUtc", updatedUtc);
		}

		return params;
	}
	
	/**
	 * Returns null when the company is not cached yet. The caller passes that straight to ioWrite
	 * as the checkedinby value.
	 */
	private String getCompanyName(String companyId) {
		synchronized(companies) {
			for (Company company : companies) {
				if (company.id.equals(companyId)) {
					return company.name;
				}
			}
		}
		
		return null;
	}

	/**
	 * Returns the cached last and first names joined by a space with blanks removed, or null for
	 * an uncached customer.
	 */
	private String getCustomerName(String customerId) {
		synchronized(customers) {
			for (Customer customer : customers) {
				if (customer.id.equals(customerId)) {
					return Stream.of(customer.lastName, customer.firstName)
				    .filter(Objects::nonNull)
				    .filter(s -> !s.trim().isEmpty())
				    .collect(Collectors.joining(" "));
				}
			}
		}
		
		return null;
	}

	/**
	 * A linear search by id over the cached rooms, returning null when none matches.
	 */
	private Space getSpace(String resourceId) {
		// invoke under spaces synchronization block		
		for (Space space : spaces) {
			if (space.id.equals(resourceId)) {
				return space;
			}
		}
		
		return null;
	}
	
	/**
	 * Every data point in this class passes through here, so genEvents decides whether a write
	 * raises events.
	 */
	@Override
	protected void ioWrite(String name, String value) {
		if (genEvents) {
			super.ioWrite(name, value);
		} else {
			super.ioWriteNoEvents(name, value);
		}
	}
	
    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    private static String convertStreamToString(InputStream is) throws Exception {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String responseLine;
            while ((responseLine = br.readLine()) != null) {
                // Each line is trimmed and joined without a separator. JSON strings cannot hold
                // raw line breaks, so the joined text stays valid JSON.
                response.append(responseLine.trim());
            }
            return response.toString();
        }
    }    

}
