/*
 * Base for the CFW page fragments: it reaches the shared holder, location object and location
 * helper through the host activity when that host implements CFWDataProvider, and it launches the
 * fingerprint and face checks. Both launchers start the check from the host activity with a
 * request code, so the result is delivered to the activity's onActivityResult and not to the
 * fragment.
 */
package com.cyraria.oneapp.activity.cfw.fragments;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.cyraria.oneapp.AppSettings;
import com.cyraria.oneapp.activity.SecugenFingerprintActivity;
import com.cyraria.oneapp.activity.cfw.interfaces.CFWDataProvider;
import com.cyraria.oneapp.activity.cfw.models.CFWDataHolder;
import com.cyraria.oneapp.activity.fragments.BasePageFragment;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.pseudo.BiometricInfoCompact2;
import com.cyraria.oneapp.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseCFWFragment extends BasePageFragment {
    /**
     * Extra keys put on the launch intents; the minimum-similarity key is sent only with the face
     * check.
     */
    public static final String INPUT_PARAM_BIO_TEMPLATE = "bioTemplates";
    public static final String INPUT_PARAM_ADDITIONAL_DATA = "additionalData";
    public static final String INPUT_PARAM_MEMBER_FULL_NAME = "memberFullName";

    public static final String INPUT_PARAM_MINIMUM_SIMILARITY = "minimumSimilarity";
    /**
     * Sent as the minimum-similarity extra of the face check.
     */
    private final float DEFAULT_MIN_SIMILARITY = 0.62f;



    /**
     * Returns null when the fragment is detached (getActivity is null, so instanceof fails) or
     * when the host is not a CFWDataProvider. Callers such as the attendance fragment dereference
     * the result directly, so they must live in such a host.
     */
    public CFWDataHolder getCFWData(){
        if (getActivity() instanceof CFWDataProvider) {
            return ((CFWDataProvider) getActivity()).getDataHolder();
        }else {
            return null;
        }
    }

    public Location getLocationData(){
        if (getActivity() instanceof CFWDataProvider) {
            return ((CFWDataProvider) getActivity()).getLocationData();
        }else {
            return null;
        }
    }

    public LocationHelper getLocationHelper(){
        if (getActivity() instanceof CFWDataProvider) {
            return ((CFWDataProvider) getActivity()).getLocationHelper();
        }else {
            return null;
        }
    }

    /**
     * The same name goes into both the name extra and the additional-data extra.
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance in the task forward by closing the
     * activities above it. The result returns to the host activity with request code 1201.
     */
    public void launchFingerprintValidator(String might_be_member_name, ArrayList<BiometricInfoCompact2> bios){
        Intent intent = new Intent(getActivity(), SecugenFingerprintActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(INPUT_PARAM_BIO_TEMPLATE,bios);
        intent.putExtra(INPUT_PARAM_ADDITIONAL_DATA,might_be_member_name);
        intent.putExtra(INPUT_PARAM_MEMBER_FULL_NAME,might_be_member_name);
        getActivity().startActivityForResult(intent,1201);
    }

    /**
     * Starts through an implicit action, but only after two checks. If no activity resolves the
     * intent, the missing-app dialog is shown; if the installed package fails the
     * AppSettings.BIOMETRICS_APP_VERSION check, the version dialog is shown. In either case
     * nothing starts. The result returns with request code 1202.
     */
    public void launchFaceValidator(String memberFullName, List<byte[]> bios){
        Intent intent = new Intent("com.cyraria.onebiometrics.FACE_RECOGNITION");

        if (!Utils.isActivityExistForIntent(getActivity(),intent)) {
            DialogHelper.showFailDialog((AppCompatActivity) getActivity(),
                    getString(R.string.dialog_title_generic_error),getString(R.string.redrose_biometrics_app_is_not_installed_please_install_latest_version));
        }else {
            if (!Utils.isVersionOfPackageValid(getActivity(),"com.cyraria.onebiometrics", AppSettings.BIOMETRICS_APP_VERSION)){
                DialogHelper.showFailDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error),getString(R.string.redrose_biometrics_app_version_must_be,""+AppSettings.BIOMETRICS_APP_VERSION));
            }else {
                // The cast requires bios to be a Serializable list such as ArrayList, or it throws
                // ClassCastException; the "" + prefix turns a null name into the text "null".
                intent.putExtra(INPUT_PARAM_BIO_TEMPLATE, (Serializable) bios);
                intent.putExtra(INPUT_PARAM_MEMBER_FULL_NAME, "" + memberFullName);
                intent.putExtra(INPUT_PARAM_MINIMUM_SIMILARITY, DEFAULT_MIN_SIMILARITY);
                intent.putExtra(INPUT_PARAM_ADDITIONAL_DATA, "" + memberFullName);
                getActivity().startActivityForResult(intent, 1202);
            }
        }
    }
}
