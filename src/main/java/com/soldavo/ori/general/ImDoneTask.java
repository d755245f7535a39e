/*
 * Asks the server to take the user out of one queue. A caller passes a queue-type code to
 * doRequest, which records the matching queue name and code in static fields. It then posts the
 * supermarket, user and queue name with the bearer token through the activity's Volley queue.
 * Success or error hides the activity's progress bar and shows a toast, and leaving the primary
 * queue also shows the goodbye message.
 */
package com.soldavo.ori.general;

import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * This class request out of queue.
 */
public class ImDoneTask {

    /**
     * Activity used for toasts, string resources, the shared request queue and progress-bar
     * control.
     */
    private MainActivityTabs main;
    /**
     * Static, so one value is shared by every instance and is read again when the reply arrives.
     */
    public static String chosen = "";
    public static int chosen_num = 0;

    public ImDoneTask(MainActivityTabs main){
        this.main = main;
    }

    /**
     * This method maps the queue type to its name and leaves that queue
     */
    protected void doRequest(int queueType){
        // A code outside 1 to 4 matches no case, so chosen keeps whatever the last call set and
        // that queue name is sent again.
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
        // Kept so the response callback can tell whether the primary queue was left; being static,
        // a second call made before the reply arrives overwrites it.
        chosen_num = queueType;
        getOutOfQueue();

    }

    /**
     * This method turn off loading progressbar
     */
    protected void turnOffLoadingBar(){
        main.setProgressBarOFF();
    }

    /**
     * This method get out of queue by given parameters
     * SupermarketID
     * PhoneID
     * Queue Type
     */
    private void getOutOfQueue(){

        // The map is filled now, so the body carries the supermarket, user and queue name as they
        // were when the request was built, not when Volley sends it.
        Map<String, String> post_params = new HashMap<String, String>();
        post_params.put("supermarketID", MainActivityTabs.current_supermarket);
        post_params.put("userID", MainActivityTabs.user_id);
        post_params.put("queueType", chosen);

       StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Configuration.get_on_queue_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String msgQueue = getResourceForResponseMsg(response);
                        Toast.makeText(main,
                                msgQueue,
                                Toast.LENGTH_LONG).show();
                        turnOffLoadingBar();
                        //Close App in case this queue is last
                        if(chosen_num == Constants.PRIMARY) {
                            // closeApp only shows the goodbye toast; the activity keeps running.
                            main.closeApp();

                        }
                    }

                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        turnOffLoadingBar();
                        Toast.makeText(main,
                                main.getResources().getText(R.string.queue_no_internet_connection),
                                Toast.LENGTH_LONG).show();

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
        // Each attempt may wait up to 50 000 ms, then Volley's default retry count and backoff
        // multiplier apply.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        main.requestQueue.add(stringRequest);
    }

    /**
     * This method translate server response to user readable message.
     */
    private String getResourceForResponseMsg(String response) {
        String ans = "";
        // Exact, case-sensitive match on the raw body; any other reply, including one with extra
        // whitespace, yields an empty string and so an empty toast.
        switch (response){
            case "please proceed":
                ans = main.getResources().getString(R.string.please_proceed);
                break;

            case "please wait for your turn":
                ans = main.getResources().getString(R.string.please_wait_for_your_turn);
                break;

        }

        return ans;
    }
}
