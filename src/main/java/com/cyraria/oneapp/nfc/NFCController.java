package com.cyraria.oneapp.nfc;

import android.app.Activity;
import android.app.Application;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.nfc.events.NFCOperationStateEvent;
import com.cyraria.oneapp.nfc.exceptions.DesfireCardConnectionException;
import com.cyraria.oneapp.util.UIException;
import com.mivivex.nfc.DesfireProtocol;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads DESFire EV1 cards for one activity through NFC reader mode. It follows the activity by
 * itself: reader mode is on while the activity is resumed, and the controller ends with the
 * activity. Each card is handled on a dedicated worker thread (never on AsyncTask's serial
 * executor, which the reader itself uses for server calls):
 * STATE_START, connect, GetVersion, receiver.onCardRead, afterCardRead, STATE_END, close.
 * Errors go to receiver.onNFCOperationException on the UI thread; a card taken away too early is
 * reported as DesfireCardConnectionException.
 */
public class NFCController implements NfcAdapter.ReaderCallback {
    private static final Logger logger = LoggerFactory.getLogger(NFCController.class);
    /**
     * NFC-A only. The NDEF check is skipped, so the platform sends no NDEF commands to the card
     * before onTagDiscovered.
     */
    private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

    private final Activity activity;
    private final INFCReceiver3 receiver;
    /**
     * Checked on the binder thread for every tag; set from any thread through setAllowNFCTag.
     */
    private final AtomicBoolean allowNFCTag;
    /**
     * True from the moment a tag is accepted until its worker task ends, so only one card is
     * handled at a time.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private final EV1Helper ev1Helper = new EV1Helper();
    /**
     * One thread, so card tasks never overlap. As a daemon thread it never keeps the process
     * alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "nfc-card-reader");
            t.setDaemon(true);
            return t;
        }
    });

    private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity a) {
            // The callbacks are application-wide, so only this controller's activity is acted on.
            if (a == activity)
                onResume();
        }

        @Override
        public void onActivityPaused(Activity a) {
            if (a == activity)
                onPause();
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            if (a == activity) {
                // Unregistering lets the application drop this controller. After shutdown,
                // onTagDiscovered ignores further tags; a task already running ends normally.
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                executor.shutdown();
            }
        }

        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }
    };

    /**
     * Create it in onCreate; the card keys handed over as intent extras (DF_KEY_KEYn/DF_IV_KEYn)
     * are loaded here and again on every resume.
     *
     * @param allowNFCTag whether cards are read from the start
     */
    public NFCController(Activity activity, INFCReceiver3 receiver, boolean allowNFCTag) {
        this.activity = activity;
        this.receiver = receiver;
        this.allowNFCTag = new AtomicBoolean(allowNFCTag);
        // Keys from the extras are in place before the first resume turns reader mode on.
        loadKeysFromExtras();
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
    }

    /**
     * Cards tapped while not allowed are ignored (e.g. while a dialog is open).
     */
    public void setAllowNFCTag(boolean allow) {
        allowNFCTag.set(allow);
    }

