/*
 * Holds the string keys for intent extras passed into and returned from the biometrics activity,
 * and adds no behavior to Activity.
 */
package com.cyraria.oneapp.activity;

import android.app.Activity;

public class BiometricsActivity extends Activity {
    public static final String INPUT_PARAM_COMPAT_FINGERPRINT_TEMPLATES = "fingerprintTemplates";
    public static final String INPUT_PARAM_BIO_TEMPLATES = "bioTemplates";
    public static final String INPUT_PARAM_MEMBER_FULL_NAME = "memberFullName";
    /**
     * The input and result extras for additional data use the same key string.
     */
    public static final String INPUT_PARAM_ADDITIONAL_DATA = "additionalData";

    // output parameters for biometric registration
    public static final String RESULT_PARAM_REGISTRATION_TEMPLATE = "registrationTemplate";
    public static final String RESULT_PARAM_REGISTRATION_IMAGE = "registrationImage";
    public static final String RESULT_PARAM_REGISTRATION_TEMPLATE_TYPE = "registrationTemplateType";
    public static final String RESULT_PARAM_ADDITIONAL_DATA = "additionalData";

    // output parameters for verification
    public static final String RESULT_PARAM_COMPAT_MATCHED_FINGER_ID = "matchedFingerId";
    public static final String RESULT_PARAM_MATCHED_BIO_ID = "matchedBioId";
    public static final String RETURN_PARAM_VERIFIED_TEMPLATE = "verifiedTemplate";
}
