/*
 * Integer codes shared by the activity and the tasks. The queue-type values 1 to 4 are what the
 * order and leave tasks switch on to pick the queue name sent to the server.
 */
package com.soldavo.ori.general;

public class Constants {

    public static final int CHECK_QUEUE_LIST = 1;
    public static final int ENTERED_QUEUE = 2;

    public static final int BUTCHER = 1;
    public static final int DAIRY = 2;
    public static final int BAKERY = 3;
    public static final int PRIMARY = 4;


}
