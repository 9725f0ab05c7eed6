package org.sysavex.filemanager;

import java.io.IOException;
import java.util.Vector;

/**
 * The filemanager gives a easy access to the file system of the underlying operatingsystem.
 * <pre></pre>
 * The filemanager gives access to two different storage locations:
 * the appData location and the user content location.
 * Every method exists in a variant for each location.
 * <pre></pre>
 * Small datas can be read and written as a whole byte array or by offset and length:
 * <pre>
 * byte[] read***(String filename)
 * boolean write***(String filename, byte[] data)
 * byte[] read***(String filename, int offset, int length)
 * boolean write***(String filename, byte[] data, int offset, int length)
 * </pre>
 * <pre></pre>
 * Big datas like media files should be read and written through streams
 * (see IbiInputStream and IbiOutputStream).
 * <pre></pre>
 * To get the real path of a file on the underlying file system use the following methods:
 * <pre>
 * getSystemPathAppData(String filename)
 * getSystemPathUserContent(String filename)
 * </pre>
 * <pre></pre>
 * More detailed informations are provided by the following methods:
 * <pre>
 * String getMimeTypeAppData(String filename)
 * String getMimeTypeUserContent(String filename)
 * long getAvailableSizeAppData()
 * long getAvailableSizeUserContent()
 * long getTotalSizeAppData()
 * long getTotalSizeUserContent()
 * long getUsedSizeAppData()
 * long getUsedSizeUserContent()
 * </pre>
 */
public interface FileManager {

    // METHODS FOR APP DATA //
    // -------------------- //

    /**
     * Use this method to create a new file in the appData location.
     * This method creates a new file with the given relative filename in an appData location.
     * This maybe the internal memory or a external memory.
     * @param filename the filename in the appData location.
     * @return true, if all is ok. Returns false, if there is an error. Return false if the file already exists.
     */
    boolean createFileAppData(String filename) throws IOException;

    /**
     * Use this method to copy a file from src to target in the appData location.
     * This method copy a file in the appData location.
     * This maybe the internal memory or a external memory.
     * @param src the filename in the appData location.
     * @param target the filename in the appData location.
     * @return true, if all is ok. Returns false, if there is an error. Return false if the file already exists.
     */
    boolean copyFileAppData(String src, String target) throws IOException;

    /**
     * Use this method to read all bytes of the given filename.
     * This method creates a new byte array with the all bytes of the given filename in an appData location.
     * This maybe the internal memory or a external memory.
     * It is not recommended to read big files with this method. You should use the InputStream.
     * @param filename the filename in the appData location.
     * @return an byte array with the data. Returns null if there is an error.
     */
    byte[] readAppData(String filename) throws IOException;

    /**
     * Use this method to read from a given filename with offset and length.
     * This method creates a new byte array with the given bytes from the file in an appData location.
     * This maybe the internal memory or the external memory.
     * @param filename the filename in the appData location.
     * @param offset start offset in the file
     * @param length length of data to read
     * @return an byte array with the data. Return null if there is an error.
     */
    byte[] readAppData(String filename, int offset, int length) throws IOException;

    /**
     * Use this method to store data in a file with the given name.
     * This method copies the given byte array to the (new) file with the given filename in an appData location.
     * This maybe the internal memory or a external memory.
     * It is not recommended to write big files with this method. You should use the OutputStream.
     * @param filename the filename in the appData location.
     * @param data the byte array with the data
     * @return true, if all is ok. Returns false, if there is an error.
     */
    boolean writeAppData(String filename, byte[] data) throws IOException;

    /**
     * Use this method to store data in a file with the given name using offset and length.
     * This method copies the given bytes from array to the (new) file with the given filename in an appData location.
     * This maybe the internal memory or a external memory.
     * @param filename the filename in the appData location.
     * @param data the byte array with the data
     * @param offset start offset in the file
     * @param length length of data to write
     * @return true, if all is ok. Returns false, if there is an error.
     */
    boolean writeAppData(String filename, byte[] data, int offset, int length) throws IOException;

    /**
     * Returns the size of a file in byte.
     * This maybe the internal memory or a external memory.
     * @param filename the filename in the appData location.
     * @return the filesize in byte.
     */
    long getFileSizeAppData(String filename) throws IOException;

    /**
     * Creates a directory with the given name.
     * This method creates a new directory in an appData location.
     * @param filename the filename in the appData location.
     * @return true, if all is ok. Returns false, if there is an error. Return false if the directory already exists.
     */
    boolean createDirectoryAppData(String filename) throws IOException;

