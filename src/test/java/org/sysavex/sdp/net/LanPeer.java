package org.sysavex.sdp.net;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.sdp.manager.DiscoveryManager;
import org.sysavex.sdp.manager.DiscoveryManagerImpl;
import org.sysavex.sdp.data.ResourceDescription;

/**
 * A second peer on the loopback network, run in its own JVM : registers the
 * resources named in its arguments (type/name) in its store, says READY, and
 * answers discoveries until its standard input closes
 */
public class LanPeer {

	public static void main(String[] args) throws Exception {
		AuthenticationManager.getInstance().setUserLogin("ann@peer");
		AuthenticationManager.getInstance().setUserPassword("secret");
		DiscoveryManager dm = DiscoveryManagerImpl.getInstance();
		for (String arg : args) {
			ResourceDescription res = new ResourceDescription();
			res.setResType(arg.split("/")[0]);
			res.setResName(arg.split("/")[1]);
			dm.registerResource(res, 600, DiscoveryManager.SDP_SCOPE_LOCAL);
		}
		System.out.println("READY");
		System.out.flush();
		while (System.in.read() >= 0)
			;
		System.exit(0);
	}
}
