/*
 * The default project means none of the four projectName checks match; China Mobile mode follows
 * codeName alone.
 */
package org.norlevan.wifi;

public class NgnProjectChecks {

    public static boolean isChinaMobileMode() {
        return NgnProject.isChinaMobile();
    }

    public static boolean isDefaultProject() {
        return !NgnProject.isEPolice() && !NgnProject.isHaj()
                && !NgnProject.isAdmedikaMobile() && !NgnProject.isTki();
    }
}