    /**
     * Use this method to the recursive copy of a directory in an appData location.
     * This method creates a new directory in the appData location.
     * @param srcDir the filename to be copy from in the appData location.
     * @param targetDir the filename to be copy to in the appData location.
     * @param includeFiles whether to include files
     * @return true, if all is ok. Returns false, if there is an error.
     */
    boolean copyDirectoryAppData(String srcDir, String targetDir, boolean includeFiles) throws IOException;

    /**
     * Returns the recursive calculated size of a directory.
     * This method browse through a directory in an appData location. The boolean determines if a
     * recursive calculation is needed.
     * @param filename the filename in the appData location.
     * @param recursive should be calculated recursive?
     * @return the size of the directory. Returns -1 on error.
     */
    long getDirectorySizeAppData(String filename, boolean recursive) throws IOException;

    /**
     * Returns a list of all subdirectories as Strings.
     * This method browse through a directory in the appData location. The boolean determines if a
     * recursive browsing through the directories is needed.
     * @param filename the filename in the appData location.
     * @param recursive directory search recursive?
     * @return Vector with all subdirectories. Returns null as error.
     */
    Vector getSubDirsAppData(String filename, boolean recursive) throws IOException;

    /**
     * Returns a list of subdirectories as Strings.
     * This method browse through a directories in the appData location. The boolean determines if a
     * recursive browsing through the directories is needed.
     * @param filename the filename in the appData location.
     * @param recursive directory search recursive?
     * @return Vector with all subdirectories. Returns null as error.
     */
    Vector getSubDirsAppData(String filename, long filter, boolean recursive) throws IOException;

    /**
     * Returns a list of all subfiles as Strings.
     * This method browse through a directory in the appData location. The boolean determines if a
     * recursive browsing through the directories is needed.
     * @param filename the filename in the appData location.
     * @param recursive directory search recursive?
     * @return Vector with all subfiles. Returns null as error.
     */
    Vector getSubFilesAppData(String filename, boolean recursive) throws IOException;

    /**
     * Return a vector of all subfiles as String with given file extension
     * This method browse through a directory in appData location. The boolean determines if a
     * recursive browsing through the directories is needed.
     * @param filename the filename in the appData location.
     * @param exclusion filter string
     * @param recursive directory search recursive?
     * @return Vector with all subfiles. Returns null as error.
     */
    Vector getSubFilesAppData(String filename, String exclusion, boolean recursive) throws IOException;

    /**
     * Return a vector of all subfiles as String with less or equal max size
     * This method browse through a directory in appData location. The boolean determines if a
     * recursive browsing through the directories is needed.
     * @param filename the filename in the appData location.
     * @param maxSize maximum file size
     * @param recursive directory search recursive?
     * @return Vector with all subfiles less than or equal to specified size. Returns null as error.
     */
    Vector getSubFilesAppData(String filename, long maxSize, boolean recursive) throws IOException;

    /**
     * Return a vector of all subfiles as String with given file extension and with less or equal max size
     * This method browse through a directory in appData location. The boolean determines if a
     * recursive browsing through the directories is needed.
     * @param filename the filename in the appData location.
     * @param exclusion filter string
     * @param maxSize maximum file size
     * @param recursive directory search recursive?
     * @return Vector with all subfiles less than or equal to specified size. Returns null as error.
     */
    Vector getSubFilesAppData(String filename, String exclusion, long maxSize, boolean recursive) throws IOException;

    /**
     * Returns a list of all subfiles and subdirectories as Strings.
     * This method browse through a directory in the appData location. The boolean determines if a
     * recursive browsing through the directories is needed.
     * @param filename the filename in the appData location.
     * @param recursive directory search recursive?
     * @return Vector with all subdirectories. Returns null as error.
     */
    Vector getSubFilesAndDirsAppData(String filename, boolean recursive) throws IOException;

    /**
     * Returns a list of subfiles and subdirectories as Strings.
     * This method browse through a directory in the appData location. The boolean determines if a
     * recursive browsing through the directories is needed.
     * @param filename the filename in the appData location.
     * @param recursive directory search recursive?
     * @return Vector with all subdirectories and subfiles. Returns null as error.
     */
    Vector getSubFilesAndDirsAppData(String filename, long filter, boolean recursive) throws IOException;

    /**
     * Use this method to rename a existing file.
     * This method rename a file in the appData location.
     * This maybe the internal memory or a external memory.
     * @param srcfilename the filename in the appData location.
     * @param targetfilename the filename in the appData location.
     * @return true, if all is ok. Returns false, if there is an error. Return false if the file already exists.
     */
    boolean renameAppData(String srcfilename, String targetfilename) throws IOException;

