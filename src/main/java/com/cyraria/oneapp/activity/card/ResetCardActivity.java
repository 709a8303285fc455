/*
 * Erases the personalization data of a tapped card and shows whose card it was. Stored keys are
 * read from the keystore repository twice. In onCreate they are copied into the intent before the
 * base activity is created, and on each onResume the KEY2 key and IV are set on EV1Helper. On a
 * card read, the header name is worked out first and posted to the UI, and then the card data is
 * destroyed and a confirmation dialog is shown. NFC errors show a dialog that blocks tag reads
 * until it is dismissed. A progress bar follows NFC operation start and end events, which are
 * subscribed to between onStart and onStop.
 */
package com.cyraria.oneapp.activity.card;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.user.KeystoreRepository;
import com.cyraria.oneapp.nfc.CardType;
import com.cyraria.oneapp.nfc.EV1Helper;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.NFCReceiverActivity;
import com.cyraria.oneapp.nfc.events.NFCOperationStateEvent;
import com.cyraria.oneapp.nfc.exceptions.DesfireCardConnectionException;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.UIException;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ResetCardActivity extends NFCReceiverActivity {
    Button backButton;
    Handler handler = new Handler();
    ProgressBar progressBar;

    private TextView headerText;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored keys are handed over as intent extras before the base activity is created
        Map<String, byte[]> keys = KeystoreRepository.readKeystore(this.getApp().getDb());
        // A null keystore adds no extras. Each entry becomes an extra under its own key, and the
        // entries are in place before super.onCreate runs.
        if (keys != null)
            for (Map.Entry<String, byte[]> item : keys.entrySet() ) getIntent().putExtra(item.getKey(), item.getValue());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_card);
        headerText = findViewById(R.id.headerText);
        progressBar = findViewById(R.id.progressBar);

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isFinishing() && !isDestroyed())
                    finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setNFCReaderBaseKeys();
    }


    private void setNFCReaderBaseKeys() {
        // The keystore is read again on every resume. With no keystore, or with only one of the IV
        // and key present, the EV1 KEY2 values are left as they were.
        Map<String, byte[]> keys = KeystoreRepository.readKeystore(this.getApp().getDb());
        if (keys == null) return;
        byte[] ivKEY2 = keys.get("DF_IV_KEY2");
        byte[] keyKEY2 = keys.get("DF_KEY_KEY2");
        if(ivKEY2 != null && keyKEY2 != null) {
            EV1Helper.EV1Key.KEY2.setKey(keyKEY2);
            EV1Helper.EV1Key.KEY2.setIV(ivKEY2);
        }
    }

    @Override
    public boolean isNFCOptional() {
        return false;
    }

    private String readHeaderText(NFCCardReader2 card, String chipIdEx) throws IOException, DesfireProtocol.NFCCardException, NotVendorCardException {
        // A vendor card shows its vendor username. Any other card shows its full name only when
        // the chip ID extension is not blank, and otherwise returns null, which the UI shows as
        // the empty-card text.
        CardType type = card.readCardType();
        if (type == CardType.VendorCard) return card.readVendorUsername();
        if (StringUtils.isNotBlank(chipIdEx)) return card.readFullName((String) null);
        return null;
    }

    private void resetCard(NFCCardReader2 card) throws UIException, IOException, DesfireProtocol.NFCCardException {
        card.destroyCardPersonalizationData();

        DialogHelper.showMessageDialog(this, getString(R.string.card), getString(R.string.msg_card_data_destroyed));
    }

    @Override
    public void onCardRead(NFCCardReader2 card) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {
        final String chipIdEx = card.readChipIdExtension();

        final String headerTextStr = readHeaderText(card, chipIdEx);
        // Posting to the handler moves the text update onto the handler's looper, and the read
        // itself keeps going without waiting for it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (StringUtils.isNotBlank(headerTextStr))
                    headerText.setText(headerTextStr);
                else
                    headerText.setText(getString(R.string.empty_card));
            }
        });

        // The header is read before this call, so it shows the card's data from before the wipe.
        // If destroying throws, the confirmation dialog is not shown and the exception goes to
        // onCardRead's caller.
        resetCard(card);
    }

    @Override
    public void onNFCOperationException(Exception ex) {
        // Both branches block tag reads while the dialog is up and allow them again on dismiss.
        // Only the non-connection branch logs the exception message.
        if (ex instanceof DesfireCardConnectionException) {
            blockNFCTag();
            DialogHelper.showMessageDialog(this,
                    getString(R.string.dialog_title_generic_error),
                    getString(R.string.nfc_card_moved_while_reading),
                    null,
                    new DialogHelper.OnDialogDissmissListener() {
                        @Override
                        public void onDismiss() {
                            allowNFCTag();
                        }
                    });
        } else {
            blockNFCTag();
            DialogHelper.showMessageDialog(this, getString(R.string.dialog_title_generic_error), ex.getMessage(),
                    true, new DialogHelper.OnDialogDissmissListener() {
                        @Override
                        public void onDismiss() {
                            allowNFCTag();
                        }
                    });
            logger.warn(ex.getMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNFCEvent(NFCOperationStateEvent evt) {
        // Start shows the bar and end hides it. Any other state leaves it unchanged.
        if (evt.state == NFCOperationStateEvent.STATE_START)
            progressBar.setVisibility(View.VISIBLE);
        else if (evt.state == NFCOperationStateEvent.STATE_END)
            progressBar.setVisibility(View.INVISIBLE);

    }
}
