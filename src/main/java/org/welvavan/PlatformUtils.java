/*
 * Reports whether the JVM is an Android or Apple one by a case-sensitive substring search of the
 * java.vendor system property.
 */
package org.welvavan;

public class PlatformUtils {


    public static boolean isJavaAndroid() {
        // The null check runs first, so an unset property gives false rather than a
        // NullPointerException from indexOf.
        if (System.getProperty("java.vendor") != null && System.getProperty("java.vendor").indexOf("Android") >= 0)
            return true;
        else
            return false;
    }

    public static boolean isJavaApple() {
        if (System.getProperty("java.vendor") != null && System.getProperty("java.vendor").indexOf("Apple") >= 0)
            return true;
        else
            return false;
    }
    

}
