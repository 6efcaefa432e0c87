package org.norlevan.wifi;

/**
 * Resource ids of this module.
 */

public final class NgnResourceIds {

    /**
     * Ids of the group and project resources.
     */
    public final static class ProjectIds {
        /**
         * These are literal copies of generated resource ids; if resources are regenerated with
         * new ids and these are not updated, they point at other resources.
         */
        public static final int colleagues = 2131624033;
        public static final int family = 2131624139;
        public static final int friends = 2131624155;

        public static final int china_mobile = 2131624024;
        public static final int smartfren = 2131624463;
        public static final int pelnerio = 2131624464;
        public static final int tzuchi = 2131624715;
        public static final int isoftstone = 2131624195;
        public static final int ocn = 2131624363;
        public static final int sxt = 2131624667;
        public static final int viettel = 2131624742;
    }

    /**
     * Ids of the incoming and outgoing tone resources.
     */
    public final static class ToneIds {
        /**
         * The same rule applies to the tone ids: keep them in step with the generated resources.
         */
        public static final int tone_incoming = 2131558405;
        public static final int tone_outgoing = 2131558406;
    }
}
