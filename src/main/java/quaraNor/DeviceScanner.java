/*
 * Finds a nearby Bluetooth device by its friendly name and returns the connection URL of one of
 * its services. scanForConnectionURL runs two asynchronous JSR-82 phases, a device inquiry and
 * then a service search, and after starting each it blocks in waitForLock. The callbacks, run by
 * the Bluetooth stack, store the matching device or URL and set completed under lock to wake it.
 * The method is synchronized, so scans on the shared instance run one at a time.
 */
package quaraNor;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceScanner implements DiscoveryListener
{
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Shared between the scanning thread and the stack's callback thread; completed is read and
	 * written only while holding lock.
	 */
	private Object lock = new Object();
	private boolean completed = false;

	private RemoteDevice selectedDevice = null;
	private String selectedDeviceName = null;

	private String connectionURL = null;

	private static DeviceScanner instance = null;

	private DeviceScanner()
	{

	}

	public static DeviceScanner getInstance()
	{
		if (instance == null)
		{
			instance = new DeviceScanner();
		}

		return instance;
	}

	@Override
	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod)
	{
		String name;
		try
		{
			// Passing true asks the remote device for its name; an IOException skips this device.
			name = btDevice.getFriendlyName(true);
			LOGGER.trace("Device found : " + name);

			// Exact, case-sensitive match; if several devices match, the last one found wins.
			if (name.equals(selectedDeviceName))
			{
				selectedDevice = btDevice; // asign the found device
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void servicesDiscovered(int transID, ServiceRecord[] servRecord)
	{
		if (servRecord != null && servRecord.length > 0)
		{
			// Only the first record is used, and the URL requires authentication and encryption.
			connectionURL = servRecord[0].getConnectionURL(ServiceRecord.AUTHENTICATE_ENCRYPT, false);
			LOGGER.trace("Active service : " + connectionURL);
		}
		// The wait ends on the first batch of records as well as on search completion.
		synchronized (lock)
		{
			completed = true;
			lock.notify();
		}
	}

	@Override
	public void serviceSearchCompleted(int transID, int respCode)
	{
		synchronized (lock)
		{
			completed = true;
			lock.notify();
		}
	}

	@Override
	public void inquiryCompleted(int discType)
	{
		synchronized (lock)
		{
			completed = true;
			lock.notify();
		}
	}

	private void waitForLock()
	{
		try
		{
			synchronized (lock)
			{
				// The loop covers spurious wakeups and a notify sent before wait starts.
				while (!completed)
					lock.wait();
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

	}

	public synchronized String scanForConnectionURL(String deviceName, String serviceUUID)
	{
		selectedDeviceName = deviceName;

		LocalDevice localDevice;
		try
		{
			localDevice = LocalDevice.getLocalDevice();
		} catch (BluetoothStateException e)
		{
			LOGGER.error("No local device found.");
			return null;
		}

		DiscoveryAgent agent = localDevice.getDiscoveryAgent();

		LOGGER.info("Starting device inquiry...");
		try
		{
			// Reset before starting, since a callback may fire at once and the previous phase left
			// it true.
			completed = false;
			agent.startInquiry(DiscoveryAgent.GIAC, this);

		} catch (BluetoothStateException e)
		{
			LOGGER.error("Failed to do device inquiry.");
			return null;
		}

		waitForLock();

		LOGGER.info("Device Inquiry Completed. ");

		if (selectedDevice == null)
		{
			LOGGER.error("Device not found.");
			return null;
		}

		UUID[] uuidSet = new UUID[1];
		// true marks the string as a short 16-bit UUID.
		uuidSet[0] = new UUID(serviceUUID, true); // 0003 = RFCOMM_SERVICE

		LOGGER.info("Searching for service...");
		try
		{
			completed = false;
			// A null attribute set requests only the default attributes.
			agent.searchServices(null, uuidSet, selectedDevice, this);
		} catch (BluetoothStateException e)
		{
			LOGGER.error("Failed to do serice inquiry on " + selectedDevice.getBluetoothAddress());
			return null;
		}

		waitForLock();

		if (connectionURL == null)
		{
			LOGGER.error("Device does not support given Service.");
		}

		// Null when no service record arrived.
		return connectionURL;
	}

}