    /**
     * Checks if there is a file or directory with the given filename.
     * This method checks the existence of the filename in an appData location.
     * This maybe the internal memory or a external memory.
     * @param filename the filename in the appData location.
     * @return true, if the file exists. Returns false, if there is an error or the file doesn't exist.
     */
    boolean existsAppData(String filename) throws IOException;

    /**
     * Retuns the timestamp of the last modification in msec since 1.1.1970 0:00.
     * This method return the timestamp in an appData location.
     * This maybe the internal memory or a external memory.
     * @param filename the filename in the appData location.
     * @return the long timestamp. Returns -1 if there is an error.
     */
    long getLastModifiedAppData(String filename) throws IOException;

    /**
     * Returns the name of the file.
     * This method gets the local name of the filename in an appData location.
     * This maybe the internal memory or a external memory.
     * @param filename the filename in the appData location.
     * @return the name of the file. Returns null if there is an error.
     */
    String getNameAppData(String filename) throws IOException;

    /**
     * Returns the path of the file.
     * This method gets the path of the filename in an appData location.
     * This maybe the internal memory or a external memory.
     * @param filename the filename in the appData location.
     * @return the path of the file. Returns null if there is an error.
     */
    String getPathAppData(String filename) throws IOException;

    /**
     * Delete the file.
     * This method deletes a file in the appData location.
     * This maybe the internal memory or a external memory.
     * @param filename the filename in the appData location.
     * @return true, if all is ok. Returns false, if there is an error.
     */
    boolean deleteAppData(String filename) throws IOException;

    /**
     * Checks if the given file is a directory.
     * This method checks if the filename is a directory in an appData location.
     * This maybe the internal memory or a external memory.
     * @param filename the filename in the appData location.
     * @return true, if the file is a directory (before normal file). Returns false, if there is an error.
     */
    boolean isDirectoryAppData(String filename) throws IOException;

    /**
     * Returns the availabe size of the storage in byte.
     * This method returns the availabe storage size (not total memory size) in an appData location.
     * @return the available size. Return -1 if there is an error.
     */
    long getAvailableSizeAppData() throws IOException;

    /**
     * Returns the total size of the storage in byte.
     * This method returns the total storage size in an appData location.
     * @return the total size. Returns -1 if there is an error.
     */
    long getTotalSizeAppData() throws IOException;

    /**
     * Returns the used size of the storage in byte.
     * @return the used size. Returns -1 if there is an error.
     */
    long getUsedSizeAppData() throws IOException;

    // METHODS FOR USER CONTENT //
    // ------------------------ //

    /**
     * Use this method to create a new file in the user location.
     * This method creates a new file with the given relative filename in the user location.
     * This maybe the internal memory or a external memory.
     * @param filename the filename in the user location.
     * @return true, if all is ok. Returns false, if there is an error. Return false if the file already exists.
     */
    boolean createFileUserContent(String filename) throws IOException;

    /**
     * Use this method to creates copy from srcfilename to targetfilename in the user content location.
     * This maybe the internal memory or a external memory.
     * @param relSrcFile the filename in the user location.
     * @param relTargetFile the filename in the user location.
     * @return true, if all is ok. Returns false, if there is an error. Return false if the file already exists.
     */
    boolean copyFileUserContent(String relSrcFile, String relTargetFile) throws IOException;

    /**
     * Use this method to read all bytes of the given filename.
     * This method creates a new byte array with the all bytes of the given filename in the user location.
     * This maybe the internal memory or a external memory.
     * It is not recommended to read big files with this method. You should use the InputStream.
     * @param filename the filename in the user location.
     * @return an byte array with the data. Returns null if there is an error.
     */
    byte[] readUserContent(String filename) throws IOException;

    /**
     * Use this method to to read from a given filename with offset and length.
     * This method creates a new byte array with the given bytes from the file in the user location.
     * This maybe the internal memory or the external memory.
     * @param filename the filename in the user location.
     * @param offset start offset in the file
     * @param length length of data to read
     * @return an byte array with the data. Return null if there is an error.
     */
    byte[] readUserContent(String filename, int offset, int length) throws IOException;

    /**
     * Use this method to store data in a file with the given name.
     * This method copies the given byte array to the (new) file with the given filename in the user location.
     * This maybe the internal memory or a external memory.
     * It is not recommended to write big files with this method. You should use the OutputStream.
     * @param filename the filename in the user location.
     * @param data the byte array with the data
     * @return true, if all is ok. Returns false, if there is an error.
     */
    boolean writeUserContent(String filename, byte[] data) throws IOException;

