package com.cyraria.oneapp.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyraria.oneapp.RedRoseApp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for RedroseApp background
 * threads. BaseService provides processor
 * and own thread and upcasted RedRoseApp
 * property
 *
 */
public abstract class BaseService extends Service {

    /**
     * getClass() gives each subclass its own logger name.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());
    private Thread thread;
    private Intent intent;
    private String name;
    private IntentFilter intentFilterToStopTheService;
    private StopServiceReceiver stopServiceReceiver = null;

    public RedRoseApp getApp(){
        return (RedRoseApp) getApplication();
    }

    /**
     * Constructor
     * @param descriptorName - service verbose name/description
     * @param actionToStopTheService - broadcast stop command
     * Each service has own stop broadcast receiver;
     * subclasses can react to it by overriding onStopReceived,
     * default implementation doesn't do anything
     */
    public BaseService(String descriptorName, String actionToStopTheService)
    {
        this.name = descriptorName;
        this.intentFilterToStopTheService = new IntentFilter(actionToStopTheService);
    }

    /**
     * Starts service receiver of Stop command
     */
    @Override
    public void onCreate() {
        super.onCreate();
        stopServiceReceiver = new StopServiceReceiver();
        // Registered here and removed in onDestroy, so the stop broadcast only reaches a created
        // service.
        registerReceiver(stopServiceReceiver, intentFilterToStopTheService);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(stopServiceReceiver != null)
            unregisterReceiver(stopServiceReceiver);
        if(thread != null)
            thread.interrupt();
    }

    /**
     * Base method which runs running processor on it's own thread
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // If app init fails, no worker thread starts and the service stays idle.
        if(getApp().init(this) && (thread == null || !thread.isAlive()))
        {
            this.intent = intent;
            // A new thread starts only when no worker thread is still running, so the field always
            // holds the one that a stop interrupts.
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    logger.info("Starting " + name + " service processor.");
                        try {
                            for(;;) {

                                BaseService.this.run();

                                // Checks the interrupt flag after each cycle, so a stop that
                                // arrives during run() ends the loop before the next sleep.
                                if(thread.isInterrupted()){
                                    break;
                                }

                                long interval = getSleepInterval();
                                // An interval of 0 or less runs cycles back to back with no pause.
                                if(interval > 0)
                                    Thread.sleep(interval);
                            }
                        } catch (InterruptedException e) {
                            // interrupted by the stop command: leave the loop
                        } catch (Throwable e) {
                            // Any other failure also ends the loop; the service then stops itself
                            // and does not retry.
                            logger.error("Something went wrong in " + name + " service! ", e);
                        }

                    // Runs however the loop ends, whether by interrupt or by error.
                    stopSelf();
                    logger.info("Terminating " + name + " service");
                }
            });

            thread.setName(name);
            thread.start();
        }

        // Returns the default start mode from Service.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Override this method to get Customer-Defined
     * timeout after each run() function invocation
     * @return spare activity interval for current processor in
     *         milliseconds.
     */
    public abstract long getSleepInterval();

    /**
     * Calls each loop cycle.
     * If InterruptedException occurs during of this method,
     * the processor will handle the situation and stop
     */
    protected abstract void run() throws InterruptedException;

    /**
     *  Call is everytime when Stop command is received.
     *  It is expected Interrupt() functions will try to kill all
     *  internal threads and free all system resources
     */
    public void onStopReceived() {
    }

    /**
     * BroadcastReceiver for the service Stop command
     */
    public class StopServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null if no start command has run yet.
            if(thread != null) {
                // Interrupting wakes the worker from sleep; blocking I/O inside run() may still
                // need onStopReceived to close its resources.
                thread.interrupt();
            }
            onStopReceived();
        }
    }

}
