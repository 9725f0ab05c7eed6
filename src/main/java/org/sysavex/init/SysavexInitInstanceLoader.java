/*
 * Returns the SysavexInit singleton, or null if its construction failed.
 */
package org.sysavex.init;

public class SysavexInitInstanceLoader implements SysavexInstanceLoader {

	@Override
	public Sysavex getInstance() {
		return SysavexInit.getInstance();
	}

}
