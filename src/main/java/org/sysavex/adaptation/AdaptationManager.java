package org.sysavex.adaptation;

/**
 * The adaptation manager of Sysavex
 */
public interface AdaptationManager {
}
