/*
 * Checks FTP server handling end to end: the management page that creates and edits one server,
 * and the list page that links bricks to servers, edits or removes a link and deletes servers.
 * Fixtures are made directly through the facades. Requests then go through the running test
 * server, and the stored rows are read back through the same facades. The helpers build on each
 * other: server and brick return database unique ids, link looks up the row joining the two, and
 * edit sends that row's ids back to the list page. The tests share one database, so each uses its
 * own brick addresses and server descriptions.
 */
package com.jalmefen.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.FTPServerFacade;
import com.jalmefen.sensors.businesslogic.PrepareBricksView;
import com.jalmefen.util.global.dto.FTPServerDataObject;
import com.jalmefen.util.global.dto.FTPServerUpdateObject;
import com.jalmefen.util.global.dto.NmBricksFTPServerDataObject;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** The FTP servers and the bricks they publish */
public class FtpServerIT {
	/**
	 * One facade serves both purposes: it creates servers without going through a page, and it
	 * reads back what the pages stored, so assertions see the database rather than only the HTML.
	 */
	private static final FTPServerFacade FTP = new FTPServerFacade();

	/**
	 * Runs once for the class, so all three tests share the same server and database.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * Creates a server straight in the database and returns its generated unique id. The host name
	 * is built from the description, so each caller needs a distinct description to tell the
	 * servers apart.
	 */
	private static String server(String description) {
		FTPServerDataObject server = new FTPServerDataObject();
		server.setUserdescription(description);
		server.setServerurl("ftp." + description + ".example.org");
		server.setPort(21);
		server.setUser("sensors");
		server.setPassword("secret1");
		return FTP.createFTPServer(new FTPServerUpdateObject(server)).getUniqueId();
	}

	/**
	 * Adds the brick, then looks it up by its brick address and returns the database unique id of
	 * the first match. That id is what the pages expect, not the address. get(0) throws if nothing
	 * was stored.
	 */
	private static String brick(String brickuniqueid) {
		new PrepareBricksView().addBrickToDB(brickuniqueid);
		return new BricksFacade().findBrickByBrickUniqueId(brickuniqueid).get(0).getUniqueId();
	}

	/**
	 * Returns the first row joining the brick and the server. It throws IndexOutOfBoundsException
	 * when they are not linked. Every call reads again, so a call made after an edit sees the
	 * saved values.
	 */
	private static NmBricksFTPServerDataObject link(String brickId, String ftpId) {
		return FTP.findNmBricksFTPServerByBricksAndFTPServerUniqueId(brickId, ftpId).get(0);
	}

