// Stand-in for IddkErrorDesc of the IriShield (EvbeFen) iris camera SDK for Android (device
// software, not available here). Only the member the app calls.
package com.evbefen.iddk.android;

/**
 * Human-readable descriptions of IddkResult codes.
 */
public final class IddkErrorDesc {

	private IddkErrorDesc() {
	}

	/**
	 * A sentence describing {@code result}, followed by its symbolic name and code.
	 */
	public static String getIddkResultSpecificDesc(IddkResult result) {
		if (result == null) {
			return "No result.";
		}
		String text;
		switch (result.getValue()) {
		case IddkResult.IDDK_OK:
			text = "The operation succeeded.";
			break;
		case IddkResult.IDDK_FAILED:
			text = "The operation failed.";
			break;
		case IddkResult.IDDK_DEVICE_NOT_FOUND:
			text = "No iris camera was found.";
			break;
		case IddkResult.IDDK_DEVICE_OPEN_FAILED:
			text = "The iris camera could not be opened.";
			break;
		case IddkResult.IDDK_DEVICE_NOT_OPEN:
			text = "The iris camera is not open.";
			break;
		case IddkResult.IDDK_DEVICE_ALREADY_OPEN:
			text = "The iris camera is already open.";
			break;
		case IddkResult.IDDK_DEVICE_ACCESS_DENIED:
			text = "Access to the iris camera was denied.";
			break;
		case IddkResult.IDDK_DEVICE_IO_FAILED:
		case IddkResult.IDDK_DEV_IO_FAILED:
			text = "Communication with the iris camera failed.";
			break;
		case IddkResult.IDDK_DEVICE_IO_TIMEOUT:
			text = "The iris camera did not answer in time.";
			break;
		case IddkResult.IDDK_UNSUPPORTED_IMAGE_FORMAT:
			text = "The image format is not supported.";
			break;
		case IddkResult.IDDK_INVALID_HANDLE:
			text = "The device handle is not valid.";
			break;
		case IddkResult.IDDK_INVALID_PARAMETER:
			text = "A parameter is not valid.";
			break;
		case IddkResult.IDDK_VERSION_INCOMPATIBLE:
			text = "The iris camera's version is not compatible.";
			break;
		case IddkResult.IDDK_UNSUPPORTED_COMMAND:
			text = "The iris camera does not support this command.";
			break;
		case IddkResult.IDDK_SE_NOT_INIT:
			text = "The camera has not been initialised.";
			break;
		case IddkResult.IDDK_SE_NO_CAM:
			text = "The device has no camera.";
			break;
		case IddkResult.IDDK_SE_STARTSTOP_CAPTURE_FAILED:
			text = "The capture could not be started or stopped.";
			break;
		case IddkResult.IDDK_SE_NO_FRAME_AVAILABLE:
			text = "No image is available yet.";
			break;
		case IddkResult.IDDK_SE_NO_QUALIFIED_FRAME:
			text = "No captured image is good enough.";
			break;
		case IddkResult.IDDK_TPL_UNAVAILABLE:
			text = "No iris template is available.";
			break;
		case IddkResult.IDDK_TPL_CORRUPTED:
			text = "The iris template is damaged or of an unknown kind.";
			break;
		case IddkResult.IDDK_TPL_COMPARISON_FAILED:
			text = "The iris templates could not be compared.";
			break;
		default:
			text = "The iris camera reported an error.";
			break;
		}
		return text + " (" + result + ", " + result.getValue() + ")";
	}
}
