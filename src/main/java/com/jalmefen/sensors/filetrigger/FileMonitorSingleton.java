package com.jalmefen.sensors.filetrigger;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.blueline.serverside.hibernate.facade.CalibrationFacade;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.ruleengine.RulesEngine;
import com.jalmefen.sensors.util.FileHandler;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * The file link to the bricks. Commands are written as files into filetrigger.dir.tobrick; a
 * thread watches filetrigger.dir.frombrick for the answers (one tab separated line per file; the
 * files stay there for the event log). A reading of a known brick, "address command correlId
 * port value timestamp", becomes a row of bricksvaluet (and of calibrationvaluet for each running
 * calibration of the brick); a node discovery answer makes each node
 * found a system property ndkeyN.
 */
public class FileMonitorSingleton implements Runnable {
	private static Logger logger = Logger.getLogger(FileMonitorSingleton.class);
	private static final long POLL_MS = 1000;
	private static final Pattern NODE = Pattern.compile("nodeAddress64=((?:0x[0-9a-fA-F]{2},){7}0x[0-9a-fA-F]{2})");
	private static FileMonitorSingleton instance;

	private final File frombrick = new File(PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick"));
	/** the answers handled already; those present at start-up count as handled */
	private final Set<String> handled = new HashSet<String>();

	private FileMonitorSingleton() {
		String[] present = frombrick.list();
		if (present != null) {
			handled.addAll(Arrays.asList(present));
		}
	}

	/** the one instance; the first call starts the watcher */
	public static synchronized FileMonitorSingleton getInstance() {
		if (instance == null) {
			instance = new FileMonitorSingleton();
			Thread watcher = new Thread(instance, "FileMonitorSingleton");
			watcher.setDaemon(true);
			watcher.start();
		}
		return instance;
	}

	/** writes the command file in one step, so the other side never reads half of it */
	public void createFileAsEvent(String pathFileName, String content) {
		FileHandler.writeFile(pathFileName, content);
		logger.info("EVENT FILE WRITTEN [" + pathFileName + "]: " + content);
	}

	@Override
	public void run() {
		logger.info("WATCHING [" + frombrick + "] FOR ANSWERS OF THE BRICKS");
		while (true) {
			File[] files = frombrick.listFiles();
			if (files != null) {
				// oldest first, files of the same time by name
				Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File a, File b) {
						int byTime = Long.compare(a.lastModified(), b.lastModified());
						return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
					}
				});
				for (File file : files) {
					if (file.isFile() && !file.getName().startsWith(".") && handled.add(file.getName())) {
						try {
							handle(file);
						} catch (RuntimeException e) {
							logger.error("ERROR: ANSWER [" + file + "] CAN NOT BE HANDLED", e);
						}
					}
				}
			}
			try {
				Thread.sleep(POLL_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void handle(File file) {
		List<String> fields = readLastLine(file);
		if (fields == null || fields.size() < 2) {
			return;
		}
		String command = fields.get(1);
		if (command.equals("ND") || command.equals("findall")) {
			Matcher node = NODE.matcher(String.join("\t", fields));
			while (node.find()) {
				addDiscoveredNode(compactAddress(node.group(1)));
			}
		} else if (fields.size() == 6) {
			storeReading(fields);
		}
	}

	/** "address command correlId port value timestamp" of the brick "<address>_<port>" */
	private void storeReading(List<String> fields) {
		String brickuniqueid = compactAddress(fields.get(0)) + "_" + fields.get(3);
		BricksDataObject brick = null;
		for (BricksDataObject candidate : new BricksFacade().findBrickByBrickUniqueId(brickuniqueid)) {
			if (candidate.getStatus() != -1) {
				brick = candidate;
				break;
			}
		}
		if (brick == null) {
			return;
		}
		BricksValueDataObject value = new BricksValueDataObject(brick.getUniqueId(), fields.get(1), fields.get(4), fields.get(5));
		value.setCommand(fields.get(1));
		value.setXbeeCorrelID(fields.get(2));
		value.setReadingport(fields.get(3));
		new BricksValueFacade().createBrickValue(value);
		new CalibrationFacade().createCalibrationValues(value);
		new RulesEngine().evaluate(brick, value);
		if (brick.getStatus() == 1 && "push".equals(brick.getPushpull())) {
			new CreateJsonFileForDataPushEvent().create2HoursWindowJsonFile(brick);
		}
	}

	/** adds the node as the next ndkeyN unless one holds it already */
	public synchronized void addDiscoveredNode(String brickuniqueid) {
		for (int n = 1;; n++) {
			String node = System.getProperty("ndkey" + n);
			if (node == null || node.isEmpty()) {
				System.setProperty("ndkey" + n, brickuniqueid);
				logger.info("DISCOVERED NODE ndkey" + n + " = " + brickuniqueid);
				return;
			}
			if (node.equals(brickuniqueid)) {
				return;
			}
		}
	}

	/** the fields of the last line of the file, split at tabs, or null */
	public static List<String> readLastLine(File file) {
		try {
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			for (int i = lines.size() - 1; i >= 0; i--) {
				if (!lines.get(i).trim().isEmpty()) {
					return Arrays.asList(lines.get(i).trim().split("\\s*\t\\s*"));
				}
			}
		} catch (IOException e) {
			logger.error("ERROR: CAN NOT READ [" + file + "]", e);
		}
		return null;
	}

	/** 0x00,0x13,0xa2,... gives 0013a2... */
	public static String compactAddress(String address) {
		return address.replace("0x", "").replace(",", "").trim();
	}
}