    /**
     * Use this method to store data in a file with the given name using offset and length.
     * This method copies the given bytes from array to the (new) file with the given filename in the user location.
     * This maybe the internal memory or a external memory.
     * @param filename the filename in the user location.
     * @param data the byte array with the data
     * @param offset start offset in the file
     * @param length length of data to write
     * @return true, if all is ok. Returns false, if there is an error.
     */
    boolean writeUserContent(String filename, byte[] data, int offset, int length) throws IOException;

    /**
     * Returns the size of a file in byte.
     * This maybe the internal memory or a external memory.
     * @param filename the filename in the user location.
     * @return the filesize in byte.
     */
    long getFileSizeUserContent(String filename) throws IOException;

    /**
     * Creates a directory with the given name.
     * This method creates a new directory in the user location.
     * @param filename the filename in the user location.
     * @return true, if all is ok. Returns false, if there is an error. Return false if the directory already exists.
     */
    boolean createDirectoryUserContent(String filename) throws IOException;

    /**
     * Use this method to the recursive copy of a directory in an user location.
     * This method creates a new directory in the user location.
     * @param srcDir the filename to be copy from in the user location.
     * @param targetDir the filename to be copy to in the user location.
     * @param includeFiles whether to include files
     * @return true, if all is ok. Returns false, if there is an error.
     */
    boolean copyDirectoryUserContent(String srcDir, String targetDir, boolean includeFiles) throws IOException;

    /**
     * Returns the recursive calculated size of a directory.
     * This method browse through a directory in an user location. The boolean determines if a
     * recursive calculation is needed.
     * @param filename the filename in the user location.
     * @param recursive should be calculated recursive?
     * @return the size of the directory. Returns -1 on error.
     */
    long getDirectorySizeUserContent(String filename, boolean recursive) throws IOException;

    /**
     * Returns a list of all subdirectories as Strings.
     * This method browse through a directory in the user location. The boolean determines if a
     * recursive browsing through the directories is needed.
     * @param filename the filename in the user location.
     * @param recursive directory search recursive?
     * @return Vector with all subdirectories. Returns null as error.
     */
    Vector getSubDirsUserContent(String filename, boolean recursive) throws IOException;

    /**
     * Returns a list of subdirectories as Strings.
     * This method browse through a directories in the user location. The boolean determines if a
     * recursive browsing through the directories is needed.
     * @param filename the filename in the user location.
     * @param recursive directory search recursive?
     * @return Vector with all subdirectories. Returns null as error.
     */
    Vector getSubDirsUserContent(String filename, long filter, boolean recursive) throws IOException;

    /**
     * Returns a list of all subfiles as Strings.
     * This method browse through a directory in the user location. The boolean determines if a
     * recursive browsing through the directories is needed.
     * @param filename the filename in the user location.
     * @param recursive directory search recursive?
     * @return Vector with all subfiles. Returns null as error.
     */
    Vector getSubFilesUserContent(String filename, boolean recursive) throws IOException;

    /**
     * Return a vector of all subfiles as String with given file extension
     * This method browse through a directory in user location. The boolean determines if a
     * recursive browsing through the directories is needed.
     * @param filename the filename in the user location.
     * @param exclusion filter string
     * @param recursive directory search recursive?
     * @return Vector with all subfiles. Returns null as error.
     */
    Vector getSubFilesUserContent(String filename, String exclusion, boolean recursive) throws IOException;

    /**
     * Return a vector of all subfiles as String with less or equal max size
     * This method browse through a directory in user location. The boolean determines if a
     * recursive browsing through the directories is needed.
     * @param filename the filename in the user location.
     * @param maxSize maximum file size
     * @param recursive directory search recursive?
     * @return Vector with all subfiles less than or equal to specified size. Returns null as error.
     */
    Vector getSubFilesUserContent(String filename, long maxSize, boolean recursive) throws IOException;

    /**
     * Return a vector of all subfiles as String with given file extension and with less or equal max size
     * This method browse through a directory in user location. The boolean determines if a
     * recursive browsing through the directories is needed.
     * @param filename the filename in the user location.
     * @param exclusion filter string
     * @param maxSize maximum file size
     * @param recursive directory search recursive?
     * @return Vector with all subfiles less than or equal to specified size. Returns null as error.
     */
    Vector getSubFilesUserContent(String filename, String exclusion, long maxSize, boolean recursive) throws IOException;