	/** GET of the list page with the parameters given as name, value, name, value, ... */
	private static int list(String... params) throws Exception {
		// Only values are URL-encoded, and a trailing '&' is left on the query. For example,
		// list("action", "remove") requests "JSPFtpserver?action=remove&". An odd number of
		// arguments throws at params[i + 1].
		StringBuilder query = new StringBuilder("JSPFtpserver?");
		for (int i = 0; i < params.length; i += 2) {
			query.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8)).append('&');
		}
		return TestServer.get(query.toString()).statusCode();
	}

	/**
	 * Sends the editNM action for an existing link together with a colour and a cron schedule of
	 * every ten minutes. Form encoding turns "#FF8800" into "%23FF8800" and the spaces of the
	 * schedule into '+'.
	 */
	private static int edit(NmBricksFTPServerDataObject link, String brickId, String colour) throws Exception {
		return list("action", "editNM", "hNMUniqueID", link.getUniqueId(), "hBrickUniqueID", brickId, "hFTPServerSelectedNMedit",
				link.getFtpserveruniqueId(), "colorcode", colour, "ftpschedule", "0 0/10 * * * ?");
	}

	@Test
	public void managePageCreatesAServerThenEditsIt() throws Exception {
		assertTrue(TestServer.get("JSPManageFTPServer?ftpUID=new").body().contains("New FTP server"));
		String page = TestServer.post("JSPManageFTPServer", "ftpUID", "new", "technicalUID", "new", "userdescription", "garden",
				"serverurl", "ftp.garden.example.org", "serverip", "", "port", "2121", "user", "gardener", "password", "secret1",
				"pathtowriteto", "/sensors").body();
		// The page reports the id of the new server only through its hidden ftpUID field, which
		// holds 22 word characters.
		Matcher id = Pattern.compile("name=\"ftpUID\" value=\"(\\w{22})\"").matcher(page);
		assertTrue(page, id.find());
		String uid = id.group(1);
		// The saved page shows the password masked. The check only proves that the first letter is
		// followed by at least five asterisks.
		assertTrue(page, page.contains("Saved.") && page.contains("s*****"));

		page = TestServer.get("JSPManageFTPServer?ftpUID=" + uid + "&action=edit").body();
		// The edit form must be filled with the stored host, port and path before the same uid is
		// posted again with new values.
		assertTrue(page, page.contains("value=\"ftp.garden.example.org\"") && page.contains("value=\"2121\"") && page.contains("value=\"/sensors\""));
		page = TestServer.post("JSPManageFTPServer", "ftpUID", uid, "technicalUID", uid, "userdescription", "greenhouse", "serverurl",
				"ftp.greenhouse.example.org", "serverip", "", "port", "21", "user", "gardener", "password", "secret2", "pathtowriteto", "/data")
				.body();
		assertTrue(page, page.contains("value=\"21\""));
		FTPServerDataObject saved = FTP.findFTPServerByUniqueId(uid);
		// Joining every field into one string lets a single assertion show at once which field was
		// not stored.
		assertEquals("greenhouse ftp.greenhouse.example.org 21 gardener secret2 /data", saved.getUserdescription() + " " + saved.getServerurl()
				+ " " + saved.getPort() + " " + saved.getUser() + " " + saved.getPassword() + " " + saved.getPathtowriteto());

		// a server without a password
		page = TestServer.post("JSPManageFTPServer", "ftpUID", "new", "technicalUID", "new", "userdescription", "open", "serverurl",
				"ftp.open.example.org", "serverip", "", "port", "21", "user", "anonymous", "password", "", "pathtowriteto", "/pub").body();
		// An empty password is accepted and still saved.
		assertTrue(page, page.contains("Saved."));

		// a 17 character id is checked as a check-summed id
		assertTrue(TestServer.get("JSPManageFTPServer?ftpUID=12345678901XM_1_9").body().contains("<p style=\"display: block;\">The FTP server id is not valid."));
	}

	@Test
	public void listPageAssignsBricksEditsAndRemovesALinkAndDeletesServers() throws Exception {
		String used = server("usedserver");
		String other = server("otherserver");
		String first = brick("0013a20040f70001_28F701F701F70101");
		String second = brick("0013a20040f70002_28F702F702F70202");
		// Both bricks are linked to the same server, so later steps can remove one link and check
		// that the other stays.
		assertEquals(200, list("action", "connectNM", "hFTPServerSelected", used, "pickBrickForFTP", first));
		assertEquals(200, list("action", "connectNM", "hFTPServerSelected", used, "pickBrickForFTP", second));
		// A pending command file in the to-brick trigger folder. Its tab-separated fields are
		// expected as table cells on the list page. It is deleted right after the page is read, so
		// other tests do not list it.
		File pending = new File(TestServer.setting("filetrigger.dir.tobrick"), "sendSPTB1__0013a20040f70001__CORR_FTP1__1.txt");
		Files.write(pending.toPath(), "0013a20040f70001\tsendSPTB1\t1\tFTP1\t2026-12-17 10:00:01.0".getBytes());
		String page = TestServer.get("JSPFtpserver").body();
		pending.delete();
		assertTrue(page, page.contains("0013a20040f70001_28F701F701F70101") && page.contains("0013a20040f70002_28F702F702F70202"));
		assertTrue(page, page.contains("<td>0013a20040f70001</td><td>sendSPTB1</td><td>1</td><td>1</td><td>FTP1</td>"));

		// The colour is stored in lower case without its '#', so "#FF8800" comes back as "ff8800".
		// The schedule is stored as sent.
		assertEquals(200, edit(link(first, used), first, "#FF8800"));
		assertEquals("ff8800 0 0/10 * * * ?", link(first, used).getColorcode() + " " + link(first, used).getCronschedule());
		assertEquals(200, list("action", "remove", "ftpuid", used, "brickUid", second));
		assertTrue(FTP.findNmBricksFTPServerByBricksAndFTPServerUniqueId(second, used).isEmpty());
		page = TestServer.get("JSPFtpserver").body();
		// The removed link's brick no longer appears in any remove link, while the edited colour
		// is shown in its input field.
		assertTrue(page, page.contains("value=\"ff8800\"") && !page.contains("brickUid=" + second));

		assertEquals(200, list("action", "delete", "ftpuid", other));
		// Deleting a server without links removes its row and its description from the page.
		assertNull(FTP.findFTPServerByUniqueId(other));
		assertFalse(TestServer.get("JSPFtpserver").body().contains("otherserver"));
		// a server goes with the links of its bricks
		list("action", "delete", "ftpuid", used);
		// Deleting the linked server also drops the link of the brick that was still attached.
		assertTrue(FTP.findNmBricksFTPServerByBricksAndFTPServerUniqueId(first, used).isEmpty());
	}

	@Test
	public void listPageRefusesBadIdsColoursAndLinks() throws Exception {
		String ftp = server("checkedserver");
		String brick = brick("0013a20040f70003_28F703F703F70303");
		String another = brick("0013a20040f70004_28F704F704F70404");
		list("action", "connectNM", "hFTPServerSelected", ftp, "pickBrickForFTP", brick);
		NmBricksFTPServerDataObject link = link(brick, ftp);

		// Dropping the first character leaves a 21-character id, which is refused with status 500.
		assertEquals(500, list("action", "remove", "ftpuid", ftp.substring(1), "brickUid", brick));
		assertEquals(500, list("action", "connectNM", "hFTPServerSelected", ftp.substring(1), "pickBrickForFTP", brick));
		// The other brick was never linked to this server, so there is no link to remove.
		assertEquals(500, list("action", "remove", "ftpuid", ftp, "brickUid", another));
		// Seven hex digits are one too many for a colour. The next call names a brick that does
		// not belong to the link.
		assertEquals(500, edit(link, brick, "ff88001"));
		assertEquals(500, edit(link, another, "ff8800"));
		// The colour is still unset, which proves that neither refused edit stored anything.
		assertNull(link(brick, ftp).getColorcode());
	}
}