    /**
     * Reader mode callback (a binder thread). Ignores the tag when reads are blocked or another
     * card is still being handled.
     */
    @Override
    public void onTagDiscovered(final Tag tag) {
        // compareAndSet comes last, so busy is claimed only when the tag will actually be handed
        // to the executor.
        if (!allowNFCTag.get() || executor.isShutdown() || !busy.compareAndSet(false, true))
            return;
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        readCard(tag);
                    } finally {
                        // Released even if readCard throws an Error, so later cards are not
                        // ignored for good.
                        busy.set(false);
                    }
                }
            });
        } catch (RejectedExecutionException ex) {
            // the activity has just been destroyed
            busy.set(false);
        }
    }

    private void readCard(Tag tag) {
        IsoDep isoDep = IsoDep.get(tag);
        // Posted before any check, and STATE_END is posted in the finally block, so every START
        // has its END.
        EventBus.getDefault().post(new NFCOperationStateEvent(NFCOperationStateEvent.STATE_START, "Card detected"));
        try {
            // A tag without IsoDep cannot be a DESFire card read here.
            if (isoDep == null)
                throw new IOException(activity.getString(R.string.not_a_valid_card));
            DesfireEV1Card card;
            try {
                card = new DesfireEV1Card(isoDep);
            } catch (IOException ex) {
                // A connect failure is taken as the card having left the field.
                throw new DesfireCardConnectionException(activity.getString(R.string.nfc_card_moved_while_reading));
            }
            receiver.onCardRead(new DesfireEV1CardReader2(activity, card, ev1Helper));
        } catch (Exception ex) {
            logger.warn("Card read failed: " + ex.getMessage(), ex);
            // Failures from a lost card are all reported as the same "card moved" message.
            reportException(isCardLost(ex, isoDep) ? new DesfireCardConnectionException(activity.getString(R.string.nfc_card_moved_while_reading)) : ex);
        } finally {
            // Runs on the worker thread after errors too. Errors reach the receiver later on the
            // UI thread, so onNFCOperationException may run after afterCardRead.
            receiver.afterCardRead();
            EventBus.getDefault().post(new NFCOperationStateEvent(NFCOperationStateEvent.STATE_END, "Card done"));
            try {
                // Close failures are only logged; the card may already be out of the field.
                if (isoDep != null)
                    isoDep.close();
            } catch (IOException | RuntimeException ex) {
                logger.debug("Closing the card failed: " + ex.getMessage());
            }
        }
    }

    /**
     * The card left the field: a lost tag or transport error under DesfireProtocol, or the
     * connection is gone.
     */
    private static boolean isCardLost(Exception ex, IsoDep isoDep) {
        // A connection exception is already the right report, and a missing IsoDep means the tag
        // is no card, not a lost one.
        if (ex instanceof DesfireCardConnectionException || isoDep == null)
            return false;
        // Walks the whole cause chain, since a lost tag may be wrapped several times.
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof TagLostException)
                return true;
            if (t instanceof DesfireProtocol.NFCCardException && ((DesfireProtocol.NFCCardException) t).getOriginalException() instanceof IOException)
                return true;
        }
        try {
            // When no cause matches, the connection state decides; if isConnected itself throws,
            // the card counts as lost.
            return !isoDep.isConnected();
        } catch (RuntimeException e) {
            return true;
        }
    }

    private void reportException(final Exception ex) {
        // The receiver is called on the UI thread, so it may touch views.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                receiver.onNFCOperationException(ex);
            }
        });
    }

    private void onResume() {
        // Reads the current intent, so extras from an intent set with setIntent since onCreate are
        // picked up.
        loadKeysFromExtras();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null) {
            // A missing adapter is reported only when the receiver needs NFC. This runs on the UI
            // thread, so the receiver is called directly.
            if (!receiver.isNFCOptional())
                receiver.onNFCOperationException(new UIException(activity.getString(R.string.nfc_not_available)));
            return;
        }
        if (!adapter.isEnabled() && !receiver.isNFCOptional())
            receiver.onNFCOperationException(new UIException(activity.getString(R.string.nfc_is_disabled)));
        try {
            // Replaces an earlier enableReaderMode for this activity. No extras are passed.
            adapter.enableReaderMode(activity, this, READER_FLAGS, null);
        } catch (RuntimeException ex) {
            logger.warn("NFC reader mode cannot be enabled: " + ex.getMessage());
        }
    }

    private void onPause() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null)
            return;
        try {
            adapter.disableReaderMode(activity);
        } catch (RuntimeException ex) {
            logger.debug("NFC reader mode cannot be disabled: " + ex.getMessage());
        }
    }

    private void loadKeysFromExtras() {
        // An activity may have no intent, or an intent without extras; the keys then stay as they
        // are.
        Bundle extras = activity.getIntent() == null ? null : activity.getIntent().getExtras();
        if (extras == null)
            return;
        Map<String, Object> keys = new HashMap<>();
        // Only DF_KEY_ and DF_IV_ entries are passed on; loadKeys still needs both parts of a key.
        for (String name : extras.keySet())
            if (name.startsWith(EV1Helper.KEY_PREFIX) || name.startsWith(EV1Helper.IV_PREFIX))
                keys.put(name, extras.get(name));
        EV1Helper.loadKeys(keys);
    }
}
