package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.bluetooth.LocalDevice;

import org.junit.jupiter.api.AfterEach;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import quaraNor.QuaraNor;

/**
 * Runs the program's jobs against the monitor stand-in of stubs/ on BlueCove's
 * emulator, which this JVM hosts.
 */
class RunTest
{
	private Process standIn;

	@BeforeAll
	static void startEmulator() throws Exception
	{
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistry", "true");
		System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
		LocalDevice.getLocalDevice();
		LogManager.getLogger(); // logs go to the console, not to the output run() captures
	}

	@AfterEach
	void stopStandIn() throws Exception
	{
		if (standIn != null)
		{
			standIn.destroy();
			standIn.waitFor();
		}
	}

	private void startStandIn(String kind, String... lines) throws Exception
	{
		stopStandIn();
		Path file = Files.write(Files.createTempFile(kind, ".txt"), List.of(lines));
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dbluecove.stack=emulator", "stubs/MonitorStandIn.java", kind,
				file.toString()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
		while (!out.readLine().contains("stand-in ready"))
			;
	}

	private static String run(String... args) throws Exception
	{
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Run prints to System.out, so it is swapped for a buffer and restored even when main
		// throws.
		System.setOut(new PrintStream(out));
		try
		{
			Run.main(args);
		} finally
		{
			System.setOut(console);
		}
		return out.toString();
	}

	@Test
	void downloadBPM() throws Exception
	{
		startStandIn("BPM", "version T1", "profile 1 1970-01-02 0", "reading 2026-01-02 03:04:05 128/80 60",
				"reading 2026-02-03 04:05:06 119/77 70");
		String all = run("--download", "BPM", "all");
		assertTrue(all.contains("2026-01-02 03:04:05 systolic 128 mmHg, diastolic 80 mmHg, pulse 60 /min"), all);
		assertTrue(all.contains("2026-02-03 04:05:06 systolic 119 mmHg, diastolic 77 mmHg, pulse 70 /min"), all);
		// Without "all" only the newest reading is printed; index 0 is the oldest.
		String last = run("--download", "BPM");
		assertTrue(last.contains("systolic 119"), last);
		assertFalse(last.contains("systolic 128"), last);

		startStandIn("BPM", "reading 2026-01-02 03:04:05 128/80 60"); // answers VER and GPD without OK
		// The download must still print the reading when those answers are all zeros.
		assertTrue(run("--download", "BPM").contains("systolic 128"));
	}

	@Test
	void downloadBCM() throws Exception
	{
		// Height 170.5 is packed as 1705 tenths, low byte first, and read back as 1705 / 10.0;
		// 81.7 kg travels the same way through chars 9 and 10.
		startStandIn("BCM", "version T2", "profile 1980-01-02 1 170.5",
				"reading 2026-03-04 05:06:07 81.7 25.3 9 30.1 28.1 1702 52");
		String all = run("--download", "BCM", "all");
		assertTrue(all.contains("2026-03-04 05:06:07 weight 81.7 kg, body fat 25.3 %, visceral fat 9, "
				+ "skeletal muscle 30.1 %, BMI 28.1, resting metabolism 1702 kcal, body age 52"), all);
	}

	@Test
	void connect() throws Exception
	{
		startStandIn("BPM", "version T1", "profile 1 1970-01-02 0");
		assertFalse(new QuaraNor(QuaraNor.Devices.BCM).connectToDevice());
		assertTrue(new QuaraNor(QuaraNor.Devices.BPM).connectToDevice());
	}

	@Test
	void server() throws Exception
	{
		// Run.main returns here while the server keeps listening on port 8000, where get() sends
		// its requests.
		run("--server");
		assertEquals(204, get("/BPM/download").statusCode()); // no monitor within 30 s
		startStandIn("BPM", "version T1", "profile 1 1970-01-02 0", "reading 2026-01-02 03:04:05 130/85 61");
		Thread.sleep(3000); // the monitor is on before the next request
		HttpResponse<String> download = get("/BPM/download/all");
		assertEquals(200, download.statusCode());
		assertEquals("[{\"systolic\":130,\"diastolic\":85,\"pulse\":61,\"dateTime\":\"2026-01-02 03:04:05\"}]",
				download.body());
		assertEquals(400, get("/XYZ/download").statusCode());
		assertEquals(501, get("/BPM/upload").statusCode());
	}

	private static HttpResponse<String> get(String path) throws Exception
	{
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:8000" + path)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void noDevice() throws Exception
	{
		// --connect names no device, so Run prints its usage text.
		assertTrue(run("--connect").contains("usage:"));
	}
}
