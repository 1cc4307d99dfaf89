/*
 * STAND-IN for the device side: the XBee gateway, the radio bricks and the base station 1-wire
 * bus. It is no part of the web application; it lets the application run on a machine without
 * radios. Start (after mvn package, in the project folder):
 *
 *     java stubs/DeviceStandIn.java [settings file, default target/classes/sensors.properties]
 *
 * It takes the folders from the settings file the application reads. Each command file the
 * application writes into filetrigger.dir.tobrick is moved to filetrigger.dir.tobrickprocessed and
 * answered by a result file in filetrigger.dir.frombrick whose name holds the correlation id (one
 * tab separated line). Two radios with 1-wire temperature sensors, an ADC input and the output
 * ports B0 and B1 are simulated, and the base station with two sensors, whose folders it keeps in
 * basestation.w1.dir as Linux lays them out (28-xxxxxxxxxxxx/w1_slave). Readings follow the clock;
 * the push sensors send theirs every few seconds. Like the gateway, it also writes the command it
 * took last into <docroot>msg_command.json and its last answer into <docroot>msg_event.json.
 * Each radio keeps its 16 direct rules as writeDRULE sends them and answers readDRULE with an RDRL
 * line in filetrigger.dir.brickconfig (layout at directRule).
 */

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DeviceStandIn {
	static final String COORDINATOR = "0013a20040000001";
	/** radio address -> its 1-wire sensors */
	static final Map<String, List<String>> RADIOS = new LinkedHashMap<>();
	static {
		RADIOS.put("0013a20040a4d791", List.of("28F97009060000D5", "28AA1B2C3D4E5F60"));
		RADIOS.put("0013a20040a09940", List.of("2810203040506070"));
	}
	static final List<String> PORTS = List.of("B0", "B1", "ADC0");
	static final List<String> BASESTATION_SENSORS = List.of("28-0316a2798cff", "28-0416b3899d00");
	static final long PUSH_MS = 5000;

	/** "<radio>_<port>" -> value of the output port */
	static final Map<String, String> outputPorts = new LinkedHashMap<>();

	static File tobrick, processed, frombrick, brickconfig, w1dir, docroot;
	static long answers;

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "target/classes/sensors.properties")) {
			settings.load(in);
		}
		tobrick = folder(settings, "filetrigger.dir.tobrick");
		processed = folder(settings, "filetrigger.dir.tobrickprocessed");
		frombrick = folder(settings, "filetrigger.dir.frombrick");
		brickconfig = folder(settings, "filetrigger.dir.brickconfig");
		w1dir = folder(settings, "basestation.w1.dir");
		docroot = folder(settings, "docroot");
		System.out.println("DEVICE STAND-IN: commands from " + tobrick + ", answers to " + frombrick);
		long nextPush = 0;
		while (true) {
			File[] commands = tobrick.listFiles(f -> f.isFile() && !f.getName().startsWith("."));
			Arrays.sort(commands, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
			for (File command : commands) {
				try {
					handle(command);
				} catch (RuntimeException | IOException e) {
					System.out.println("COMMAND " + command.getName() + " FAILED: " + e);
				}
			}
			if (System.currentTimeMillis() >= nextPush) {
				push();
				nextPush = System.currentTimeMillis() + PUSH_MS;
			}
			Thread.sleep(300);
		}
	}

	static File folder(Properties settings, String key) {
		File folder = new File(settings.getProperty(key));
		folder.mkdirs();
		return folder;
	}

	/** "address command parameter(s) correlId timestamp" */
	static void handle(File file) throws IOException {
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		Files.move(file.toPath(), new File(processed, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		String[] f = lines.get(lines.size() - 1).trim().split("\\s*\t\\s*");
		String radio = f[0].replace("0x", "").replace(",", "").split("_")[0];
		String command = f[1];
		String correlId = f[f.length - 2];
		System.out.println("COMMAND " + String.join(" ", f));
		write(new File(docroot, "msg_command.json"), message(String.join("\t", f)));
		if (command.equals("findall") || command.equals("ND")) {
			StringBuilder nodes = new StringBuilder();
			for (String node : RADIOS.keySet()) {
				nodes.append(nodes.length() > 0 ? " " : "").append("nodeAddress64=").append(longAddress(node));
			}
			answer(COORDINATOR, "ND", correlId, now(), nodes.toString());
			return;
		}
		if (!RADIOS.containsKey(radio)) {
			System.out.println("NO RADIO " + radio + " - NO ANSWER");
			return;
		}
		if (directRule(radio, command, correlId, f)) {
			return;
		}
		if (command.equals("sendSLIST")) {
			answer(radio, command, correlId, now(), String.join(",", RADIOS.get(radio)));
		} else if (command.equals("sendPLIST")) {
			answer(radio, command, correlId, now(), String.join(",", PORTS));
		} else if (command.equals("sendPING")) {
			long sent = Timestamp.valueOf(f[f.length - 1]).getTime();
			answer(radio, "PING", correlId, now(), "EXECUTIONTIME=" + Math.max(0, System.currentTimeMillis() - sent));
		} else if (command.equals("readADC")) {
			String port = "ADC" + f[2].replace("_", "0");
			answer(radio, command, correlId, port, adc(radio), now());
		} else if (command.equals("readOW")) {
			List<String> sensors = RADIOS.get(radio);
			int index = Math.abs(f[2].replaceAll("\\D", "").isEmpty() ? 0 : Integer.parseInt(f[2].replaceAll("\\D", ""))) % sensors.size();
			answer(radio, "RDOW", correlId, "?", temperature(sensors.get(index)), now());
		} else if (command.startsWith("sendSPT") && command.length() == 9) {
			String port = command.substring(7);
			outputPorts.put(radio + "_" + port, new java.math.BigDecimal(f[2]).setScale(4).toPlainString());
			answer(radio, command, correlId, port, outputPorts.get(radio + "_" + port), now());
		} else if (command.equals("RDOP")) {
			for (String port : List.of("B0", "B1")) {
				answer(radio, command, correlId, port, outputPorts.getOrDefault(radio + "_" + port, "0.0000"), now());
			}
		} else if (command.equals("readVERSION")) {
			answer(radio, command, correlId, "9.9", now());
		} else {
			System.out.println("COMMAND " + command + " NOT KNOWN - NO ANSWER");
		}
	}

	/** readings of the push sensors: the radios' 1-wire sensors and ADC inputs, the base station */
	static void push() throws IOException {
		for (Map.Entry<String, List<String>> radio : RADIOS.entrySet()) {
			for (String sensor : radio.getValue()) {
				answer(radio.getKey(), "readOW", "PUSH" + answers, sensor, temperature(sensor), now());
			}
			answer(radio.getKey(), "readADC", "PUSH" + answers, "ADC0", adc(radio.getKey()), now());
		}
		for (String sensor : BASESTATION_SENSORS) {
			String celsius = temperature(sensor);
			File folder = new File(w1dir, sensor);
			folder.mkdirs();
			int milli = (int) Math.round(Double.parseDouble(celsius) * 1000);
			write(new File(folder, "w1_slave"), "72 01 4b 46 7f ff 0e 10 57 : crc=57 YES\n72 01 4b 46 7f ff 0e 10 57 t=" + milli + "\n");
			answer("BASESTATION", "readOW", "PUSH" + answers, sensor, celsius, now());
		}
	}

	/** a temperature around 22 C that changes slowly with the clock, different per sensor */
	static String temperature(String sensor) {
		double phase = (sensor.hashCode() & 0xff) / 40.0;
		double minutes = System.currentTimeMillis() / 60000.0;
		return String.format(java.util.Locale.ROOT, "%.2f", 22 + 6 * Math.sin(minutes / 10 + phase));
	}

	static String adc(String radio) {
		double minutes = System.currentTimeMillis() / 60000.0;
		return String.valueOf(512 + (int) Math.round(400 * Math.sin(minutes / 7 + radio.hashCode() % 7)));
	}

	static String now() {
		return new Timestamp(System.currentTimeMillis()).toString();
	}

	static String longAddress(String compact) {
		StringBuilder address = new StringBuilder();
		for (int i = 0; i < compact.length(); i += 2) {
			address.append(i > 0 ? "," : "").append("0x").append(compact, i, i + 2);
		}
		return address.toString();
	}

	/** one result file "<command>__<radio>__CORR_<correlId>__<n>.txt" in frombrick */
	static void answer(String radio, String command, String correlId, String... fields) throws IOException {
		String address = radio.equals("BASESTATION") ? radio : longAddress(radio);
		String name = command + "__" + radio + "__CORR_" + correlId + "__" + System.currentTimeMillis() + "_" + (answers++) + ".txt";
		String line = address + "\t" + command + "\t" + correlId + "\t" + String.join("\t", fields);
		write(new File(frombrick, name), line + "\n");
		if (!correlId.startsWith("PUSH")) {
			write(new File(docroot, "msg_event.json"), message(line));
		}
	}

	static String message(String line) {
		return "{\"line\": \"" + line.replace("\\", "\\\\").replace("\"", "\\\"").replace("\t", "\\t") + "\"}\n";
	}

	/** writes the file in one step: a hidden temporary file moved into place */
	static void write(File target, String content) throws IOException {
		File temp = new File(target.getParentFile(), "." + target.getName() + ".tmp");
		Files.write(temp.toPath(), content.getBytes(StandardCharsets.UTF_8));
		Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** "<radio>_<rule id>" -> status, event, event value, OW operation, OW compare value, action, action value */
	static final Map<String, String[]> directRules = new LinkedHashMap<>();
	static final String[] NEW_RULE = { "0", "0", "0", "0", "0", "0", "0" };

	/**
	 * writeDRULE "address writeDRULE rule status event eventvalue operation owvalue action actionvalue
	 * correlId timestamp" stores the rule. readDRULE "address readDRULE rule correlId timestamp" is
	 * answered in brickconfig by the file RDRL__<radio>__CORR_<correlId>__<n>.txt with the line
	 * [0] address [1] RDRL [2] correlId [3] rule id [4] status [5] event [6] OW compare value
	 * [7] OW operation in hex [8] event value [9] action [10] action value [11] timestamp, where an
	 * operation above 9 gives the OW compare value in tenths as a signed value ("+22.5" for 225) and
	 * 4096 as OFFOFF; a short RDRL note "address RDRL correlId timestamp rule" goes to frombrick.
	 */
	static boolean directRule(String radio, String command, String correlId, String[] f) throws IOException {
		if (command.equals("writeDRULE")) {
			directRules.put(radio + "_" + f[2], Arrays.copyOfRange(f, 3, 10));
		} else if (command.equals("readDRULE")) {
			String[] rule = directRules.getOrDefault(radio + "_" + f[2], NEW_RULE);
			int operation = Integer.parseInt(rule[3]);
			java.math.BigDecimal owValue = new java.math.BigDecimal(rule[4]);
			String owText = operation <= 9 ? owValue.toPlainString()
					: owValue.compareTo(java.math.BigDecimal.valueOf(4096)) == 0 ? "OFFOFF"
					: (owValue.signum() < 0 ? "" : "+") + owValue.movePointLeft(1).toPlainString();
			String name = "RDRL__" + radio + "__CORR_" + correlId + "__" + System.currentTimeMillis() + "_" + (answers++) + ".txt";
			write(new File(brickconfig, name), String.join("\t", longAddress(radio), "RDRL", correlId, f[2], rule[0], rule[1], owText,
					Integer.toHexString(operation).toUpperCase(), rule[2], rule[5], rule[6], now()) + "\n");
			answer(radio, "RDRL", correlId, now(), f[2]);
		} else {
			return false;
		}
		return true;
	}
}
