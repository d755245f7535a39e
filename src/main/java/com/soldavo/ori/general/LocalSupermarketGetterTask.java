/*
 * Looks up a supermarket on the server by ID and stores the token field of the JSON reply as the
 * current supermarket shared by the other tasks. The request body uses a fixed supermarket ID and
 * the static user ID, with the bearer token added as a header. On a bad reply it only prints the
 * parse error, and any network failure shows the no-connection toast.
 */
package com.soldavo.ori.general;

import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalSupermarketGetterTask {

    /**
     * Activity supplying the toast context and string resources.
     */
    private MainActivityTabs main;

    public LocalSupermarketGetterTask(MainActivityTabs main){
        this.main = main;
    }

    /**
     * This method currently does nothing
     */
    public void doRequest(){
    }

    /**
     * This method get info of supermarket by token
     */
    private void getSupermarket(String chosen){

        // Body fields are the fixed supermarket ID below and the static user ID at build time.
        Map<String, String> post_params = new HashMap<String, String>();
        post_params.put("supermarketID", "5915a956319873c31bdeebc7");
        post_params.put("userID", MainActivityTabs.user_id);

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Configuration.get_supermarket_by_id_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //TODO: In case reponse is null?????
                        try {
                            // A body that is not a JSON object, or lacks a token string, throws
                            // JSONException: it is only printed, current_supermarket keeps its old
                            // value and no welcome toast appears.
                            JSONObject resp = new JSONObject(response);
                            // Overwrites the shared static that the order and leave tasks send as
                            // supermarketID.
                            MainActivityTabs.current_supermarket = resp.getString("token");
                            Toast.makeText(main, "Welcome", Toast.LENGTH_LONG).show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        // Any Volley failure, including timeouts and HTTP error statuses, gets the
                        // same no-connection message.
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
                // The token is read when Volley asks for headers, so it reflects the value at send
                // time rather than when the request was built.
                params.put("Authorization", "Bearer " + MainActivityTabs.user_request_token);
                return params;
            }
        };
    }


}
