/*
 * Holds the fixed endpoint addresses of the queue server that the request tasks post to. Every
 * entry repeats the same host and port, so moving the server means editing each constant.
 */
package com.soldavo.ori.general;

public class Configuration {

    public static final String auth_url = "http://queue-server.example:8081/api/users/authenticate";
    public static final String get_queues_status_url = "http://queue-server.example:8081/api/supermarket/getUserPositionsOnQueues";
    public static final String check_queue_changes_url = "http://queue-server.example:8081/api/supermarket/checkForQueueChanges";
    public static final String get_supermarket_by_gps_url = "http://queue-server.example:8081/api/supermarket/getSupermarketByGPS";
    public static final String get_supermarket_by_id_url = "http://queue-server.example:8081/api/supermarket/getSupermarketByID";
    public static final String registration_url = "http://queue-server.example:8081/api/users/register";
    /**
     * The leave-queue task posts here, while joining a queue goes to the order endpoint below.
     */
    public static final String get_on_queue_url = "http://queue-server.example:8081/api/supermarket/updateQueueChanges";
    public static final String order_queue_url = "http://queue-server.example:8081/api/supermarket/pushUserToQueue";


}
