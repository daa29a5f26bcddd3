package quaraNor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import quaraNor.dataObjects.BCMMeasurement;
import quaraNor.dataObjects.BCMProfile;
import quaraNor.dataObjects.BPMMeasurement;
import quaraNor.dataObjects.BPMProfile;
import quaraNor.dataObjects.Measurement;
import quaraNor.dataObjects.Profile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Communication class for Omron family of Bluetooth Blood Pressure monitors.
 */
public class QuaraNor
{
	private static final Logger LOGGER = LogManager.getLogger();
	// Command templates
	private static final byte[] CMD_VER = new byte[]
	{ 86, 69, 82, 48, 48 };
	private static final byte[] CMD_GPD = new byte[]
	{ 71, 80, 68, 48, 48 };
	private static final byte[] CMD_GDN = new byte[]
	{ 71, 68, 78, 48, 48 };
	private static final byte[] CMD_RMD = new byte[]
	{ 82, 77, 68, 48, 48 };
	private static final byte[] CMD_GCL = new byte[]
	{ 71, 67, 76, 48, 48 };
	private static final byte[] CMD_GAT = new byte[]
	{ 71, 65, 84, 48, 48 };
	/**
	 * getMeasurement writes the index into bytes 5 and 6 of this array itself, so it keeps the
	 * last requested index.
	 */
	private static final byte[] CMD_GMD_TPL = new byte[]
	{ 71, 77, 68, 0, 0, 0, 0 }; // trash data not clear
	private static final byte[] CMD_SCL_TPL = new byte[]
	{ 83, 67, 76, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static final byte[] CMD_SAT_TPL = new byte[]
	{ 83, 65, 84, 0, 0, 0 };

	private static final byte[] CMD_HLD = new byte[]
	{ 72, 76, 68, -1, -1 }; // trash data not clear
	private static final byte[] CMD_TOK = new byte[]
	{ 84, 79, 75, -1, -1 }; // trash data not clear
	private static final byte[] CMD_ERR = new byte[]
	{ 72, 76, 68, -1, -1 }; // trash data not clear

	/**
	 * 16-bit UUID, used both for the service search as client and for the local server.
	 */
	public static final String RFCOMM_SERVICE = "0003";

	private OutputStream outStream = null;
	private InputStream inStream = null;

	private Devices deviceType = null;

	private StreamConnectionNotifier streamConnNotifier;
	private StreamConnection connection;

	public enum Devices
	{
		/**
		 * These strings must equal the devices' Bluetooth friendly names exactly.
		 */
		BPM("HEM-7081-IT"), BCM("HBF-206IT");

		private String deviceString;

		private Devices(String devstr)
		{
			this.deviceString = devstr;
		}

		public String getDeviceString()
		{
			return deviceString;
		}
	}

	/**
	 * Handles communication with Bluetooth Omron monitors.
	 * Call connectToDevice or waitForConnection method to establish a
	 * connection.
	 *
	 * @param device Specification of device supported
	 */
	public QuaraNor(Devices device)
	{
		deviceType = device;
		if (deviceType == null)
		{
			LOGGER.info("No device selected");
		} else
		{
			LOGGER.info("Selected device : " + deviceType.getDeviceString());
		}
	}

	public boolean isConnected()
	{
		// Both connect paths set the streams back to null on failure, so this is false after any
		// failed attempt.
		return (inStream != null && outStream != null);
	}

	/**
	 * Waits for a device to connect
	 * @param timeout Timeout of connection attempt
	 */
	public void waitForConnection(int timeout)
	{
		LOGGER.trace("Starting Thread for BT Server...");
		Thread serverThread = new RFCOMM_Server();
		serverThread.start();
		try
		{
			// join returns after timeout ms even if the thread is still blocked.
			serverThread.join(timeout);
			if (serverThread.isAlive())
			{
				LOGGER.warn("Server timout, aborting connection");
				serverThread.interrupt();
				streamConnNotifier.close(); // ends acceptAndOpen, which ignores the interrupt
			}
		} catch (InterruptedException e)
		{
			LOGGER.warn("Server Thread interrupted...");
		} catch (IOException e)
		{
			LOGGER.warn("Failed to close the BT Server");
		}
	}

	/**
	 * Functionality for establishing a connection to a Blood pressure
	 * monitor specified in the constructor. The Bluetooth address has
	 * to exist, and be made pairable on the system
	 *
	 * @return true on success of established, false on failure
	 */
	public boolean connectToDevice()
	{
		if (deviceType == null)
		{
			return false;
		}

		String url = DeviceScanner.getInstance().scanForConnectionURL(deviceType.getDeviceString(), RFCOMM_SERVICE);

		if (url == null)
		{
			LOGGER.error("No suitable device found");
			return false;
		}

		try
		{
			connection = (StreamConnection) Connector.open(url);

			// prepare to send data
			outStream = connection.openOutputStream();
			inStream = connection.openInputStream();
		} catch (IOException e)
		{
			LOGGER.error("Failed to setup streamConnection");
			outStream = null;
			inStream = null;
			try
			{
				if (streamConnNotifier != null)
				{
					streamConnNotifier.close();
				}
			} catch (IOException e1)
			{
				LOGGER.trace("Connection was not yet opened before previous error");
			}
			streamConnNotifier = null;
			return false;
		}

		return true;
	}

	/*
	 * Public Functions for sending commands to device. Commands are defined
	 * by the CMD_* constants. To abstract system from endiness of system on
	 * which application runs, multiple byte datapoints are provided from device
	 * and from this class in little endian format. Conversion is expected in
	 * receiving class.
	 */

	/**
	 * Encapsulates outstream communication with device. Atributes
	 *
	 * @param command A private constant byte[] starting with "CMD_*"
	 * @param answerLength Length of answer. Reply is always prepended with
	 * "OK"
	 * @return char[] Response, including the "OK" reply. Error is caught and
	 * logged and method returns null on error. length of returned array is
	 * provided as expected answer length. Returns null if returned data was
	 * not OK.
	 */
	private char[] sendReceieve(byte[] command, int answerLength)
	{
		// For answerLength of 2 or less nothing is read and this zero-filled array is returned
		// without the OK check.
		char[] returnData = new char[answerLength];

		try
		{
			outStream.write(command);
		} catch (IOException e)
		{
			LOGGER.error("Failed to write to device.");
			return null;
		}
		// Give the device time to respond
		try
		{
			// Every command costs at least 500 ms; downloading 30 readings takes about 34
			// commands, roughly 17 seconds.
			Thread.sleep(500);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		if (answerLength > 2)
		{
			// readFully blocks until exactly answerLength bytes arrive; an early end of stream
			// throws and returns null.
			DataInputStream btReader = new DataInputStream(inStream);
			byte[] answer = new byte[answerLength];
			try
			{
				btReader.readFully(answer);
				// ISO-8859-1 maps each byte to one char of the same value 0–255, so binary fields
				// survive; byte -1 becomes char 255.
				returnData = new String(answer, StandardCharsets.ISO_8859_1).toCharArray();
			} catch (IOException e)
			{
				LOGGER.error("Failed to read from device.");
				return null;
			}
			LOGGER.trace(formatToString(returnData));

			if (returnData[0] != 'O' || returnData[1] != 'K')
			{
				return null;
			}

		}
		return returnData;
	}

	/**
	 * Writes char array to string in format: [XXX, XXX, XXX] with
	 * XXX representing either a readable character in the ASCII capital
	 * or lowercase alphabet or the decimal representation of the char.
	 *
	 * (Output is readable for ASCII OK response and interpreted as decimal)
	 *
	 * @param r input
	 * @return Sting representing values inside input char array.
	 */
	private String formatToString(char[] r)
	{
		String re = new String();

		re += "[";
		for (int i = 0; i < r.length; i++)
		{
			if (Character.isAlphabetic(r[i]))
				re += r[i] + ", ";
			else
				re += String.valueOf((r[i] & 0b11111111) + ", ");
		}
		re += "]";

		return re;
	}

	/**
	 * Returns the Bluetooth Firmware Version.
	 *
	 * @return String containing version, or null if the answer is not OK
	 */
	public String getVersion()
	{
		char[] answer = sendReceieve(CMD_VER, 15);
		if (answer == null)
			return null;
		// Chars 3 to 10, eight in all, of the 15-char answer.
		char[] answerParsed = Arrays.copyOfRange(answer, 3, 11);
		return String.copyValueOf(answerParsed);
	}

	/**
	 * Return a the profile for a connected Device. Returns null if device is not
	 * specified at class construction or implemented by profile classes, or if
	 * the answer is not OK.
	 *
	 * @return the profile of the device, or null
	 */
	public Profile getProfileData()
	{
		char[] a = null;
		Profile p = null;

		if (deviceType == Devices.BPM)
		{
			// Answer length depends on the device: 13 for BPM, 12 for BCM. With no device type,
			// nothing is sent and null is returned.
			a = sendReceieve(CMD_GPD, 13);
			if (a != null)
				p = new BPMProfile(a);
		} else if (deviceType == Devices.BCM)
		{
			a = sendReceieve(CMD_GPD, 12);
			if (a != null)
				p = new BCMProfile(a);
		}

		return p;
	}

	/**
	 * Device specific command. Provides measurement count, according to
	 * operation options
	 *
	 * @param indexFromStart true to retrieve index of measurement counted
	 * from start counted, false to retrieve measurement counted from end
	 * @return index of the count of measurements. at the start or the
	 * remaining measurements in the buffer according to parameter, 0 if the
	 * answer is not OK.
	 */
	public int getMeasurementCount(boolean indexFromStart)
	{
		int index;
		char[] answer = sendReceieve(CMD_GDN, 8);
		if (answer == null)
			return 0;
		if (indexFromStart)
		{
			// Each count is a single byte, so it lies in 0–255.
			index = answer[4];
		} else
		{
			index = answer[6];
		}
		// A failed request also gives 0, the same as a device with no readings.
		return index;
	}

	/**
	 * Returns a measurement corresponding to index. Returns null if the
	 * device type is not set or the answer is not OK
	 *
	 * @param index 0 indexed int, highest index is the most recent
	 * measurement
	 * @return An object extending Measurement
	 */
	public Measurement getMeasurement(int index)
	{
		byte[] command = CMD_GMD_TPL;
		// The cast keeps the low 8 bits, so index 300 is sent as 44.
		command[5] = (byte) index;
		command[6] = (byte) index;

		char[] a;
		Measurement m = null;

		if (deviceType == Devices.BPM)
		{
			// 17 answer bytes for BPM, 34 for BCM, each including the OK prefix.
			a = sendReceieve(command, 17);
			if (a != null)
				m = new BPMMeasurement(a);
		} else if (deviceType == Devices.BCM)
		{
			a = sendReceieve(command, 34);
			if (a != null)
				m = new BCMMeasurement(a);
		}

		return m;
	}

	/**
	 * Command sets the device to transfer new measurements automatically.
	 */
	public void sendAutoTransmissionCommand()
	{
		// The answer is read and checked but ignored.
		sendReceieve(CMD_GAT, 5);
	}

	/**
	 * Signals end of transmission by sending "TOK" command, and subsequently
	 * closing open connections.
	 * <p>
	 * If not followed by this method, BT connection on device or connected PC
	 * may get in a state where device is unable to connect.
	 */
	public void endTransmission()
	{
		// Length 0 sends the command without reading a reply. Any failure while closing skips the
		// remaining closes.
		sendReceieve(CMD_TOK, 0);
		try
		{
			inStream.close();
			outStream.close();
			connection.close();
			if (streamConnNotifier != null)
				streamConnNotifier.close();
		} catch (Exception e)
		{
			LOGGER.warn("Failed to close connection to device. Other side closed connection");
		}
	}

	/*
	 *
	 * Communication Implementing classes
	 *
	 */

	/**
	 * RFCOMM server thread that waits for the device to connect and opens
	 * the streams.
	 */
	private class RFCOMM_Server extends Thread
	{
		@Override
		public void run()
		{
			// false means a short UUID; the URL registers a serial-port service named RFCOMM.
			UUID uuid = new UUID(RFCOMM_SERVICE, false);
			String url = "btspp://localhost:" + uuid + ";name=" + "RFCOMM";

			try
			{
				streamConnNotifier = (StreamConnectionNotifier) Connector.open(url);
				LOGGER.info("BT Server started. Waiting for clients to connect...");

				// Blocks until a device connects; waitForConnection closes the notifier to end
				// this on timeout.
				connection = streamConnNotifier.acceptAndOpen();

				outStream = connection.openOutputStream();
				inStream = connection.openInputStream();

				DataInputStream btReader = new DataInputStream(inStream);

				byte[] av = new byte[5];
				// The device sends 5 bytes after connecting; they are read and discarded here, or
				// the next command's readFully would take them as the start of its answer.
				btReader.readFully(av);
			} catch (Exception e)
			{
				LOGGER.warn("Exception while waiting for connection: " + e.getMessage());
				// Resetting the streams makes isConnected false after a failed or aborted wait.
				outStream = null;
				inStream = null;
				try
				{
					if (streamConnNotifier != null)
					{
						streamConnNotifier.close();
					}
				} catch (IOException e1)
				{
					LOGGER.trace("RFCOMM server was not started before previous warning");
				}

				streamConnNotifier = null;
			}

			LOGGER.trace("Shutting down thread");
		}
	}
}
