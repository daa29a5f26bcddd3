/*
 * Entry point that either serves downloads over HTTP or runs one command-line action against a
 * blood pressure or body composition monitor. With --server, an HttpServer on port 8000 hands
 * every request to BPMDownloadHandler, which reads the device and options from the URL path and
 * replies with the measurements as JSON. Otherwise the second argument names the device, and
 * --connect or --download runs once. Both modes share download(), which waits for the device to
 * connect and then reads its version, profile, count and measurements in that order before ending
 * the transmission.
 */
package application;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quaraNor.QuaraNor;
import quaraNor.dataObjects.Measurement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main Class to be executed.
 */
public class Run
{
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * @param args Array of command line arguments. Available commands<br/>
	 * --connect <br/> --download <br/> --server
	 */
	public static void main(String[] args) throws IOException
	{
		// Flags are matched anywhere in the list, but the device must sit at position 1, e.g.
		// "--download BPM all".
		List<String> argList = Arrays.asList(args);

		if (argList.contains("--server"))
		{
			LOGGER.info("Initiating HTTP server");
			// A backlog of 1 queues at most one pending connection.
			HttpServer server = HttpServer.create(new InetSocketAddress(8000), 1);
			server.createContext("/", new BPMDownloadHandler());
			server.setExecutor(null); // Default thread configuration
			server.start();
		}
		else // Command line mode
		{
			QuaraNor.Devices dev = null;

			try
			{
				// Fewer than two arguments throw IndexOutOfBoundsException and an unknown or
				// lowercase name throws IllegalArgumentException; both end in usage.
				dev = QuaraNor.Devices.valueOf(argList.get(1));
			} catch (Exception e)
			{
				LOGGER.info("No Device specified");
				printUsage();
				return;
			}

			QuaraNor omBT = new QuaraNor(dev);

			// --connect is checked first, so passing both flags only connects.
			if (argList.contains("--connect"))
			{
				connect(omBT);
			}
			else if (argList.contains("--download"))
			{
				List<Measurement> measurements = download(omBT, argList.contains("all"), argList.contains("auto_upload"));
				for(Measurement measurement : measurements)
				{
					System.out.println(measurement.toString());
				}
			}
			else
			{
				printUsage();
			}
		}
	}

	private static void printUsage()
	{
		System.out.println("usage:");
		System.out.println("  quaraNor.jar [command] [BPM|BCM] [option]");
		System.out.println("command: Download type.");
		System.out.println("   --connect : configure a paired BP monitor to comunicate with this machine");
		System.out.println("   --download : download all readings");
		System.out.println("   --server : start HTTP server as proxy for BT communication (no [BPM|BCM] specification required)");
		System.out.println("option: Can only be used when downloading");
		System.out.println("    all : Download all readings (by default only last reading is transferred");
		System.out.println("    auto_upload : Enable automatic upload after next measurement");
	}

	private static List<Measurement> download(QuaraNor omBT, boolean all, boolean autoUpload)
	{
		List<Measurement> data = new ArrayList<>();

		// Waits up to 30000 ms for the monitor to connect to the local RFCOMM server; it does not
		// scan for the device.
		omBT.waitForConnection(30000);

		// If no device connected in time, an empty list is returned.
		if (omBT.isConnected())
		{
			LOGGER.info("version : " + omBT.getVersion());
			omBT.getProfileData();
			int count = omBT.getMeasurementCount(false);
			LOGGER.info("Total Measurements : " + count);
			int first = 0;
			if (!all)
			{
				// With count 5, first is 4 and only index 4 is fetched; with count 0 the loop
				// never runs.
				first = Math.max(count - 1, 0); // the last reading has the highest index
			}
			for (int i = first; i < count; i++)
			{
				Measurement measurement = omBT.getMeasurement(i);
				// A null means the device did not answer "OK" for that index, so the reading is
				// skipped.
				if (measurement != null)
					data.add(measurement);
			}
			if (autoUpload)
				omBT.sendAutoTransmissionCommand();
			omBT.endTransmission();
		}
		return data;
	}

	private static void connect(QuaraNor omBT)
	{
		// The transmission is ended only if the scan and connection succeeded.
		if (omBT.connectToDevice())
		{
			omBT.endTransmission();
		}
	}

	/**
	 * Class for processing Http request. Returns JSON format of measurements on
	 * "download" action, with options "all" and "auto". Returns "501
	 * NOT_IMPLEMENTED" on other actions
	 *
	 */
	static class BPMDownloadHandler implements HttpHandler
	{
		@Override
		public void handle(HttpExchange t) throws IOException
		{
			Gson gson = new Gson();
			// "/BPM/download/all" becomes ["BPM", "download", "all"]; a bare "/" gives [""], which
			// fails valueOf and yields 400.
			List<String> args = Arrays.asList(t.getRequestURI().getPath().replaceAll("^/", "").split("/"));

			LOGGER.trace("Request : " + args);
			QuaraNor.Devices dev = null;

			try
			{
				dev = QuaraNor.Devices.valueOf(args.get(0));
			} catch (Exception e)
			{
				LOGGER.info("No Device specified");
				t.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, -1);
				t.close();
				return;
			}

			if (args.size() >= 2 && args.get(1).equals("download"))
			{
				boolean downloadAll = args.contains("all");
				// Options may appear anywhere in the path; the HTTP option is "auto", not
				// "auto_upload".
				boolean autoUpload = args.contains("auto");
				QuaraNor omBT = new QuaraNor(dev);
				List<Measurement> measurements = Run.download(omBT, downloadAll, autoUpload);

				OutputStream os = t.getResponseBody();

				// Headers must be added before sendResponseHeaders, which commits them.
				t.getResponseHeaders().add("Access-Control-Allow-Origin", "*"); // Add CORS to browsers

				if (measurements.isEmpty())
				{
					LOGGER.info("No data, sending HTTP/204");
					// A length of -1 tells HttpServer there is no body.
					t.sendResponseHeaders(HttpURLConnection.HTTP_NO_CONTENT, -1);
				} else
				{
					String response = gson.toJson(measurements);
					LOGGER.info("Sending : " + response);
					t.sendResponseHeaders(HttpURLConnection.HTTP_OK, response.length());
					os.write(response.getBytes());
				}

				t.close();
			}
			else
			{
				LOGGER.info("No valid action specified, only 'download' supported");
				t.sendResponseHeaders(HttpURLConnection.HTTP_NOT_IMPLEMENTED, -1);
				t.close();
			}
		}
	}
}
