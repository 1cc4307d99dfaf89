/*
 * Checks the licence request page. It reads its offerings as XML from a configured URL, falls back
 * to an alternative URL, and reports when neither can be read. Both URLs are file URIs taken from
 * the test settings. Before every test both files are deleted, and each test writes only the file
 * it needs.
 */
package com.jalmefen.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalmefen.sensors.util.FileHandler;

import java.io.File;
import java.net.URI;
import java.net.http.HttpResponse;

import org.junit.Before;
import org.junit.Test;

/** The licence request page and its offerings, read from the configured URL */
public class LicenceRequestIT {
	/**
	 * Two offerings. Each test looks for the name, features and price of one of them as table
	 * cells or as a select option.
	 */
	private static final String OFFERINGS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<offerings>\n"
			+ "<offering id=\"SMALL\" name=\"Small network\" features=\"five bricks\" endprice=\"12.50\"/>\n"
			+ "<offering id=\"LARGE\" name=\"Large network\" features=\"fifty bricks\" endprice=\"99.90\"/>\n</offerings>\n";

	/**
	 * The setting holds a file URI, and it is turned into a File so that the test can write or
	 * delete it. File(URI) throws IllegalArgumentException if the URI is not an absolute file URI.
	 */
	private static File offeringsFile(String urlKey) {
		return new File(URI.create(TestServer.setting(urlKey)));
	}

	/**
	 * This runs before each test, unlike the BeforeClass setup of the other classes, so no
	 * offerings file carries over from one test to the next.
	 */
	@Before
	public void startServer() throws Exception {
		TestServer.start();
		offeringsFile("jsplicenserequest.features.url").delete();
		offeringsFile("jsplicenserequest.features.url.alt").delete();
	}

	@Test
	public void listsTheOfferingsAndFlagsAnEmptyEMail() throws Exception {
		FileHandler.writeFile(offeringsFile("jsplicenserequest.features.url").getPath(), OFFERINGS);
		String page = TestServer.get("JSPLicenseRequest").body();
		assertTrue(page, page.contains("<td>Small network</td><td>five bricks</td><td>12.50</td>"));
		assertTrue(page, page.contains("<option value=\"LARGE\">Large network</option>"));
		// Each page carries a request id of 16 word characters in a hidden field.
		assertTrue(page, page.matches("(?s).*name=\"licenseReqID\" value=\"\\w{16}\".*"));
		assertFalse(page, page.contains("inputnotvalid"));

		// An empty e-mail address brings back the inputnotvalid paragraph. The next request, with
		// an address whose '@' is encoded as %40, does not.
		page = TestServer.get("JSPLicenseRequest?command=sendOffLicenseRequest&licenseType=SMALL&licenseReqEmail=").body();
		assertTrue(page, page.contains("<p id=\"inputnotvalid\">"));
		page = TestServer.get("JSPLicenseRequest?command=sendOffLicenseRequest&licenseType=SMALL&licenseReqEmail=owner%40example.org").body();
		assertFalse(page, page.contains("inputnotvalid"));
	}

	@Test
	public void readsTheAlternativeURLWhenTheFirstCanNotBeRead() throws Exception {
		// Only the alternative file exists, so the first URL fails to read and the page must still
		// load with status 200.
		FileHandler.writeFile(offeringsFile("jsplicenserequest.features.url.alt").getPath(), OFFERINGS);
		HttpResponse<String> response = TestServer.get("JSPLicenseRequest");
		assertEquals(response.body(), 200, response.statusCode());
		assertTrue(response.body(), response.body().contains("<td>Large network</td><td>fifty bricks</td><td>99.90</td>"));
	}

	@Test
	public void showsThatTheOfferingsCanNotBeReached() throws Exception {
		// Neither file exists. The page names the first URL and has no form.
		String page = TestServer.get("JSPLicenseRequest").body();
		assertTrue(page, page.contains("The offerings can't be reached at " + TestServer.setting("jsplicenserequest.features.url")));
		assertFalse(page, page.contains("<form"));
	}
}
