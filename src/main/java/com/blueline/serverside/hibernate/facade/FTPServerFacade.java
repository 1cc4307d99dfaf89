/*
 * Manages FTP server rows and the link rows that tie bricks to servers, every id a technical id
 * generated at creation along with the creation time. Each method uses its own HibernateUtil
 * session, so multi-step operations are not atomic. Deleting a server removes its links first. The
 * combined listing walks servers, then each server's links, then loads each linked brick, issuing
 * one query per server and one per link.
 */
package com.blueline.serverside.hibernate.facade;

import static com.blueline.serverside.hibernate.HibernateUtil.list;

import com.blueline.serverside.hibernate.HibernateUtil;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.FTPServerBrickListDataObject;
import com.jalmefen.util.global.dto.FTPServerDataObject;
import com.jalmefen.util.global.dto.FTPServerUpdateObject;
import com.jalmefen.util.global.dto.NmBricksFTPServerDataObject;
import com.jalmefen.util.global.dto.NmBricksFTPServerUpdateObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * The FTP servers, table ftpservert, and the links of the bricks to them, table
 * nmbricksftpservert. All ids are technical ids.
 */
public class FTPServerFacade {
	private static final String FROM_NM = "from NmBricksFTPServerDataObject ";
	private static final String ORDER = " order by createdtimestamp, uniqueId";

	public FTPServerDataObject createFTPServer(FTPServerUpdateObject fuo) {
		FTPServerDataObject server = new FTPServerDataObject(fuo);
		server.setUniqueId(new IDGenerator().getNewID());
		server.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
		return HibernateUtil.save(server);
	}

	public FTPServerDataObject findFTPServerByUniqueId(String ftpUid) {
		// A null id returns null without opening a session.
		return ftpUid == null ? null : HibernateUtil.get(FTPServerDataObject.class, ftpUid);
	}

	public List<FTPServerDataObject> findAllFTPServers() {
		return list(FTPServerDataObject.class, "from FTPServerDataObject" + ORDER);
	}

	/** writes the values of fuo over the stored server of its technical id; null when there is none */
	public FTPServerDataObject updateFTPServer(FTPServerUpdateObject fuo) {
		// The stored row is read both to refuse unknown ids and to carry its creation time over.
		FTPServerDataObject stored = findFTPServerByUniqueId(fuo.getUniqueId());
		if (stored == null) {
			return null;
		}
		FTPServerDataObject server = new FTPServerDataObject(fuo);
		// Keeps the original creation time in the merged row instead of the one built from fuo.
		server.setCreatedtimestamp(stored.getCreatedtimestamp());
		return HibernateUtil.merge(server);
	}

	/** the server and the links of its bricks */
	public void deleteFTPServerByUniqueID(String ftpUid) {
		// Links go first, in their own transaction; if the server delete then fails, the links are
		// already gone.
		HibernateUtil.execute("delete " + FROM_NM + "where ftpserveruniqueId = ?1", ftpUid);
		HibernateUtil.execute("delete from FTPServerDataObject where uniqueId = ?1", ftpUid);
	}

	public NmBricksFTPServerDataObject createNMBrickFTPServer(NmBricksFTPServerUpdateObject nuo) {
		NmBricksFTPServerDataObject link = new NmBricksFTPServerDataObject(nuo);
		link.setUniqueId(new IDGenerator().getNewID());
		link.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
		return HibernateUtil.save(link);
	}

	public NmBricksFTPServerDataObject findNmBricksFTPServerByUniqueId(String nmId) {
		return HibernateUtil.get(NmBricksFTPServerDataObject.class, nmId);
	}

	public NmBricksFTPServerDataObject updateNMBrickFTPServer(NmBricksFTPServerUpdateObject nuo) {
		return HibernateUtil.merge(new NmBricksFTPServerDataObject(nuo));
	}

	public ArrayList<NmBricksFTPServerDataObject> findNmBricksFTPServerByBricksAndFTPServerUniqueId(String brickId, String ftpUid) {
		return new ArrayList<NmBricksFTPServerDataObject>(list(NmBricksFTPServerDataObject.class,
				FROM_NM + "where bricksuniqueId = ?1 and ftpserveruniqueId = ?2" + ORDER, brickId, ftpUid));
	}

	public void deleteNMBricksFTPServerByUniqueID(String nmId) {
		HibernateUtil.execute("delete " + FROM_NM + "where uniqueId = ?1", nmId);
	}

	/** each brick of each server, by server and by the time of the link */
	public ArrayList<FTPServerBrickListDataObject> findAllFTPServersWihtTheirBricks() {
		BricksFacade bf = new BricksFacade();
		ArrayList<FTPServerBrickListDataObject> retval = new ArrayList<FTPServerBrickListDataObject>();
		for (FTPServerDataObject server : findAllFTPServers()) {
			// Links of one server come in creation order, with uniqueId breaking ties.
			for (NmBricksFTPServerDataObject link : list(NmBricksFTPServerDataObject.class, FROM_NM + "where ftpserveruniqueId = ?1" + ORDER,
					server.getUniqueId())) {
				// findBrickByUniqueId yields null when the linked brick row no longer exists, and
				// that null is placed in the entry as is.
				retval.add(new FTPServerBrickListDataObject(server, bf.findBrickByUniqueId(link.getBricksuniqueId()), link));
			}
		}
		return retval;
	}
}
