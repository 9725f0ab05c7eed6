/*
 * Stand-in for the Sysavex repository servlet: registers, discovers and
 * unregisters resource descriptions, one store per storeID, with the
 * project's own DiscoveryStore and DescriptionMatcher.
 */
package org.sysavex.stubs;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.sdp.config.DiscoveryUtils;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.SessionInformation;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.manager.DiscoveryStore;

public class RepositoryServlet extends StandInServer.Servlet {

	private final Hashtable<String, DiscoveryStore> stores = new Hashtable<String, DiscoveryStore>();

	private synchronized DiscoveryStore store(String storeID) {
		DiscoveryStore store = stores.get(storeID);
		if (store == null) {
			store = new DiscoveryStore(storeID, 60);
			store.init();
			stores.put(storeID, store);
		}
		return store;
	}

	protected boolean serve(NetworkMessage req, NetworkMessage resp, String login, SessionInformation session,
			OutputStream os) {
		DiscoveryStore store = store(req.getPayload("storeID"));
		String op = req.getMsgOperation();
		if ("Discover".equals(op)) {
			Vector<ResourceDescription> requests = new Vector<ResourceDescription>();
			for (int i = 0; i < req.getParameterCount(); i++) {
				ResourceDescription res = new ResourceDescription();
				if (req.getPayload(i).startsWith("<") && DiscoveryUtils.loadFromXML(res, req.getPayload(i)))
					requests.addElement(res);
			}
			Vector found = store.getMatchingResources(requests.toArray(new ResourceDescription[0]), 0, true);
			for (int i = 0; i < found.size(); i++)
				resp.addPayload(null, DiscoveryUtils.toXmlString((ResourceDescription) found.elementAt(i)));
		} else if ("Register".equals(op)) {
			ResourceDescription res = new ResourceDescription();
			String uid = null;
			if (DiscoveryUtils.loadFromXML(res, req.getPayload("descrStr")))
				uid = store.addResource(login, res, Integer.parseInt(req.getPayload("timeout")), false,
						"true".equals(req.getPayload("checkVersion")));
			if (uid == null)
				StandInServer.exception(resp, NetworkMessage.MSG_EXCEPTION_FAIL);
			else
				resp.addPayload(null, uid);
		} else if ("UnregisterOwner".equals(op)) {
			store.unregisterAllOwner(login);
		} else if ("UnregisterSingle".equals(op)) {
			resp.addPayload(null, Boolean.toString(store.removeResource(login, req.getPayload("uid"))));
		} else {
			StandInServer.exception(resp, NetworkMessage.MSG_EXCEPTION_FAIL);
		}
		return true;
	}
}
