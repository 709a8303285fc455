/*
 * Shows the biometric entries stored on a beneficiary's card, enables or disables the buttons for
 * new face and fingerprint entries, and starts fingerprint or face verification. All data comes
 * from the shared BiometricsDataHolder returned by getBiometricsDataHolder. onCreateView binds the
 * views, onStart wires the listeners and calls blockNFCTag, and onResume calls setData to rebuild
 * the buttons and the list from the holder. Button clicks post a BiometricsListPageEvent on the
 * EventBus with codes 10, 11, 20 or 21 and this page's FragmentType. Verification starts an
 * activity for a result with request code 1201 (fingerprint) or 1202 (face), and onActivityResult
 * reports the outcome in a dialog posted through sendToHandler.
 */
package com.cyraria.oneapp.activity.biometrics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.AppSettings;
import com.cyraria.oneapp.activity.SecugenFingerprintActivity;
import com.cyraria.oneapp.activity.biometrics.events.BiometricsListPageEvent;
import com.cyraria.oneapp.activity.biometrics.fragments.BaseBiometricsPageFragment;
import com.cyraria.oneapp.activity.card.models.CardBiometricData;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.BiometricsDataHolder;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.BiometricType;
import com.cyraria.oneapp.entities.Right;
import com.cyraria.oneapp.entities.pseudo.BiometricInfoCompact2;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * The IPage card callback onCardRead has an empty body, so a card read while this page is shown
 * has no effect here.
 */
public class BiometricsListFragment extends BaseBiometricsPageFragment implements IPage {
    /**
     * Built in onCreateView; the default orientation of LinearLayoutManager gives a vertical list.
     */
    LinearLayoutManager layoutManager;
    /**
     * The view fields are null until onCreateView runs, and onStart and onResume rely on them
     * being bound by then.
     */
    RecyclerView list;
    TextView title;
    TextView listMessage;
    TextView info;
    Button newFaceEntry;
    Button newFingerPrintEntry;

    Button verifyFace;
    Button verifyFingerPrint;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it to the container.
        View view = inflater.inflate(R.layout.fragment_biometrics_list, container, false);

        list = (RecyclerView) view.findViewById(R.id.list);
        title = (TextView) view.findViewById(R.id.title);
        listMessage = (TextView) view.findViewById(R.id.listMessage);
        info = (TextView) view.findViewById(R.id.info);
        newFaceEntry = (Button) view.findViewById(R.id.newFaceEntry);
        newFingerPrintEntry = (Button) view.findViewById(R.id.newFingerPrintEntry);

        verifyFace= (Button) view.findViewById(R.id.verifyFace);
        verifyFingerPrint= (Button) view.findViewById(R.id.verifyFingerPrint);

        layoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(layoutManager);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; setOnClickListener replaces the previous listener, so restarts
        // don't stack handlers.
        setListeners();
        blockNFCTag();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing in onResume means the page shows the holder's current state when the user
        // comes back from a registration or verification screen.
        setData();
    }

    private void setListeners() {
        newFingerPrintEntry.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                // Code 20 asks for a new fingerprint entry and code 10 for a new face entry; the
                // event's receiver decides what to do from the code and the page type.
                EventBus.getDefault().post(new BiometricsListPageEvent(20, getType()));
            }
        });

        newFaceEntry.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                EventBus.getDefault().post(new BiometricsListPageEvent(10, getType()));
            }
        });


        verifyFingerPrint.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                // The holder is read at click time, so the values used are the latest, not the
                // ones present when the listener was set.
                BiometricsDataHolder holder=getBiometricsDataHolder();
                String fullName = holder.currentBeneficiaryFullName;
                String memberId = holder.currentBeneficiaryID;
                List<CardBiometricData> listOfBiometricData = holder.biometricsMetaData.existingBiometricsData;
                launchFingerprintValidator(memberId, fullName, listOfBiometricData);
                // The event is posted even when launchFingerprintValidator returned early after
                // showing its warning dialog.
                EventBus.getDefault().post(new BiometricsListPageEvent(21, getType()));
            }
        });

        verifyFace.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                BiometricsDataHolder holder=getBiometricsDataHolder();
                String fullName = holder.currentBeneficiaryFullName;
                // Face verification takes no member id; only the name is passed along.
                List<CardBiometricData> listOfBiometricData = holder.biometricsMetaData.existingBiometricsData;
                launchFaceValidator(fullName, listOfBiometricData);
                EventBus.getDefault().post(new BiometricsListPageEvent(11, getType()));
            }
        });
    }

    private void setData() {
        BiometricsDataHolder holder=getBiometricsDataHolder();
        // The name is shown with the chip extension in brackets only when the extension isn't
        // blank, e.g. name "A B" and extension "07" give "A B[07]"; otherwise the title is empty
        // even if the name is known.
        if(StringUtils.isNotBlank(holder.chipIdExtension)) {
            title.setText(holder.currentBeneficiaryFullName + "[" + holder.chipIdExtension + "]");
        }else{
            title.setText("");
        }

        // Each type is checked for free space on its own first; the total count check below can
        // then disable both.
        boolean enableRegisterFace=holder.biometricsMetaData.hasSpaceFor(BiometricType.RRFace_V1);
        boolean enableRegisterFingerPrint=holder.biometricsMetaData.hasSpaceFor(BiometricType.SecugenFP_SG400);

        // When the number of stored entries equals maxNumberOfBiometrics, both register buttons
        // are disabled whatever per-type space remains.
        if(holder.biometricsMetaData.existingBiometricsData.size()==holder.biometricsMetaData.maxNumberOfBiometrics){
            enableRegisterFace=false;
            enableRegisterFingerPrint=false;
        }

        // The background is switched together with the enabled state, so a disabled button also
        // looks disabled.
        if(enableRegisterFace){
            newFaceEntry.setEnabled(true);
            newFaceEntry.setBackgroundResource(R.drawable.selector_new_face);
        }else{
            newFaceEntry.setEnabled(false);
            newFaceEntry.setBackgroundResource(R.drawable.selector_disabled);
        }

        if(enableRegisterFingerPrint){
            newFingerPrintEntry.setEnabled(true);
            newFingerPrintEntry.setBackgroundResource(R.drawable.selector_new_fingerprint);
        } else{
            newFingerPrintEntry.setEnabled( false);
            newFingerPrintEntry.setBackgroundResource(R.drawable.selector_disabled);
        }

        // The empty-card message depends on numberOfActiveSlots, not on the size of
        // existingBiometricsData.
        if(holder.biometricsMetaData.numberOfActiveSlots==0){
            listMessage.setVisibility(View.VISIBLE);
            listMessage.setText("No Biometrics Data On Card");
        }else{
            listMessage.setVisibility(View.INVISIBLE);
            listMessage.setText("");
        }

        // Each verify button is shown only when at least one entry of its type exists; INVISIBLE
        // keeps its space in the layout.
        if(holder.biometricsMetaData.countOf(BiometricType.SecugenFP_SG400)>0){
            verifyFingerPrint.setVisibility(View.VISIBLE);
        }else
            verifyFingerPrint.setVisibility(View.INVISIBLE);

        if(holder.biometricsMetaData.countOf(BiometricType.RRFace_V1)>0){
            verifyFace.setVisibility(View.VISIBLE);
        }else
            verifyFace.setVisibility(View.INVISIBLE);

        // A new adapter is built on every resume, and it keeps a reference to the holder's list
        // rather than a copy.
        BiometricsAdapter adapter = new BiometricsAdapter(holder.biometricsMetaData.existingBiometricsData);
        list.setAdapter(adapter);        

    }

    @Override
    public void onCardRead(NFCCardReader2 cardReader1) throws NotVendorCardException, IOException, NegativeValueException, DesfireProtocol.NFCCardException, UIException {
    }

    @Override
    public FragmentType getType() {
        return FragmentType.BIOMETRICS_LIST;
    }

    /**
     * Keeps only SecugenFP_SG400 entries whose data is exactly 400 bytes, so null or other-length
     * data is skipped. For example, two 400-byte fingerprints and one face entry give two
     * templates. Every template gets the same memberId and the fixed bio id "000_000". With no
     * templates a warning dialog is shown and no activity is started.
     */
    private void launchFingerprintValidator(String memberId, String memberFullName, List<CardBiometricData> listOfBiometricData) {
        ArrayList<BiometricInfoCompact2> bioTemplates;
        bioTemplates = new ArrayList<>();
        for (CardBiometricData biometricData : listOfBiometricData) {
            if(biometricData.getBiometricType()==BiometricType.SecugenFP_SG400){
                byte[] data=biometricData.getBiometricData();
                if(data!=null && data.length==400){
                    BiometricInfoCompact2 biometricInfo=new BiometricInfoCompact2();
                    biometricInfo.setTemplate(biometricData.getBiometricData());
                    biometricInfo.setMemberId(memberId);
                    biometricInfo.setBioId("000_000");
                    bioTemplates.add(biometricInfo);
                }
            }
        }

        if (bioTemplates.size() == 0) {
            DialogHelper.showFailDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_warning), getString(R.string.member_does_not_have_any_registered_fingerprints, memberFullName));
            return;
        }

        Intent intentFP = new Intent(getActivity(), SecugenFingerprintActivity.class);
        // An ArrayList is passed through the Serializable overload of putExtra, so each
        // BiometricInfoCompact2 in it must be serializable for the intent to be delivered.
        intentFP.putExtra("bioTemplates", bioTemplates);
        intentFP.putExtra("memberFullName", memberFullName);
        // The name is also sent as additionalData so the result can return it; onActivityResult
        // reads it for the success dialog.
        intentFP.putExtra("additionalData", memberFullName);
        startActivityForResult(intentFP, 1201);
    }

    private void launchFaceValidator(String memberFullName, List<CardBiometricData> listOfBiometricData) {
        // The face path first requires the ONEAPP_BENEFICIARY_BIOMETRIC_DATA_ACCESS right; without
        // it only an error dialog is shown.
        if (getApp().getLoginInfo().hasAnyRight(getApp(), Right.valueOf("ONEAPP_BENEFICIARY_BIOMETRIC_DATA_ACCESS"))) {
            // This checks the whole list, not just face entries, and the loop below adds the data
            // of every entry whatever its type.
            if (listOfBiometricData == null || listOfBiometricData.size() == 0) {
                Utils.displayErrorMessage(getActivity(), getString(R.string.member_does_not_have_any_registered_face_biometrics, memberFullName));
                return;
            }
            ArrayList<byte[]> bioTemplates = new ArrayList<>();
            for (CardBiometricData biometricData : listOfBiometricData) {
                bioTemplates.add(biometricData.getBiometricData());
            }
            // An implicit action is used, so the app is first checked for an activity that handles
            // it and then for a package version that passes the AppSettings.BIOMETRICS_APP_VERSION
            // check.
            Intent intent = new Intent("com.cyraria.onebiometrics.FACE_RECOGNITION"); // intent for Face Recognition
            if (Utils.isActivityExistForIntent(getActivity(), intent)) {
                if (!Utils.isVersionOfPackageValid(getActivity(), "com.cyraria.onebiometrics", AppSettings.BIOMETRICS_APP_VERSION)) {
                    DialogHelper.showFailDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), getString(R.string.redrose_biometrics_app_version_must_be, "" + AppSettings.BIOMETRICS_APP_VERSION));
                } else {
                    intent.putExtra("bioTemplates", (ArrayList<byte[]>) bioTemplates);
                    intent.putExtra("memberFullName", memberFullName);
                    // minimum similarity required by the face recognition app for a match
                    intent.putExtra("minimumSimilarity", 0.62F);
                    intent.putExtra("additionalData", memberFullName); // returned back with the result
                    // Request code 1202 is the one onActivityResult matches for face results.
                    startActivityForResult(intent, 1202);
                }
            } else {
                DialogHelper.showFailDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), getString(R.string.redrose_biometrics_app_is_not_installed_please_install_latest_version));
            }
        } else {
            DialogHelper.showFailDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), getString(R.string.attendance_system_beneficiary_biometric_data_access_right_required));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; any other result goes straight to super, and on OK the data
        // intent is dereferenced without a null check.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1201) {
                String memberName = data.getExtras().getString("additionalData");
                String matchedBioId = data.getExtras().getString("matchedBioId");
                // The dialog is shown through sendToHandler instead of being shown directly inside
                // this callback.
                sendToHandler(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showMessageDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_success), "Fingerprint verified for " + memberName);
                    }
                });
            } else if (requestCode == 1202) {

                // The returned template is compared byte by byte with Arrays.equals against the
                // holder's entries, and the first equal entry is taken, but only when similarity
                // is above zero.
                byte[] receivedTemplate = (byte[]) data.getSerializableExtra("verifiedTemplate");
                // A missing similarity extra defaults to 0 and so counts as a failure; e.g. 0.71
                // shows "Successfull [0.71]" and 0 shows "Failed [0.0]".
                float similarity = data.getFloatExtra("similarity", 0);
                String memberName = data.getStringExtra("additionalData");
                BiometricsDataHolder holder=getBiometricsDataHolder();

                CardBiometricData matchedTemplate = null;
                if (similarity > 0) {
                    for (CardBiometricData biometric : holder.biometricsMetaData.existingBiometricsData) {
                        if( Arrays.equals(biometric.getBiometricData(), receivedTemplate)){
                            matchedTemplate=biometric;
                            break;
                        }
                    }
                }
                sendToHandler(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showMessageDialog((AppCompatActivity) getActivity(), "Verification", (similarity > 0 ? "Successfull" : "Failed") + " [" + similarity + "]");
                    }
                });
            }
        }

        // super is called after both request codes have been handled, and also for results that
        // are not OK.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Renders one row per card entry, with an icon, a type label and a background that depend on
     * the biometric type.
     */
    public class BiometricsAdapter extends RecyclerView.Adapter<BiometricsAdapter.BiometricViewHolder> {
        /**
         * This is the list passed to the constructor, not a copy, so changes to it appear in rows
         * bound later.
         */
        private List<CardBiometricData> mDataset;

        // Provide a reference to the views for each data item
        public class BiometricViewHolder extends RecyclerView.ViewHolder {
            // Your holder should contain a member variable
            // for any view that will be set as you render a row
            public TextView order;
            public TextView type;
            public TextView relation;
            public LinearLayout item;
            ImageView icon;

            // We also create a constructor that accepts the entire item row
            // and does the view lookups to find each subview
            public BiometricViewHolder(View itemView) {
                // Stores the itemView in a public final member variable that can be used
                // to access the context from any ViewHolder instance.
                super(itemView);

                order = itemView.findViewById(R.id.order);
                icon = itemView.findViewById(R.id.icon);
                type = itemView.findViewById(R.id.type);
                relation = itemView.findViewById(R.id.relation);
                item = itemView.findViewById(R.id.item);
            }
        }

        // Pass in the biometric data list into the constructor
        public BiometricsAdapter(List<CardBiometricData> fromList) {
            mDataset = fromList;
        }

        // Usually involves inflating a layout from XML and returning the holder
        @Override
        public BiometricViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // Inflate the custom layout
            View biometricView = inflater.inflate(R.layout.item_biometrics, parent, false);

            // Return a new holder instance
            BiometricViewHolder viewHolder = new BiometricViewHolder(biometricView);

            return viewHolder;
        }

        // Involves populating data into the item through holder
        @Override
        public void onBindViewHolder(BiometricViewHolder viewHolder, int position) {
            // Rows are recycled; for an unknown type only the icon is cleared (resource 0), so the
            // type text and background keep whatever the recycled row last showed.
            final CardBiometricData biometricData = mDataset.get(position);

            if(biometricData.getBiometricType()==BiometricType.SecugenFP_SG400) {
                viewHolder.icon.setImageResource(R.drawable.ic_finger_color);
                // For fingerprints the label comes from the finger code's name resource; face rows
                // use a fixed string.
                viewHolder.type.setText(biometricData.getFingerCode().getNameResource());
                viewHolder.item.setBackgroundResource(R.drawable.frame_light_green_rounded);
            }else if(biometricData.getBiometricType()==BiometricType.RRFace_V1){
                viewHolder.icon.setImageResource(R.drawable.ic_face_color);
                viewHolder.type.setText(R.string.face);
                viewHolder.item.setBackgroundResource(R.drawable.frame_light_blue_rounded);
            }else{
                viewHolder.icon.setImageResource(0);
            }
            // Every row needs a relationship, and the order label counts from one, e.g. position 0
            // shows "1-)".
            viewHolder.relation.setText(biometricData.getHhRelationship().getNameResource());
            viewHolder.order.setText((position+1)+"-)");
        }

        // Returns the total count of items in the list
        @Override
        public int getItemCount() {
            // A null list gives zero rows, so no bind is attempted.
            return mDataset==null ? 0 : mDataset.size();
        }
    }
}
