// Stand-in for the HEM-7081-IT blood pressure and HBF-206IT body composition monitors, which this
// machine does not have. It is not the monitors' code: it runs on BlueCove's emulator and answers the
// program's commands from a readings file, in the layout documented in quaraNor.dataObjects.Measurement.
// Start: java -cp target/quaraNor.jar -Dbluecove.stack=emulator stubs/MonitorStandIn.java BPM|BCM FILE

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import quaraNor.QuaraNor;

public class MonitorStandIn
{
	private static boolean bpm;
	private static byte[] version;
	private static byte[] profile;
	private static List<byte[]> readings = new ArrayList<>();

	/**
	 * @param args BPM or BCM, and the readings file
	 */
	public static void main(String[] args) throws Exception
	{
		bpm = args[0].equals("BPM");
		System.setProperty("bluecove.deviceID", bpm ? "1" : "2"); // named in stubs/bluecove.emulator.properties
		for (String line : Files.readAllLines(Path.of(args[1])))
		{
			String[] word = line.trim().split("\\s+", 2);
			if (word[0].equals("version"))
				version = word[1].getBytes(StandardCharsets.ISO_8859_1);
			else if (word[0].equals("profile"))
				profile = pack(word[1], bpm ? "1y111" : "y111t", 1900);
			else if (word[0].equals("reading"))
				readings.add(pack(word[1], bpm ? "y11111111" : "y11111tt1tt21", 2000));
		}

		LocalDevice device = LocalDevice.getLocalDevice();
		StreamConnectionNotifier pairing = (StreamConnectionNotifier) Connector
				.open("btspp://localhost:" + new UUID("5eb1a7f0c1e24b7d9a3c4d2e1f000001", false) + ";name=" + args[0]);
		System.out.println(device.getFriendlyName() + " stand-in ready at " + device.getBluetoothAddress());
		new Thread(() -> {
			while (true)
				try
				{
					serve(pairing.acceptAndOpen(), "");
				} catch (IOException e)
				{
					System.out.println("Pairing session failed: " + e);
				}
		}).start();

		// Upload: connect to the program's RFCOMM server whenever it waits for a device
		DiscoveryAgent agent = device.getDiscoveryAgent();
		while (true)
			try
			{
				String url = agent.selectService(new UUID(QuaraNor.RFCOMM_SERVICE, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
				if (url != null)
				{
					serve((StreamConnection) Connector.open(url), "READY");
					Thread.sleep(1000); // the program closes its server 0.5 s after TOK
				}
			} catch (IOException e)
			{
				System.out.println("Upload session failed: " + e);
			}
	}

	/**
	 * Answers the commands on a connection until TOK, then closes it.
	 */
	private static void serve(StreamConnection connection, String greeting) throws IOException
	{
		try (DataInputStream in = connection.openDataInputStream(); OutputStream out = connection.openOutputStream())
		{
			out.write(greeting.getBytes(StandardCharsets.ISO_8859_1));
			byte[] command = new byte[5];
			for (in.readFully(command); command[0] != 'T'; in.readFully(command))
			{
				out.write(switch (new String(command, 0, 3, StandardCharsets.ISO_8859_1))
				{
					case "VER" -> answer(15, version);
					case "GPD" -> answer(bpm ? 13 : 12, profile);
					case "GDN" -> answer(8, new byte[] { 0, (byte) readings.size(), 0, (byte) readings.size() });
					case "GMD" -> {
						int index = in.readUnsignedByte(); // byte 5 of the command
						in.readByte();
						yield answer(bpm ? 17 : 34, readings.get(index));
					}
					case "GAT" -> {
						System.out.println("Auto transmission asked for");
						yield answer(5, new byte[] { 1 });
					}
					default -> throw new IOException("Unknown command " + Arrays.toString(command));
				});
				out.flush();
			}
			System.out.println("TOK from " + RemoteDevice.getRemoteDevice(connection).getBluetoothAddress() + ", session ended");
		} finally
		{
			connection.close();
		}
	}

	/**
	 * @return "OK", 0, the data, zeros up to the length, and the XOR checksum;
	 * zeros, without "OK", when the readings file has no such data
	 */
	private static byte[] answer(int length, byte[] data)
	{
		byte[] answer = new byte[length];
		if (data == null)
			return answer;
		answer[0] = 'O';
		answer[1] = 'K';
		System.arraycopy(data, 0, answer, 3, data.length);
		for (int i = 2; i < length - 1; i++)
			answer[length - 1] ^= answer[i];
		return answer;
	}

	/**
	 * Packs the values of a line as layout says: 1 one byte, y a year less
	 * yearBase in one byte, 2 two bytes, t two bytes in tenths.
	 */
	private static byte[] pack(String line, String layout, int yearBase)
	{
		String[] value = line.split("[\\s:/-]+");
		ByteBuffer bytes = ByteBuffer.allocate(2 * layout.length()).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < layout.length(); i++)
			switch (layout.charAt(i))
			{
				case '1' -> bytes.put((byte) Integer.parseInt(value[i]));
				case 'y' -> bytes.put((byte) (Integer.parseInt(value[i]) - yearBase));
				case '2' -> bytes.putShort((short) Integer.parseInt(value[i]));
				default -> bytes.putShort((short) Math.round(Double.parseDouble(value[i]) * 10));
			}
		return Arrays.copyOf(bytes.array(), bytes.position());
	}
}
