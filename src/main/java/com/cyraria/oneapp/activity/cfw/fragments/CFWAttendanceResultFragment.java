/*
 * Shows a pending clock-in for a beneficiary (name, site, entry time, card or badge details and
 * photo status) and saves it as a clock-in record when save is tapped. Its data comes from the CFW
 * data holder, whose raw record this page completes with trace and location data, an id, a
 * version, the action date and the photo before handing it to the repository. setData runs on
 * every resume and stores the entry time in the time view's tag, and saveData reads that tag back
 * as the action date. A successful save shows a dialog and posts a CFWEvent; exceptions are shown
 * in a failure dialog.
 */
package com.cyraria.oneapp.activity.cfw.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.cfw.models.CFWDataHolder;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.CFWEvent;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.user.CFW2ClockInOutRepository;
import com.cyraria.oneapp.entities.CFW2ClockInOutBadge;
import com.cyraria.oneapp.entities.CFW2ClockInOutRaw;
import com.cyraria.oneapp.entities.CFW2ClockInOutSmartCard;
import com.cyraria.oneapp.entities.Image;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.LocationCaptureMode;
import com.cyraria.oneapp.entities.TransactionTraceData;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.LocationUtil2;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;

public class CFWAttendanceResultFragment extends BaseCFWFragment implements IPage {

    TextView name;
    TextView details;
    TextView pictureState;
    ImageView photo;
    AutofitTextView entryTime;
    TextView site;
    FrameLayout progressFrame; // loading bar
    Button save;

    /**
     * Overwritten from the client setting in onCreateView, so the default only holds before the
     * view exists.
     */
    boolean showCaptureImage = true;

