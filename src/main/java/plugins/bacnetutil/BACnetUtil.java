package plugins.bacnetutil;

import com.raldabex.BACnet;
import com.raldabex.Configuration;
import com.raldabex.userBase;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class BACnetUtil extends userBase
{
	/*
	 * Constants
	 */

	private static final String PREFIX = "__raldabex__bacnet";

	/*
	 * Scanner variables
	 */

	private static int scannerDeviceCurrentPage = 1;
	private static int scannerDeviceMaxPage = 0;
	private static int scannerObjectCurrentPage = 1;
	private static int scannerObjectMaxPage = 0;
	private static int scannerPropertiesCurrentPage = 1;
	private static int scannerPropertiesMaxPage = 0;
	private static int scannerTimeInterval = 0;
	private static long scannerRefreshTimestamp = 0;
	private static boolean scannerDeviceDiscoveryMode = false;

	/* LOGS Constants */
	private static final int LOG_ERROR = 0;
	private static final int LOG_VERBOSE = 1;
	private static final int LOG_WARNING = 2;
	private static final int LOG_MESSAGE = 3;

	private static String selectedServerName = null;

	public static String requiredDrivers()
	{
		return "BACNET";
	}

	/*
	 * userBase Methods
	 */

	public static void IOStartupEvent(int ioIndex)
	{
		int counter = 0;
		String firstId = null;
		String servers = "";

		try
		{
			String serverName = Configuration.ioServersGetName(ioIndex);
			String type = Configuration.ioServersGetTypeByName(serverName).toLowerCase();

			if ((type == null) || (!type.equals("bacnet")))
				return;

			if (selectedServerName == null)
			{
				selectedServerName = serverName;

				for(String id : Configuration.ioServersName)
				{
					type = Configuration.ioServersGetTypeByName(id);

					if ((type != null) && (type.equalsIgnoreCase("bacnet")))
					{
						if (BACnet.getInstance(id) != null)
						{
							if (counter == 0)
							{
								firstId = new String(id);
								servers = firstId;
							}
							else
							{
								servers += "," + id;
							}
							counter++;
						}
					}
				}

				if (counter > 0)
				{
					uiSet(PREFIX + ".browse.server.id", "values", servers);
					uiSet(PREFIX + ".browse.server.id", "labels", servers);
					uiSet(PREFIX + ".browse.server.id", "value", firstId);
				}

				if (counter < 2)
				{
					uiSet(PREFIX + ".browse.server.id", "enabled", "false");
				}

			}
		}
		catch (Throwable t)
		{
			log( LOG_ERROR, "error in IOStartupEvent(" + ioIndex +")");
		}
	}

	/*
	 *  Method called by user interface when a UI widget state is modified
	 *  Called from UI HTML Pages
	 */
	public static String userCommand(String session, String uid, String cmd, String param)
	{
		try
		{
			BACnet bacnet;

			if (!cmd.startsWith(PREFIX))
				return null;

			// Scanner Actions

			if (cmd.endsWith("device.forward"))
			{
				// Change the page
				if (scannerDeviceCurrentPage < scannerDeviceMaxPage)
					scannerDeviceCurrentPage++;
				else
					scannerDeviceCurrentPage = 1;

				devicesRefresh();
			}
			else if(cmd.endsWith("device.rewind"))
			{
				// Change the Page
				if (scannerDeviceCurrentPage > 1)
					scannerDeviceCurrentPage--;
				else
					scannerDeviceCurrentPage = scannerDeviceMaxPage;
				
				devicesRefresh();
			}
			else if (cmd.endsWith("object.forward"))
			{
				// Change Page
				if (scannerObjectCurrentPage < scannerObjectMaxPage)
					scannerObjectCurrentPage++;
				else
					scannerObjectCurrentPage = 1;
				
				objectsRefresh();
				scannerWriteContainerReset();
			}
			else if(cmd.endsWith("object.rewind"))
			{
				// Change the Page
				if (scannerObjectCurrentPage > 1)
					scannerObjectCurrentPage--;
				else
					scannerObjectCurrentPage = scannerObjectMaxPage;
				
				objectsRefresh();
				scannerWriteContainerReset();
			}
			else if (cmd.endsWith("forward"))
			{
				// Change the page
				if (scannerPropertiesCurrentPage < scannerPropertiesMaxPage)
					scannerPropertiesCurrentPage++;
				else
					scannerPropertiesCurrentPage = 1;
				
				propertiesRefresh();
				scannerWriteContainerReset();
			}
			else if(cmd.endsWith("rewind"))
			{
				// Change the Page
				if (scannerPropertiesCurrentPage > 1)
					scannerPropertiesCurrentPage--;
				else
					scannerPropertiesCurrentPage = scannerPropertiesMaxPage;
				
				propertiesRefresh();
				scannerWriteContainerReset();
			}
			else if (cmd.endsWith("device.select"))
			{
				// Select a device to scan / write

				// Call BACnet method
				bacnet = BACnet.getInstance(selectedServerName);

				Integer selectedNumber = Integer.parseInt(param);
				List<HashMap<String, Object>> gDevice = bacnet.getAllDevices().get("scannerAdded");

				// Modify the param passed to the BACnet method
				Integer id = (Integer)gDevice.get(10 * (scannerDeviceCurrentPage - 1) + selectedNumber).get("id");
				param = String.valueOf(id);

				// Close the Device Selector
				scannerDeviceDiscoveryMode = false;
				uiSet(PREFIX + ".device.selector", "visible", "false");
			}
			else if (cmd.endsWith("object.select"))
			{
				// Select an Object

				// Call BACnet method
				bacnet = BACnet.getInstance(selectedServerName);
				Vector<String> plcObjects = bacnet.getAllObjects();

				// Modify the param passed to the BACnet method
				param = plcObjects.elementAt(20 * (scannerObjectCurrentPage - 1) + Integer.parseInt(param));

				scannerWriteContainerReset();
			}
			else if (cmd.endsWith("select"))
			{
				// Select a Property

				// Modify the param passed to the BACnet method
				int propPerPage = 20;
				int pageIndex = propPerPage * (scannerPropertiesCurrentPage - 1);
				int index = pageIndex + Integer.parseInt(param);

				// Call to BACnet Method getAllProperties
				bacnet = BACnet.getInstance(selectedServerName);
				List<HashMap<String, Object>> plcProperties = bacnet.getAllProperties();
				HashMap<String, Object> el = plcProperties.get(index);
				String objectNameDotProperty =  (String)el.get("name");

				// object name have index?
				String[] parts = objectNameDotProperty.split("[.]");
				int indexpos = parts[2].indexOf('[');

				if ((Boolean)el.get("writable"))
				{
					// Activate the writer visual
					uiSet(PREFIX + ".write", "blink", "false");

					// Fill the writer elements
					String value = (String)el.get("value");
					uiSet(PREFIX + ".object.type", "value", parts[0]);
					uiSet(PREFIX + ".object.id", "value", parts[1]);
					if(!value.equals("..."))
						uiSet(PREFIX + ".object.value", "value", value);
					else
						uiSet(PREFIX + ".object.value", "value", "");
					uiSet(PREFIX + ".object.priority", "value", "");
					if (indexpos == -1) // index not exists
					{
						uiSet(PREFIX + ".object.name", "value", parts[2]);
						uiSet(PREFIX + ".object.index", "value", "");
					}
					else
					{
						uiSet(PREFIX + ".object.name", "value", parts[2].substring(0, indexpos));
						uiSet(PREFIX + ".object.index", "value", parts[2].substring(indexpos + 1, parts[2].length() - 1));
					}
				}
				else
				{
					// Deactivate the writer visual
					uiSet(PREFIX + ".write", "blink", "fast");
					scannerWriteContainerReset();
				}
			}

			// Utilities done check for extended command
			return BACnet.getInstance(selectedServerName).utilCommands(cmd.substring(PREFIX.length() + 1), param, null);

		}
		catch (Exception e)
		{
			log( LOG_ERROR, "error processing command: " + cmd + " = " + param);
			return "!error";
		}
	}

	/*
	 * userSubmit
	 *
	 * Method called by user interface when the submit button is activated.
	 *
	 */
	public static String userSubmit(String session,String userid, String cmd, HashMap<String, String> formValues)
	{
		try
		{

			String deviceId =null;
			int time;

			BACnet bacnet;

			// Check if the command is for me

			if (!cmd.startsWith(PREFIX))
				return null;

			if (cmd.endsWith("browse"))
			{
				selectedServerName = formValues.get(PREFIX + ".browse.server.id");

				deviceId = formValues.get(PREFIX + ".browse.device.id");
				if((deviceId!=null) && (deviceId.length()>0))
				{
					// Close the Device Selector
					uiSet(PREFIX + ".device.selector", "visible", "false");
					// Activate the device discovery mode
					scannerDeviceDiscoveryMode = true;

					// try to make a valid Device ID.
					try
					{
						int deviceIdInteger = Integer.parseInt(deviceId);
						if(deviceIdInteger < 0)
						{
							uiSet(PREFIX + ".browse.device.id", "value", "");
						}
					}
					catch(Exception ex)
					{
						uiSet(PREFIX + ".browse.device.id", "value", "");
					}
				}


				try
				{
					time = Integer.parseInt(formValues.get(PREFIX + ".browse.time"));

					if(time > 0)
						scannerTimeInterval = time;
					else
						scannerTimeInterval = 0;
				}
				catch(Exception ex)
				{
					scannerTimeInterval = 0;
				}

				if (scannerTimeInterval == 0)
				{
					uiSet(PREFIX + ".browse.time", "value", "");
					uiSet(PREFIX + ".browse", "blink", "false");
				}
				else
				{
					uiSet(PREFIX + ".browse", "blink", "fast");
				}

				if(scannerDeviceDiscoveryMode)
				{
					scannerDeviceDiscoveryMode = false;
					uiSet(PREFIX + ".device.selector", "visible", "false");
				}
				else
				{
					scannerDeviceDiscoveryMode = true;
					uiSet(PREFIX + ".device.selector", "visible", "true");
				}


				//Reset BACnet browser
				bacnet = BACnet.getInstance(selectedServerName);
				bacnet.utilCommands("browser.reset", null, null);

				scannerWriteContainerReset();
			}


			return BACnet.getInstance(selectedServerName).utilCommands(cmd.substring(PREFIX.length() + 1), null, formValues);
		}
		catch (Exception e)
		{
			log(LOG_ERROR,"error processing submit command: " + cmd);
			return "!error";
		}
	}

	/*
	 * scannerWriteContainerReset
	 *
	 * Reset the write PANEL
	 *
	 */
	private static void scannerWriteContainerReset()
	{
		uiSet(PREFIX + ".object.type", "value", "");
		uiSet(PREFIX + ".object.id", "value", "");
		uiSet(PREFIX + ".object.value", "value", "" );
		uiSet(PREFIX + ".object.name", "value", "");
		uiSet(PREFIX + ".object.index", "value", "");
		uiSet(PREFIX + ".object.priority", "value", "");
	}

	/*
	 * devicesRefresh
	 *
	 * Call the getAllDevices method and show the current page of devices.
	 */
	public static void devicesRefresh()
	{
		//Call the BACnet method getAllDevices
		BACnet bacnet = BACnet.getInstance(selectedServerName);

		List<HashMap<String, Object>> gDevices = bacnet.getAllDevices().get("scannerAdded");

		scannerDeviceMaxPage = (int)Math.ceil(gDevices.size() / 10.0);

		// Change the max page indicator
		if(scannerDeviceCurrentPage == 0)
		{
			uiSet(PREFIX + ".device.pagenumber", "value", "- / -");
			uiSet(PREFIX + ".device.pagenumber", "blink", "fast");
		}
		else
		{
			if(scannerDeviceMaxPage == 0) // is 0 when no devices are found
			{
				uiSet(PREFIX + ".device.pagenumber", "value", "/");
				uiSet(PREFIX + ".device.pagenumber", "blink", "false");
			}
			else
			{
				uiSet(PREFIX + ".device.pagenumber", "value", "" + scannerDeviceCurrentPage + " / " + scannerDeviceMaxPage);
				uiSet(PREFIX + ".device.pagenumber", "blink", "false");
			}

		}

		int devPerPage = 10;

		for(int i = 0; i < devPerPage; i++)
		{
			int index = i + ((scannerDeviceCurrentPage - 1) * devPerPage);
			if((scannerDeviceCurrentPage != 0) && (index < gDevices.size()))
			{
				HashMap<String, Object> el = gDevices.get(index);

				uiSet(PREFIX + ".device.id." + i, "value", String.valueOf(el.get("id")));
				uiSet(PREFIX + ".device.vendor." + i,"value",String.valueOf(el.get("vendor")));
				uiSet(PREFIX + ".device.ip." + i,"value",String.valueOf(el.get("address")));
			}
			else
			{
				uiSet(PREFIX + ".device.id." + i, "value","");
				uiSet(PREFIX + ".device.vendor." + i,"value","");
				uiSet(PREFIX + ".device.ip." + i,"value","");
			}
		}
	}

	/*
	 * objectsRefresh
	 *
	 * Call the getAllObjects method and show the current page of objects.
	 */
	public static void objectsRefresh()
	{
		//Call the BACnet method getAllObjects
		BACnet bacnet = BACnet.getInstance(selectedServerName);
		Vector<String> plcObjects = bacnet.getAllObjects();

		scannerObjectMaxPage = (int)Math.ceil(plcObjects.size() / 20.0);

		// Change the max page indicator
		if(scannerObjectCurrentPage == 0)
		{
			uiSet(PREFIX + ".object.pagenumber", "value", "- / -");
			uiSet(PREFIX + ".object.pagenumber", "blink", "fast");
		}
		else
		{
			if(scannerObjectMaxPage == 0) // is 0 when no points are found
			{
				uiSet(PREFIX + ".object.pagenumber", "value", "/");
				uiSet(PREFIX + ".object.pagenumber", "blink", "false");
			}
			else
			{
				uiSet(PREFIX + ".object.pagenumber", "value", "" + scannerObjectCurrentPage + " / " + scannerObjectMaxPage);
				uiSet(PREFIX + ".object.pagenumber", "blink", "false");
			}

		}

		int objPerPage = 20;

		for(int i = 0; i < objPerPage; i++)
		{
			int index = i + ((scannerObjectCurrentPage - 1) * objPerPage);
			if((scannerObjectCurrentPage != 0) && (index < plcObjects.size()))
				uiSet(PREFIX + ".object." + i, "value", plcObjects.elementAt(index));
			else
				uiSet(PREFIX + ".object." + i, "value", "");
		}
	}

	/*
	 * propertiesRefresh
	 *
	 * Call the getAllProperties method and show the current page of properties.
	 */
	public static void propertiesRefresh()
	{
		//Call to BACnet Method getAllProperties
		BACnet bacnet = BACnet.getInstance(selectedServerName);
		List<HashMap<String, Object>> plcProperties = bacnet.getAllProperties();

		scannerPropertiesMaxPage = (int)Math.ceil(plcProperties.size() / 20.0);
		//Change the max page indicator
		if(scannerPropertiesCurrentPage == 0)
		{
			uiSet(PREFIX + ".pagenumber", "value", "- / -");
			uiSet(PREFIX + ".pagenumber", "blink", "fast");
		}
		else
		{
			if(scannerPropertiesMaxPage == 0) // is 0 when no points are found
			{
				uiSet(PREFIX + ".pagenumber", "value", "/");
				uiSet(PREFIX + ".pagenumber", "blink", "false");
			}
			else
			{
				uiSet(PREFIX + ".pagenumber", "value", "" + scannerPropertiesCurrentPage + " / " + scannerPropertiesMaxPage);
				uiSet(PREFIX + ".pagenumber", "blink", "false");
			}
		}

		int proPerPage = 20;

		for(int i = 0; i < proPerPage; i++)
		{
			int index = i + ((scannerPropertiesCurrentPage - 1) * proPerPage);
			if((scannerPropertiesCurrentPage != 0) && (index < plcProperties.size()))
			{
				HashMap<String, Object> el = plcProperties.get(index);

				uiSet(PREFIX + ".name." + i, "value", (String)el.get("name"));
				uiSet(PREFIX + ".value." + i,"value", (String)el.get("value"));

				// Bold
				if((Boolean)el.get("writable"))
				{
					uiSet(PREFIX + ".name." + i, "weight", "bolder");
					uiSet(PREFIX + ".value." + i, "weight", "bolder");
				}
				else
				{
					uiSet(PREFIX + ".name." + i, "weight", "normal");
					uiSet(PREFIX + ".value." + i, "weight", "normal");
				}
			}
			else
			{
				uiSet(PREFIX + ".name." + i, "value","");
				uiSet(PREFIX + ".value." + i, "value", "");
				uiSet(PREFIX + ".name." + i, "weight", "normal");
				uiSet(PREFIX + ".value." + i, "weight", "normal");
			}
		}
	}

	/*
	 * resetObjectsPages
	 *
	 * Reset the paging variables for the Objects View Container.
	 */
	public static void resetObjectsPages()
	{
		scannerObjectMaxPage = 0;
		scannerObjectCurrentPage = 1;
	}

	/*
	 * resetPropertiesPages
	 *
	 * Reset the paging variables for the Properties View Container.
	 */
	public static void resetPropertiesPages()
	{
		scannerPropertiesCurrentPage = 1;
		scannerPropertiesMaxPage = 0;
	}

	/*
	 * heartbeatRefresh
	 *
	 * Check IF the auto refresh time interval expired and
	 * send the heartbeat command to the BACnet server if necessary.
	 */
	public static void heartbeatRefresh()
	{
		BACnet bacnet;

		if (scannerTimeInterval > 0)
		{
			// Verify if the time elapse was reach
			long nowNanoSec =  System.nanoTime();
			long elapsedNanoSec = (nowNanoSec - scannerRefreshTimestamp);

			if(elapsedNanoSec >= (scannerTimeInterval * 1000000000L))
			{
				bacnet = BACnet.getInstance(selectedServerName);
				bacnet.utilCommands("heartbeat", null, null);

				scannerRefreshTimestamp = System.nanoTime();
			}
		}
	}

	/*
	 * Log
	 *
	 * Write log messages
	 */
	private static void log(int log, String message)
	{
		switch(log)
		{
			case LOG_ERROR:
				errorLog("[BACNET UTIL] Error | " + message);
				break;
			case LOG_VERBOSE:
				if(Configuration.verboseLog)
					messageLog("[BACNET UTIL]  Verbose | " + message);
				break;
			case LOG_WARNING:
				messageLog("[BACNET UTIL] Warning | " + message);
				break;
			case LOG_MESSAGE:
				messageLog("[BACNET UTIL] Message | " + message);
				break;
		}
	}
}
