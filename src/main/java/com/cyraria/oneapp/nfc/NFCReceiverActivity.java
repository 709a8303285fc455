package com.cyraria.oneapp.nfc;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.cyraria.oneapp.activity.BaseActivity;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.user.KeystoreRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the screens that read DESFire EV1 cards. While the activity is resumed, cards come in
 * through NFC reader mode (see NFCController): onCardRead runs on the card worker thread, errors
 * reach onNFCOperationException on the UI thread. Subclasses and their pages gate the reads with
 * allowNFCTag/blockNFCTag.
 * <p>
 * Card keys come from the intent extras DF_KEY_KEYn/DF_IV_KEYn (read when the activity is
 * created) and from the logged-in user's keystore (read on every resume and pause). Before the
 * first login of the app's process there are none: the keystore is in the user DB.
 */
public abstract class NFCReceiverActivity extends BaseActivity implements INFCReceiver3, NfcAdapter.ReaderCallback {
    protected static Logger logger = LoggerFactory.getLogger(NFCReceiverActivity.class);

    private NFCController nfcController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so the controller's lifecycle callbacks are registered before the
        // first resume and reader mode starts with it.
        nfcController = new NFCController(this, this, true);
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume, which resumes the controller, and that reloads the intent
        // extras. Where both sources hold a key, the extras win.
        loadKeystoreKeys();
        super.onResume();
    }

    /**
     * Also on pause: the login screen pauses right after a login, when the keystore the platform
     * sent has just been stored, so a vendor card tapped on the login screen after a later logout
     * still finds KEY1.
     */
    @Override
    protected void onPause() {
        // super.onPause first, so reader mode is off before the keys change.
        super.onPause();
        loadKeystoreKeys();
    }

    /**
     * The keystore lives in the user DB, which is open only while somebody is logged in; before
     * that (e.g. on the login screen) the keys already loaded stay in place.
     */
    private void loadKeystoreKeys() {
        try {
            // A keystore read failure leaves the keys loaded earlier in place.
            EV1Helper.loadKeys(KeystoreRepository.readKeystore(getApp().getDb()));
        } catch (RuntimeException ex) {
            logger.debug("No keystore to load the card keys from: " + ex.getMessage());
        }
    }

    /**
     * Reader mode delivers the tapped card here; it is read on the card worker thread.
     */
    @Override
    public void onTagDiscovered(Tag tag) {
        // Null only before onCreate has run.
        if (nfcController != null)
            nfcController.onTagDiscovered(tag);
    }

    public void allowNFCTag() {
        if (nfcController != null)
            nfcController.setAllowNFCTag(true);
    }

    public void blockNFCTag() {
        if (nfcController != null)
            nfcController.setAllowNFCTag(false);
    }

    /**
     * Error dialog; DialogHelper shows it on the UI thread, so any thread may call this.
     */
    protected void showErrorMessage(String message) {
        // A null message is shown as an empty text.
        DialogHelper.showFailDialog(this, getString(R.string.dialog_title_generic_error), message == null ? "" : message);
    }
}
