/*
 * Polls the queue server for the current user's positions in supermarket queues with two chained
 * POSTs that carry the bearer token stored on the activity. doRequest first asks the server to
 * check for queue changes, and only if that succeeds does getStatusFromServer fetch the positions
 * and hand the raw response to the activity. The loading bar is turned off after the first request
 * either way, and again if the second fails; nothing here schedules a retry. The activity's token,
 * user id and current supermarket must be set by sign-in before polling.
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
 * The task which handles waiting to be called to a register
 */
public class WaitingTask {

    private MainActivityTabs main;

    public WaitingTask(MainActivityTabs main) {
        this.main = main;
    }

    /**
     * check for changes in the queues for current user, then get the user's status.
     */
    protected void doRequest() {
        Map<String, String> post_params = new HashMap<>();
        // The same supermarket and user parameters are sent to both endpoints.
        post_params.put("supermarketID", main.current_supermarket);
        post_params.put("userID", main.user_id);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://queue-api.example:8081/api/supermarket/checkForQueueChanges",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    // The first response body is ignored; the positions request is queued, then
                    // the bar goes off before those positions arrive.
                    getStatusFromServer();  //now get my status in queue and update
                    turnOffLoadingBar();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        turnOffLoadingBar();
                        // On error the positions request is never sent, so the view keeps its
                        // previous queue status.
                        Toast.makeText(main, main.getResources().getText(R.string.queue_no_internet_connection), Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return post_params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "x-www-form-urlencoded");
                // The header is built when Volley sends the request, so it uses whatever token is
                // stored at that moment.
                params.put("Authorization", "Bearer " + main.user_request_token);
                return params;
            }
        };
        // Same 50000 ms timeout and default retry settings as the sign-in requests.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        main.requestQueue.add(stringRequest);
    }

    /**
     * Get the last information about my status in the queues and update the information on the view.
     */
    private void getStatusFromServer() {
        Map<String, String> post_params = new HashMap<>();
        post_params.put("supermarketID", main.current_supermarket);
        post_params.put("userID", main.user_id);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://queue-api.example:8081/api/supermarket/getUserPositionsOnQueues",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The raw response string goes to the activity unparsed; the loading bar
                        // is not touched because it was already turned off.
                        main.updateQueuesStatus(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Turns the bar off again and warns of no connection; the next poll has to
                        // come from the caller.
                        turnOffLoadingBar();
                        Toast.makeText(main, main.getResources().getText(R.string.queue_no_internet_connection), Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return post_params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "x-www-form-urlencoded");
                params.put("Authorization", "Bearer " + main.user_request_token);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        main.requestQueue.add(stringRequest);
    }

    /**
     * turn off the loading bar.
     */
    protected void turnOffLoadingBar(){
        // Shared by both request callbacks so the progress bar is hidden through a single call.
        main.setProgressBarOFF();
    }
}
