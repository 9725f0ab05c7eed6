package org.sysavex.filemanager;

/**
 * This class represents all parameters supported by the
 * filemanager implementations
 */
public final class FileManagerConstants {

    /**
     * Not instantiable from outside; the class only holds constants.
     */
    private FileManagerConstants() {
    }

    // Root directory for all paths given as relative ones
    // This paths will always based on the application data / user content
    // directories
    public static final String ROOT = null;
    // NEVER USE A ROOT BEGINNING WITH '/'
}