    public CFWAttendanceResultFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_cfw_attendance_result, container, false);

        save = root.findViewById(R.id.save);
        name = root.findViewById(R.id.name);
        details = root.findViewById(R.id.details);
        pictureState = root.findViewById(R.id.pictureState);
        progressFrame = root.findViewById(R.id.progressFrame);
        photo = root.findViewById(R.id.photo);
        entryTime = root.findViewById(R.id.entryTime);
        site = root.findViewById(R.id.site);

        showCaptureImage = ClientSettingRepository.getCFW2CaptureAttendancePhotos(getApp().getAppDb());
        // INVISIBLE keeps the photo's layout space, so the other views don't shift when photo
        // capture is off.
        if (!showCaptureImage)
            photo.setVisibility(View.INVISIBLE);

        setListeners();

        return root;
    } // onCreateView

    @Override
    public void onCardRead(NFCCardReader2 cardReader2) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {

    }

    @Override
    public FragmentType getType() {
        return FragmentType.CFW_ATTENDANCE_RESULT;
    }

    private void setListeners() {

        save.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                try {
                    // saveData returns false after showing its own location error dialog, so no
                    // success message appears then. Anything it throws is shown in the fail dialog
                    // with the exception's message.
                    if (saveData()) {
                        DialogHelper.showMessageDialog(
                                (AppCompatActivity) getActivity(),
                                getString(R.string.dialog_title_success),
                                "Entry saved");
                        // Posted only after the record was handed to the repository.
                        EventBus.getDefault().post(new CFWEvent(8, getType()));
                    }
                } catch (Exception e) {
                    DialogHelper.showFailDialog(
                            (AppCompatActivity) getActivity(),
                            getString(R.string.dialog_title_generic_error),
                            e.getMessage());
                }
            }
        });
    }

    private boolean saveData() {
        Location location = getLocationData();

        // Location policy: required aborts the save when coordinates are missing, optional falls
        // back to the device's last known fix, and any other mode drops location from the trace
        // data.
        if (getLocationHelper().getLocationCaptureMode() == LocationCaptureMode.required) {
            if (location.getLatitude() == null || location.getLongitude() == null) {
                DialogHelper.showFailDialog(
                        (AppCompatActivity) getActivity(),
                        getString(R.string.error_title_location_failure),
                        getString(R.string.error_message_could_not_grap_location));
                return false;
            }
        } else if (getLocationHelper().getLocationCaptureMode() == LocationCaptureMode.optional) {
            if (location.getLatitude() == null || location.getLongitude() == null) {
                android.location.Location lastLocation = LocationUtil2.getLastKnownLocation(getActivity());
                if (lastLocation != null) {
                    location.setLatitude(lastLocation.getLatitude());
                    location.setLongitude(lastLocation.getLongitude());
                    location.setAltitude(lastLocation.getAltitude());

                    // accuracy is unknown for a last known location
                    location.setLocationAccuracy(-1f);
                }
            }
        } else {
            // With location null, the check below leaves the trace data without a location.
            location = null;
        }

        CFWDataHolder cariogramData = getCFWData();
        CFW2ClockInOutRaw clockInOutRaw = cariogramData.getmCfw2ClockInOutRaw();

        TransactionTraceData traceData = TransactionTraceData.createTraceData(getApp());

        if (location != null) {
            traceData.setLocation(location);
        }

        // Fresh trace data is created for every save.
        clockInOutRaw.setTraceData(traceData);


        // Each call gives the record a new random id and a version stamped with the current time.
        clockInOutRaw.setId(UUID.randomUUID().toString());
        clockInOutRaw.setVersion(new Timestamp(System.currentTimeMillis()));

        // setData sets this tag on resume, so the action date is when the page was last shown, not
        // when save was tapped. For example, a page shown at 10:00 and saved at 10:05 records
        // 10:00. A missing tag falls back to now.
        Date entryDate = (Date) entryTime.getTag();
        if (entryDate == null) {
            entryDate = new Date();
        }
        clockInOutRaw.setActionDate(entryDate);

        clockInOutRaw.setAssociatedCFWSite_id(cariogramData.getSelectedSite().getId());
        clockInOutRaw.setCreatedBy_id(getApp().getLoginInfo().getMemberId());
        clockInOutRaw.setDeviceUID(Utils.getDeviceUID(getActivity()));
        clockInOutRaw.setMember_id(cariogramData.getBeneficiaryID());
        clockInOutRaw.setDirection(0);
        Bitmap savedImage = getCFWData().getSavedImage();
        // Without a saved image, setPhoto isn't called, and the record keeps whatever photo it
        // already had.
        if (savedImage != null) {
            Image cfwImage = new Image();
            cfwImage.setImage(Utils.imageToBytes(savedImage));
            clockInOutRaw.setPhoto(cfwImage);
        }
        clockInOutRaw.setWhichBiometric(cariogramData.getBioID());

        CFW2ClockInOutRepository.saveCFW2ClockInOutRaw(getApp().getDb(), clockInOutRaw);

        // Reached only when the repository call returns; failures reach the click handler as
        // exceptions.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        setData();
    }

    public void setData() {
        CFWDataHolder cfwDataHolder = getCFWData();
        Bitmap savedImage = cfwDataHolder.getSavedImage();

        if (savedImage != null) {
            photo.setImageBitmap(savedImage);
            pictureState.setText("READY");
            pictureState.setTextColor(Color.GREEN);
        } else {
            // Resource id 0 clears the image view.
            photo.setImageResource(0);
            pictureState.setText("NOT READY");
            pictureState.setTextColor(Color.RED);
        }

        // Refreshed on every resume, which also resets the action date that saveData uses.
        Date entryDate = new Date();
        entryTime.setTag(entryDate);
        entryTime.setText(
                DateFormat.getTimeInstance(DateFormat.SHORT).format(entryDate));

        name.setText(cfwDataHolder.getBeneficiaryName());

        site.setText(cfwDataHolder.getSelectedSite().getName());

        CFW2ClockInOutRaw clockInOutRaw = cfwDataHolder.getmCfw2ClockInOutRaw();
        // The details depend on the record's subclass: smart cards show the chip id and its
        // extension joined by "-", and badges show the barcode text. Other types leave the text
        // unchanged.
        if (clockInOutRaw instanceof CFW2ClockInOutSmartCard) {
            details.setText(((CFW2ClockInOutSmartCard) clockInOutRaw).getChipId() + "-" + ((CFW2ClockInOutSmartCard) clockInOutRaw).getChipIdExt());
        } else if (clockInOutRaw instanceof CFW2ClockInOutBadge) {
            details.setText(((CFW2ClockInOutBadge) clockInOutRaw).getBadgeBarcodeText());
        }
    }
}
