package com.jalmefen.sensors.businesslogic;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.util.FileHandler;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The data downloads: files of the stored readings in docroot/<downloaddata.foldername>, the
 * folder the download page lists and Jetty serves.
 */
public class PrepareDataDownload {
	private static Logger logger = Logger.getLogger(PrepareDataDownload.class);

	private String folderName() {
		return PropertiesFileReader.getInstance().getProperty("downloaddata.foldername");
	}

	/**
	 * Writes all stored readings into a new file sensordata_<time>.csv of the download folder, one
	 * line each: brickuniqueid, technical id of the brick, reading type, port, value, time.
	 */
	public void createDownload() {
		Map<String, String> brickuniqueids = new HashMap<String, String>();
		for (BricksDataObject brick : new BricksFacade().findAllBricks()) {
			brickuniqueids.put(brick.getUniqueId(), brick.getBrickuniqueid());
		}
		StringBuilder csv = new StringBuilder("brickuniqueid,brick,readingtype,readingport,readingvalue,createdtimestamp\n");
		for (BricksValueDataObject value : new BricksValueFacade().findAllBrickValues()) {
			csv.append(brickuniqueids.get(value.getBrickstuniqueId())).append(',').append(value.getBrickstuniqueId()).append(',')
					.append(value.getReadingtype()).append(',').append(value.getReadingport()).append(',')
					.append(value.getReadingvalue().toPlainString()).append(',').append(value.getCreatedtimestamp()).append('\n');
		}
		String name = "sensordata_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".csv";
		JSONFileUpdate.writeDocrootFile(folderName() + File.separator + name, csv.toString());
		logger.info("DOWNLOAD FILE [" + name + "] WRITTEN");
	}

	/** deletes the named file of the download folder */
	public void deleteFile(String fileName) {
		String path = PropertiesFileReader.getInstance().getProperty("docroot") + folderName() + File.separator + fileName;
		logger.info("DELETE DOWNLOAD FILE [" + path + "]: " + FileHandler.deleteFile(path));
	}
}
