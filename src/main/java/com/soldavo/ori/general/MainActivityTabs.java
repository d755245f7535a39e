/*
 * Single activity that hosts three tabs and holds the app-wide static state: user ID, login flag,
 * bearer token and current supermarket. On creation it builds the pager and a Volley queue, then
 * asks for phone-state permission. Once that is granted, it derives a user ID from the phone line
 * number or device ID and starts sign-in. Button handlers map view IDs to queue codes for the
 * order and leave tasks, which show and hide a touch-blocking progress bar. A Handler loop, once
 * activated, runs a waiting task every ten seconds, and updateQueuesStatus draws a status JSON
 * into whichever tab pages are visible.
 */
package com.soldavo.ori.general;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityTabs extends FragmentActivity {

    /**
     * Request code matched again in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_READ_PHONE_STATE = 1;
    /**
     * Assigned in onCreate, so getContext returns the most recently created activity.
     */
    public static Context mContext;
    public SampleFragmentPagerAdapterTabs adapter;
    public ProgressBar progressBar;
    public ViewPager viewPager;
    public RequestQueue requestQueue;
    private CountDownTimer countdownTimer = null;
    /**
     * Self-reference that lets anonymous inner classes pass the activity without qualifying this.
     */
    public MainActivityTabs main = this;
    /**
     * Empty until getPhoneId runs after permission is granted; every task sends it as userID.
     */
    public static String user_id = "";
    /**
     * Read by the pager adapter's getCount: while false the pager reports no pages.
     */
    public static boolean LOGGED = false;
    /**
     * Sent after the Bearer prefix by every task; while still empty, requests carry the bare
     * prefix.
     */
    public static String user_request_token = "";
    /**
     * Default supermarket ID sent by the order and leave tasks until the lookup task replaces it.
     */
    public static String current_supermarket = "5915a956319873c31bdeebc7";

    /**
     * This method prepare main content
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs_main);
        mContext = this;

        progressBar = findViewById(R.id.progressBar);

        viewPager = findViewById(R.id.viewpager);

        // The adapter reads LOGGED whenever the pager asks for the page count, so with LOGGED
        // false the pager starts empty.
        adapter = new SampleFragmentPagerAdapterTabs(getSupportFragmentManager(), this);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // The views and this queue are set up before requestPermission, because an already granted
        // permission runs signToSystem at once, and that uses the progress bar.
        requestQueue = Volley.newRequestQueue(this);
        requestPermission();

    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * This method request signin from server
     */
    public void signToSystem(){
        // Blocks touches and shows the spinner before the sign-in request starts.
        setProgressBarON();
        SignTask st = new SignTask(this);
        st.doRequest();
    }

    /**
     * This method retrieve phone id from telephony manager
     */
    private String getPhoneId(){
        final TelephonyManager tMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // getLine1Number may return null, an empty string or the question-mark placeholder below,
        // and each of these falls back to the device ID.
        String mPhoneNumber = tMgr.getLine1Number();
        if(mPhoneNumber == null || mPhoneNumber.equals("") || mPhoneNumber.equals("???????")){
            // getDeviceId needs READ_PHONE_STATE, which is why this runs only after the permission
            // check.
            mPhoneNumber = tMgr.getDeviceId();
        }
        return mPhoneNumber;
    }

    /**
     * This method request for read phone state permission
     */
    private void requestPermission(){
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {

            // Either branch makes the same request, and the answer arrives in
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        MY_PERMISSIONS_READ_PHONE_STATE);
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        MY_PERMISSIONS_READ_PHONE_STATE);
            }
        }else{
            // Permission already held: derive the ID and sign in without waiting for a callback.
            user_id = getPhoneId();
            signToSystem();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_READ_PHONE_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Same path as when the permission was already held.
                    user_id = getPhoneId();
                    signToSystem();
                }
                else{
                    // A denial, or a cancelled request with empty result arrays, ends the whole
                    // process instead of finishing the activity.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                return;
            }

        }
    }

    /**
     * This method call to leave queue task
     * @param view
     */
    public void doneQueue(View view){
        // A new task is made per click, but the queue name and code it sets live in static fields
        // shared by all instances.
        ImDoneTask imDoneTask =  new ImDoneTask(this);

        // Only these four switch IDs select a queue to leave; any other view ID matches no case
        // and nothing is sent.
        switch(view.getId()){
            case R.id.switch_entered_queue_primary:
                imDoneTask.doRequest(Constants.PRIMARY);
                break;

            case R.id.switch_entered_queue_bakery:
                imDoneTask.doRequest(Constants.BAKERY);
                break;

            case R.id.switch_entered_queue_diary:
                imDoneTask.doRequest(Constants.DAIRY);
                break;

            case R.id.switch_entered_queue_butcher:
                imDoneTask.doRequest(Constants.BUTCHER);
                break;
        }
    }

    /**
     * This method call to order queue task
     * @param view
     */
    public void orderQueue(View view){
        // Stays 0 for an unlisted view, and that code matches no queue in QueueOrderTask, which
        // then sends the previous queue name.
        int taskNum = 0;

        switch(view.getId()){
            // The done button maps to the primary queue here, so pressing it joins the cashier
            // queue.
            case R.id.button_im_done:
                taskNum = Constants.PRIMARY;
                break;

            case R.id.btn_bakery_queue:
                taskNum = Constants.BAKERY;
                break;

            case R.id.btn_dairy_queue:
                taskNum = Constants.DAIRY;
                break;

            case R.id.btn_butcher_queue:
                taskNum = Constants.BUTCHER;
                break;
        }
        // The task hides the bar again in both its success and error callbacks.
        setProgressBarON();
        QueueOrderTask queTask = new QueueOrderTask(this);
        queTask.doRequest(taskNum);
    }

    public void setLoginChanges(){
        // Index 2 is the order-queue tab, following the title order in the pager adapter.
        viewPager.setCurrentItem(2);
    }

    public void setProgressBarON(){
        // FLAG_NOT_TOUCHABLE makes the whole window ignore touches until setProgressBarOFF clears
        // it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
    }

    public void setProgressBarOFF(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * This method redirect to cashier queue tab
     * when user get service at cashier end the machine
     */
    public void redirectToCashierTab(){
        // Tab 0 carries the cashier title in the adapter.
        viewPager.setCurrentItem(0);
    }

    /**
     * @param response
     * This method parse server json response and update queues status
     * On UI.
     */
    public void updateQueuesStatus(String response){

        // -1 means "no data": any queue whose position stays -1 leaves its text views unchanged.
        int butcher_pos = -1;
        int bakery_pos = -1;
        int diary_pos = -1;
        int primary_pos = -1;

        int butcher_time_left = -1;
        int bakery_time_left = -1;
        int diary_time_left = -1;
        int primary_time_left = -1;

        boolean queueFragment = false;
        boolean primaryQueueFragment = false;

        // Requires at least three fragments in the manager, or get throws; index 2 is taken as the
        // order-queue page and index 0 as the cashier page, and isMenuVisible is true for the page
        // the pager currently shows.
        queueFragment = getSupportFragmentManager().getFragments().get(2).isMenuVisible();
        primaryQueueFragment = getSupportFragmentManager().getFragments().get(0).isMenuVisible();

        try {
            JSONObject info = new JSONObject(response);

            // getInt throws at the first missing or non-numeric key, so later fields keep -1. For
            // example, a reply lacking bakeryPosition still sets butcher_pos, but bakery, diary,
            // primary and all four times stay -1.
            butcher_pos = info.getInt("butcherPosition");
            bakery_pos = info.getInt("bakeryPosition");
            diary_pos = info.getInt("diaryPosition");
            primary_pos = info.getInt("primaryPosition");

            butcher_time_left = info.getInt("butcherEstimatedTime");
            bakery_time_left = info.getInt("bakeryEstimatedTime");
            diary_time_left = info.getInt("diaryEstimatedTime");
            primary_time_left = info.getInt("primaryEstimatedTime");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(queueFragment){

            TextView butcher_tv_pos = findViewById(R.id.textView_butcher_queue);
            TextView butcher_tv_time = findViewById(R.id.textView_butcher_queue_status);

            TextView diary_tv_pos = findViewById(R.id.textView_diary_queue);
            TextView diary_tv_time = findViewById(R.id.textView_diary_queue_status);

            TextView bakery_tv_pos = findViewById(R.id.textView_bakery_queue);
            TextView bakery_tv_time = findViewById(R.id.textView_bakery_queue_status);

            // Position 0 means it is the user's turn: the position text is cleared and the
            // go-to-queue message is shown. A positive value shows the position and the minutes,
            // so position 3 with time 6 reads as the position label plus 3 and the estimate label
            // plus 6 minutes.
            if(butcher_pos == 0){
                butcher_tv_pos.setText("");
                butcher_tv_time.setText(getResources().getString(R.string.goToQueue));
            }else if(butcher_pos > -1){
                butcher_tv_pos.setText(getResources().getString(R.string.queue_status_position) + " " + butcher_pos);
                butcher_tv_time.setText(getResources().getString(R.string.time_estimated) + " " + butcher_time_left + " " + getResources().getString(R.string.minutes));
            }

            if(bakery_pos == 0){
                bakery_tv_pos.setText("");
                bakery_tv_time.setText(getResources().getString(R.string.goToQueue));
            }else if(bakery_pos > -1){
                bakery_tv_pos.setText(getResources().getString(R.string.queue_status_position)+ " " + bakery_pos);
                bakery_tv_time.setText(getResources().getString(R.string.time_estimated) + " " + bakery_time_left + " " + getResources().getString(R.string.minutes));
            }

            if(diary_pos == 0){
                diary_tv_pos.setText("");
                diary_tv_time.setText(getResources().getString(R.string.goToQueue));
            }else if(diary_pos > -1){
                diary_tv_pos.setText(getResources().getString(R.string.queue_status_position) + " " + diary_pos);
                diary_tv_time.setText(getResources().getString(R.string.time_estimated) + " " + diary_time_left + " " + getResources().getString(R.string.minutes));
            }
        }

        if(primaryQueueFragment){

            TextView primary_userNum = findViewById(R.id.textView_client_number_cashier_fragment);
            // The cashier page also shows the user ID as the client number.
            primary_userNum.setText(user_id);

            TextView primary_tv_pos = findViewById(R.id.textView_primary_queue_status);
            TextView primary_tv_time = findViewById(R.id.textView_timer_cashier_fragment);

            if(primary_pos == 0){
                primary_tv_pos.setText("");
                primary_tv_time.setText(getResources().getString(R.string.goToQueue));
            }else if(primary_pos > -1){
                primary_tv_pos.setText(getResources().getString(R.string.queue_status_position) + " " + primary_pos);
                // The cashier timer shows only the minutes, without the estimate label used for
                // the other queues.
                primary_tv_time.setText(primary_time_left + " " + getResources().getString(R.string.minutes) );
            }
        }
    }

    private Handler mHandler;
    /**
     * Delay in milliseconds between status polls.
     */
    private int mInterval = 10000; // 10 seconds


    /**
     * Starts a new waiting task, then reposts itself after mInterval, so polls continue until
     * stopRepeatingTask removes the pending post.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                WaitingTask wt = new WaitingTask(main);
                wt.doRequest();
            } finally {
                // 100% guarantee that this always happens, even if
                // your update method throws an exception
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    void startRepeatingTask() {
        // The first poll runs at once on the caller's thread; mHandler must already exist, or the
        // repost in the finally block throws.
        mStatusChecker.run();
    }

    void stopRepeatingTask() {
        // The null check covers an activity destroyed before activateStatusUpdater created the
        // handler.
        if (mHandler != null)
            mHandler.removeCallbacks(mStatusChecker);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes pending polls, then stops the Volley dispatchers.
        stopRepeatingTask();
        requestQueue.stop();
    }

    public void activateStatusUpdater(){
        // A new Handler binds to the calling thread's looper, so this must run on a thread that
        // has one, normally the main thread. A second call starts another loop, and
        // stopRepeatingTask then removes only the newer handler's posts.
        mHandler = new Handler();
        startRepeatingTask();
    }

    /**
     * This method shows the goodbye message.
     */
    public void closeApp(){
        // Only shows the goodbye toast; the activity and the process stay alive.
        Toast.makeText(main,
                main.getResources().getText(R.string.byebye_msg),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly; it always asks for confirmation first.
        exit_dialog();
    }

    /**
     * This method asks the user to confirm closing the application
     */
    public void exit(View view){
        // Click handler from the layout that shares the confirmation dialog with the back button.
        exit_dialog();
    }

    /**
     * This method popup exit dialog when user choose
     * to exit from application
     */
    private void exit_dialog(){

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes kills the process at once, without running lifecycle callbacks such
                        // as onDestroy.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No just lets the dialog dismiss.
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setMessage(main.getResources().getString(R.string.byebye_msg_exit)).setPositiveButton(main.getResources().getString(R.string.yes), dialogClickListener)
                .setNegativeButton(main.getResources().getString(R.string.no), dialogClickListener).show();

    }
}
