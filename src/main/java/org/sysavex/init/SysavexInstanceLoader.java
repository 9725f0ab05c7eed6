/*
 * SysavexLoader instantiates an implementation of this interface by class name to obtain a
 * Sysavex.
 */
package org.sysavex.init;

public interface SysavexInstanceLoader {

	Sysavex getInstance();
}
