package com.jalmefen.sensors.filetrigger;

import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.sensors.businesslogic.JSONFileUpdate;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * The values of the last 2 hours of a push brick as JSON series in the docroot,
 * data_push_<id>.json, written again on each value the brick pushes.
 */
public class CreateJsonFileForDataPushEvent {
	private static final long WINDOW_MS = 2L * 60 * 60 * 1000;

	public static String jsonFileName(BricksDataObject brick) {
		return "data_push_" + new IDGenerator().comformIDToJS(brick.getUniqueId()) + ".json";
	}

	/** the digital form for bricks of type 01, else the analog one */
	public void create2HoursWindowJsonFile(BricksDataObject brick) {
		if ("01".equals(brick.getBricktype())) {
			create2HoursWindowPushDigitalDataJsonFile(brick);
		} else {
			create2HoursWindowPushDataJsonFile(brick);
		}
	}

	public void create2HoursWindowPushDataJsonFile(BricksDataObject brick) {
		JSONFileUpdate.writeDocrootFile(jsonFileName(brick), JSONFileUpdate.toSeries(lastTwoHours(brick)));
	}

	/** a digital value holds until the next one, so each change is drawn as a step */
	public void create2HoursWindowPushDigitalDataJsonFile(BricksDataObject brick) {
		List<BricksValueDataObject> steps = new ArrayList<BricksValueDataObject>();
		BricksValueDataObject previous = null;
		for (BricksValueDataObject value : lastTwoHours(brick)) {
			if (previous != null) {
				BricksValueDataObject step = new BricksValueDataObject();
				step.setCreatedtimestamp(value.getCreatedtimestamp());
				step.setReadingvalue(previous.getReadingvalue());
				steps.add(step);
			}
			steps.add(value);
			previous = value;
		}
		JSONFileUpdate.writeDocrootFile(jsonFileName(brick), JSONFileUpdate.toSeries(steps));
	}

	private List<BricksValueDataObject> lastTwoHours(BricksDataObject brick) {
		return new ArrayList<BricksValueDataObject>(new BricksValueFacade().findBrickValueForBrickUniqueIDAfterTimestamp(
				brick.getUniqueId(), new Timestamp(System.currentTimeMillis() - WINDOW_MS)));
	}
}
