/*
 * Signs the user in to the queue server by POSTing the user id as form parameters to an
 * authenticate endpoint and storing the returned token on the shared activity. On the first
 * authentication error it falls back to register, which clears the first-login flag and, on
 * success, authenticates again. Later errors show a toast and ask the activity to sign in again
 * after five seconds. A successful login hides the progress bar, marks the activity logged in,
 * refreshes the tab adapter and starts the status updater, with every request sent through the
 * activity's Volley queue.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task which handles the sign in or register to the system.
 */
public class SignTask {

    private MainActivityTabs main;
    /**
     * Stays true until register runs; it decides whether an authentication error leads to
     * registering or to a delayed retry.
     */
    private boolean first_login = true;

    public SignTask(MainActivityTabs main){
        this.main = main;
    }


    public void doRequest() {
        authenticate();
    }


    /**
     * LOGGED is set before the adapter is notified and before the status updater is started, so
     * both run with the logged-in state already in place.
     */
    private void loginSuccessful(){
        main.setProgressBarOFF();
        main.LOGGED = true;
        main.adapter.notifyDataSetChanged();
        main.setLoginChanges();
        main.activateStatusUpdater();
    }


    /**
     * authenticate to the system and get token to get access to the system
     */
    private void authenticate(){
        Map<String,String> post_params = new HashMap<>();
        post_params.put("user", main.user_id); //the user id
        post_params.put("password", main.user_id); // the user password

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://queue-api.example:8081/api/users/authenticate",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jo = new JSONObject(response);
                            // A response without a "token" key throws JSONException, which is only
                            // printed: the login never completes and no retry is scheduled.
                            main.user_request_token = jo.getString("token");
                            loginSuccessful();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Trace: the first error calls register, which sets first_login to false,
                        // so if authentication fails again after registering, this else branch
                        // runs instead of registering twice.
                        if(first_login) //first failure: try to register
                            register();
                        else {
                            Toast.makeText(main, main.getResources().getText(R.string.queue_no_internet_connection), Toast.LENGTH_LONG).show();
                            // Volley delivers callbacks on the main thread, so this Handler posts
                            // the sign-in retry back to that thread 5000 ms later.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    main.signToSystem();//try again
                                }
                            }, 5000);
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map into the POST body; it is the map built above,
                // captured by the anonymous subclass.
                return post_params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // This adds a header literally named "type"; the body's content type comes from
                // Volley's own form encoding.
                params.put("type", "x-www-form-urlencoded");
                return params;
            }
        };
        // 50000 ms initial timeout, with Volley's default retry count and backoff multiplier,
        // before the error listener fires.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        main.requestQueue.add(stringRequest);
    }


    /**
     * register to the system and get token to access to the system
     */
    private void register(){
        Map<String,String> post_params = new HashMap<>();
        post_params.put("user", main.user_id); //the user id
        post_params.put("password", main.user_id); // the user password

        // Cleared before the request is sent, so any later authentication error, even one after a
        // successful registration, goes to the delayed retry.
        first_login = false;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://queue-api.example:8081/api/users/register",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Toast.makeText(main, main.getResources().getText(R.string.queue_few_more_moments), Toast.LENGTH_LONG).show();
                        // The registration response body is not read; any success leads straight
                        // to a fresh authentication with the same parameters.
                        authenticate(); //success to register, now need to login
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Registration errors use a short toast, unlike the long one in
                        // authenticate, then retry the whole sign-in after 5 seconds.
                        Toast.makeText(main, main.getResources().getText(R.string.queue_no_internet_connection), Toast.LENGTH_SHORT).show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                main.signToSystem(); //try again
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
                Map<String, String> params = new HashMap<>();
                params.put("type", "x-www-form-urlencoded");
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        main.requestQueue.add(stringRequest);
    }

}
