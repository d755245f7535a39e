/*
 * Asks the server to add the user to one queue. doRequest turns a queue-type code into a queue
 * name, stores it in static fields, and posts the supermarket, user and queue name with the bearer
 * token through the activity's Volley queue. A reply is mapped to a localized toast and hides the
 * progress bar, and joining the primary queue also switches to the cashier tab. On failure it
 * hides the bar, shows a no-connection toast and posts the request again after five seconds,
 * repeating while failures continue.
 */
package com.soldavo.ori.general;

import android.os.Handler;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * This class request a place in a queue
 */
public class QueueOrderTask {

    /**
     * Activity supplying resources, the shared request queue, progress-bar control and tab
     * switching.
     */
    private MainActivityTabs main;
    /**
     * Private static, so the retry and the response callback read the latest name set by any
     * instance, not necessarily the one this request was built for.
     */
    private static String chosen = "";
    private static int chosen_num = 0;

    public QueueOrderTask(MainActivityTabs main){
        this.main = main;
    }

    /**
     * This method maps the queue type to its name and orders that queue
     */
    protected void doRequest(int queueType){
        // A code outside 1 to 4 keeps the previous name; on the very first call that is the empty
        // string, so an empty queueType is sent.
        switch (queueType){
            case Constants.BUTCHER:
                chosen = "butcher";
                break;

            case Constants.DAIRY:
                chosen = "diary";
                break;

            case Constants.BAKERY:
                chosen = "bakery";
                break;

            case Constants.PRIMARY:
                chosen = "primary";
                break;

        }
        chosen_num = queueType;
        orderQueue();
    }

    /**
     * This method turn off loading progress bar
     */
    protected void turnOffLoadingBar(){
        main.setProgressBarOFF();
    }

    /**
     * This method get a supermarket and place a user in queue
     */
    private void orderQueue(){

        // Rebuilt on each call, including every retry, so a retry picks up the current user,
        // supermarket and chosen values.
        Map<String, String> post_params = new HashMap<String, String>();
        post_params.put("supermarketID", MainActivityTabs.current_supermarket);
        post_params.put("userID", MainActivityTabs.user_id);
        post_params.put("queueType", chosen);

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Configuration.order_queue_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String msgQueue = getResourceForResponseMsg(response);
                        Toast.makeText(main,
                                msgQueue,
                                Toast.LENGTH_LONG).show();
                        turnOffLoadingBar();

                        //Redirect to queue cashier queue tab in case this is primary queue
                        if(chosen.equals("primary")){
                            // Only the primary queue moves the pager, to tab 0.
                            main.redirectToCashierTab();
                        }
                    }

                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        // Volley reports here only after its own retries under the policy below
                        // are used up.
                        turnOffLoadingBar();
                        Toast.makeText(main,
                                main.getResources().getText(R.string.queue_no_internet_connection),
                                Toast.LENGTH_LONG).show();
                        // The Handler binds to the callback's thread, which Volley uses by default
                        // for delivery on the main thread. The retry repeats every 5000 ms with no
                        // count limit for as long as the failures continue.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                orderQueue();
                            }
                        }, 5000);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                return post_params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "x-www-form-urlencoded");
                params.put("Authorization", "Bearer " + MainActivityTabs.user_request_token);
                return params;
            }
        };
        // Each attempt may wait up to 50 000 ms before Volley's default retry count and backoff
        // apply.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        main.requestQueue.add(stringRequest);
    }

    /**
     * This method translate server response message to
     * User readble message
     */
    private String getResourceForResponseMsg(String response) {
        String ans = "";
        // Exact, case-sensitive match on the raw reply: the first four are new joins, the rest
        // mean the user was already queued, and anything else gives an empty toast.
        switch (response){
            case "Added to butcher queue":
                ans = main.getResources().getString(R.string.queue_added_to_butcher_queue);
                break;

            case "Added to bakery queue":
                ans = main.getResources().getString(R.string.queue_added_to_bakery_queue);
                break;

            case "Added to diary queue":
                ans = main.getResources().getString(R.string.queue_added_to_diary_queue);
                break;

            case "Added to primary queue":
                ans = main.getResources().getString(R.string.queue_added_to_primary_queue);
                break;

            case "already on butcher queue":
                ans = main.getResources().getString(R.string.already_on_queue_to_butcher);
                break;

            case "already on bakery queue":
                ans = main.getResources().getString(R.string.already_on_queue_to_bakery);
                break;

            case "already on diary queue":
                ans = main.getResources().getString(R.string.already_on_queue_to_diary);
                break;

            case "already on primary queue":
                ans = main.getResources().getString(R.string.already_on_queue_to_primary);
                break;

            case "already on queue":
                ans = main.getResources().getString(R.string.already_on_queue);
                break;

        }

        return ans;
    }


}