    /**
     * Returns a list of all subfiles and subdirectories as Strings.
     * This method browse through a directory in the user location. The boolean determines if a
     * recursive browsing through the directories is needed.
     * @param filename the filename in the user location.
     * @param recursive directory search recursive?
     * @return Vector with all subdirectories. Returns null as error.
     */
    Vector getSubFilesAndDirsUserContent(String filename, boolean recursive) throws IOException;

    /**
     * Returns a list of subfiles and subdirectories as Strings.
     * This method browse through a directory in the user location. The boolean determines if a
     * recursive browsing through the directories is needed.
     * @param filename the filename in the user location.
     * @param recursive directory search recursive?
     * @return Vector with all subdirectories and subfiles. Returns null as error.
     */
    Vector getSubFilesAndDirsUserContent(String filename, long filter, boolean recursive) throws IOException;

    /**
     * Use this method to rename a existing file.
     * This method rename a file in the user location.
     * This maybe the internal memory or a external memory.
     * @param filename the filename in the user location.
     * @param targetfilename the filename in the user location.
     * @return true, if all is ok. Returns false, if there is an error. Return false if the file already exists.
     */
    boolean renameUserContent(String filename, String targetfilename) throws IOException;

    /**
     * Checks if there is a file or directory with the given filename.
     * This method checks the existence of the filename in the user location.
     * This maybe the internal memory or a external memory.
     * @param filename the filename in the user location.
     * @return true, if the file exists. Returns false, if there is an error or the file doesn't exist.
     */
    boolean existsUserContent(String filename) throws IOException;

    /**
     * Retuns the timestamp of the last modification in msec since 1.1.1970 0:00.
     * This method return the timestamp in the user location.
     * This maybe the internal memory or a external memory.
     * @param filename the filename in the user location.
     * @return the long timestamp. Returns -1 if there is an error.
     */
    long getLastModifiedUserContent(String filename) throws IOException;

    /**
     * Returns the name of the file.
     * This method gets the local name of the filename in the user location.
     * This maybe the internal memory or a external memory.
     * @param filename the filename in the user location.
     * @return the name of the file. Returns null if there is an error.
     */
    String getNameUserContent(String filename) throws IOException;

    /**
     * Returns the path of the file.
     * This method gets the path of the filename in the user location.
     * This maybe the internal memory or a external memory.
     * @param filename the filename in the user location.
     * @return the path of the file. Returns null if there is an error.
     */
    String getPathUserContent(String filename) throws IOException;

    /**
     * Delete a file.
     * This method deletes a file in the user location.
     * This maybe the internal memory or a external memory.
     * @param filename the filename in the user location.
     * @return true, if all is ok. Returns false, if there is an error.
     */
    boolean deleteUserContent(String filename) throws IOException;

    /**
     * Checks if the given file is a directory.
     * This method checks if the filename is a directory in the user location.
     * This maybe the internal memory or a external memory.
     * @param filename the filename in the user location.
     * @return true, if the file is a directory (before normal file). Returns false, if there is an error.
     */
    boolean isDirectoryUserContent(String filename) throws IOException;

    /**
     * Returns the availabe size of the storage in byte.
     * This method returns the availabe storage size (not total memory size) in the user location.
     * @return the available size. Return -1 if there is an error.
     */
    long getAvailableSizeUserContent() throws IOException;

    /**
     * Returns the total size of the storage in byte.
     * This method returns the total storage size in the user location.
     * @return the total size. Returns -1 if there is an error.
     */
    long getTotalSizeUserContent() throws IOException;

    /**
     * Returns the used size of the storage in byte.
     * @return the used size. Returns -1 if there is an error.
     */
    long getUsedSizeUserContent() throws IOException;

    // general methods //
    // --------------- //

    /**
     * Returns the MimeType of a file.
     * This method gets the mimetype of the filename in the appData location.
     * This maybe the internal memory or a external memory.
     * @param filename the filename in the appData location.
     * @return the mime of the file. Returns null if there is an error.
     */
    String getMimeTypeAppData(String filename) throws IOException;

    /**
     * Returns the mime type of a user content file.
     *
     * @param filename the filename in the user location.
     * @return the mime type, returns null if the file does not exists
     */
    String getMimeTypeUserContent(String filename) throws IOException;

    /**
     * Return the real file system path of a file stored
     * in the application data directory
     *
     * @param filename the name of the file
     * @return the real path, null if the file does not exists
     */
    String getSystemPathAppData(String filename) throws IOException;

    /**
     * Return the real file system path of a file stored
     * in the user content directory
     *
     * @param filename the name of the file
     * @return the real path, null if the file does not exists
     */
    String getSystemPathUserContent(String filename) throws IOException;
}
