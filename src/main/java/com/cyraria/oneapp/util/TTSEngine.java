/*
 * Wraps Android TextToSpeech for one activity. The constructor holds a lock until the engine
 * reports initialization through onInit, so say can wait up to two seconds for it, and the engine
 * is shut down when that activity is destroyed. Each say call sets the activity's current locale
 * if the engine supports it, otherwise it stays silent, and speaks with QUEUE_FLUSH, which drops
 * anything still queued.
 */
package com.cyraria.oneapp.util;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Basic text to speak wrapper class.
 */
public class TTSEngine implements TextToSpeech.OnInitListener {
    /**
     * Static, so the id counter is shared by every engine instance.
     */
    private static int currentUtteranceId = 1;
    private Activity activity;
    private TextToSpeech tts;

    private ReentrantLock waitForInitLock = new ReentrantLock();

    public TTSEngine(final Activity activity) {
        this.activity = activity;
        waitForInitLock.lock();
        // The lock is taken before creating the engine so onInit cannot release it before it is
        // held.
        tts  = new TextToSpeech(activity, this);
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivityResumed(Activity activity) {}
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {
                // The callback is registered on the whole application and fires for every
                // activity, so only this engine's own activity triggers the shutdown.
                if(activity == TTSEngine.this.activity) {
                    // The engine is shut down when its own activity is destroyed, and the lifecycle
                    // callback is unregistered.
                    tts.shutdown();
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }

    @Override
    public void onInit(int i) {
        waitForInitLock.unlock();
    }

    public void say(String text){
        say(text, null);
    }

    public void say(String text, UtteranceProgressListener listener) {
        // The lock is only held between construction and onInit, so after initialization no
        // waiting occurs.
        if(waitForInitLock.isLocked()) {
            try {
                // Waits at most 2 seconds; speaking is abandoned after a timeout.
                if (!waitForInitLock.tryLock(2, TimeUnit.SECONDS)) {
                    return;
                }
            } catch (InterruptedException e) {
                //declare speaking impossible
                return;
            }
            // The lock was acquired above, so this thread owns it here.
            waitForInitLock.unlock();
        }

        Locale locale = activity.getResources().getConfiguration().locale;
        // isLanguageAvailable returns LANG_AVAILABLE or a higher country-level value when speech
        // is possible and negative values for missing or unsupported data, so this test accepts
        // every supported level.
        if (tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
            tts.setLanguage(locale);
        } else {
            return;
        }

        // Set on every call, so a null listener clears one passed earlier.
        tts.setOnUtteranceProgressListener(listener);
        // API 21 and later take the utterance id as an argument; older versions receive it in the
        // params map.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, Integer.toString(currentUtteranceId));
            currentUtteranceId++;
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, Integer.toString(currentUtteranceId));
            currentUtteranceId++;
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
        }
        currentUtteranceId++;
    }
}
