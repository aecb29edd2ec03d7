/*
 * Holds fixed values: an over-range alcohol limit, several colon-separated hardware address
 * strings and prefixes, and a device name string.
 */
package com.enterprise.alcosystems.utility;

public class VersionConstant {

    /**
     * Declared as a boxed Double, so any arithmetic or comparison with primitives unboxes it.
     */
    public static final Double OVERRANGE_ALCOHOL_LIMIT = 1.5;       // overrange alcohol_limit: 1.5%O
    public static final String IBAC_DEVICE_ADDRESS_V1_5 = "80:EA:CA"; // address prefix of iBac 1.5 devices
    public static final String IBAC_DEVICE_ADDRESS_V1_5D = "80:EA:CA:00:05:05";
    public static final String IBAC_DEVICE_ADDRESS_V1_5D_UPDATE = "80:EA:CA:00:06:64";

    public final static String AMARULA_TEST_DEVICE_1 = "00:00:01";
    public final static String AMARULA_TEST_DEVICE_2 = "00:00:10";

    public final static String MY_TEST_DEVICE = "4C:4E:03";
    public final static String MY_TEST_DEVICE_NAME = "VFD";


}
