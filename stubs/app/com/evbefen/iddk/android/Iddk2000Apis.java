// Stand-in for Iddk2000Apis of the IriShield (EvbeFen) iris camera SDK for Android (device
// software with a native library, not available here). Only the members the app calls.
package com.evbefen.iddk.android;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.evbefen.driver.UsbProductId;

import java.util.ArrayList;
import java.util.Map;

/**
 * Stand-in for the IriShield iris camera library. Every call returns an {@link IddkResult}
 * (0 = IDDK_OK) and hands its answers over through the out parameters.
 *
 * <p>Cameras: {@link #scanDevices} lists the IriShield cameras (EvbeFen vendor id 0x1F63, product
 * ids known to {@link UsbProductId}) in the UsbManager's device list, which tests fill through
 * Robolectric's ShadowUsbManager; {@link #openDevice} needs the app to hold the USB permission for
 * the camera. A camera that leaves the device list counts as unplugged.
 *
 * <p>Test/try hook: {@link #presentEye(byte[], int, int)} holds an eye in front of the camera,
 * given as an 8-bit grey image (row by row: a dark pupil, a textured iris around it, lighter
 * surroundings). {@link #removeEye()} takes it away. A capture ({@link #startCapture}) takes
 * {@code count} frames of the eye in front of the camera through {@link #getStreamImage}; without
 * an eye there is no frame and the capture waits. The best frame becomes the result image, its
 * quality and its template.
 *
 * <p>Quality and templates are computed from the image: the pupil is the dark blob (grey below
 * {@value #PUPIL_MAX_GREY}), the iris reaches out to the strongest brightening ring around it
 * (the limbus). The iris is unrolled into {@value #RINGS} rings of {@value #SECTORS} samples; a
 * sample is unusable where it falls outside the image, on a reflection or on something as dark as
 * the pupil. The template holds two bits per sample (brighter than the next sample of the ring;
 * brighter than the ring's mean) and a mask of the reliable bits. Templates are compared by their
 * Hamming distance over the bits reliable in both, trying eye rotations of up to
 * {@value #MAX_SHIFT} samples either way; the distance reported is that share times
 * {@value #DISTANCE_PER_HAMMING}, so 1.0 means a third of the bits differ (about 0.5 for two
 * different eyes, 0 for the same image).
 */
public class Iddk2000Apis {

	/** The first firmware version (major * 100 + revision) that knows the power-management signal. */
	public static final int FW_VERSION_THAT_HAVE_PM = 300;

	private static final int EVBEFEN_VENDOR_ID = 0x1F63;
	private static final int KERNEL_VERSION = 3;
	private static final int KERNEL_REVISION = 0;
	private static final int DEFAULT_WIDTH = 640;
	private static final int DEFAULT_HEIGHT = 480;
	/** How long getCaptureStatus waits for an eye before answering, in ms. */
	private static final long EYE_WAIT_MS = 100;

	static final int PUPIL_MAX_GREY = 50;
	private static final int REFLECTION_MIN_GREY = 250;
	private static final int MIN_LIMBUS_STEP = 8;
	private static final int MIN_IRIS_WIDTH = 10;
	static final int RINGS = 8;
	static final int SECTORS = 128;
	private static final int BITS = RINGS * SECTORS * 2;
	private static final int MIN_BIT_CONTRAST = 2;
	static final int MAX_SHIFT = 8;
	private static final int MIN_COMMON_BITS = 200;
	static final float DISTANCE_PER_HAMMING = 3.0f;

	// Template: 'I' 'T' version rings sectors/8 totalScore usableArea 0, then the code bits and the
	// mask bits (BITS / 8 bytes each); bit (ring, sector, kind) sits at (ring * SECTORS + sector) * 2 + kind.
	private static final int TEMPLATE_HEADER = 8;
	private static final int TEMPLATE_VERSION = 1;
	private static final int TEMPLATE_SIZE = TEMPLATE_HEADER + 2 * (BITS / 8);

	/** Guards the eye in front of the camera; captures wait on it. */
	private static final Object EYE = new Object();
	private static byte[] eyeImage;
	private static int eyeWidth;
	private static int eyeHeight;

	private static Iddk2000Apis instance;
	private static IddkConfig sdkConfig = new IddkConfig(IddkCommStd.IDDK_COMM_USB, false, 0);

	private final UsbManager usbManager;

	// Device state: one open camera at a time, as the app uses it.
	private String openDeviceName;
	private int openHandle = -1;
	private int nextHandle = 1;
	private boolean deduplication = true;
	private float deduplicationThreshold = 0.9f;
	private float authenThreshold = 1.0f;

	// Capture state.
	private boolean cameraOn;
	private boolean capturing;
	private int captureStatus = IddkCaptureStatus.IDDK_IDLE;
	private int framesWanted;
	private int framesTaken;
	private Frame bestFrame;
	private Frame result;

	/** A frame of the camera with what was computed from it. */
	private static final class Frame {
		byte[] image;
		int width;
		int height;
		int totalScore;
		int usableArea;
		byte[] template;
	}

	/**
	 * Test/try hook: holds an eye in front of the camera, shown as {@code image} (width * height
	 * grey bytes).
	 */
	public static void presentEye(byte[] image, int width, int height) {
		if (image == null || width <= 0 || height <= 0 || image.length != width * height) {
			throw new IllegalArgumentException("image must hold width * height bytes");
		}
		synchronized (EYE) {
			eyeImage = image.clone();
			eyeWidth = width;
			eyeHeight = height;
			EYE.notifyAll();
		}
	}

	/** Test/try hook: takes the eye away from the camera. */
	public static void removeEye() {
		synchronized (EYE) {
			eyeImage = null;
			eyeWidth = 0;
			eyeHeight = 0;
			EYE.notifyAll();
		}
	}

	private Iddk2000Apis(Context context) {
		this.usbManager = context == null ? null : (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	public static synchronized Iddk2000Apis getInstance(Context context) {
		if (instance == null) {
			instance = new Iddk2000Apis(context);
		}
		return instance;
	}

	/** Sets how the SDK talks to cameras; the stand-in's cameras are USB cameras. */
	public static synchronized IddkResult setSdkConfig(IddkConfig config) {
		if (config == null || config.getCommStd() == null) {
			return new IddkResult(IddkResult.IDDK_INVALID_PARAMETER);
		}
		sdkConfig = config;
		return ok();
	}

	/** Fills {@code deviceNames} with the names of the attached IriShield cameras. */
	public synchronized IddkResult scanDevices(ArrayList<String> deviceNames) {
		if (deviceNames == null) {
			return new IddkResult(IddkResult.IDDK_INVALID_PARAMETER);
		}
		deviceNames.clear();
		if (usbManager == null || usbManager.getDeviceList() == null || !usesUsb()) {
			return ok();
		}
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			if (isIriShield(device)) {
				deviceNames.add(device.getDeviceName());
			}
		}
		return ok();
	}

	/**
	 * Opens the camera {@code deviceName} and sets {@code handle} to it. A camera already open
	 * gives IDDK_DEVICE_ALREADY_OPEN with {@code handle} set to its handle.
	 */
	public synchronized IddkResult openDevice(String deviceName, HIRICAMM handle) {
		if (deviceName == null || handle == null) {
			return new IddkResult(IddkResult.IDDK_INVALID_PARAMETER);
		}
		UsbDevice device = findDevice(deviceName);
		if (device == null) {
			return new IddkResult(IddkResult.IDDK_DEVICE_NOT_FOUND);
		}
		if (openDeviceName != null && findDevice(openDeviceName) == null) {
			// The camera that was open has been unplugged.
			closeQuietly();
		}
		if (deviceName.equals(openDeviceName)) {
			handle.setHandle(openHandle);
			return new IddkResult(IddkResult.IDDK_DEVICE_ALREADY_OPEN);
		}
		if (openDeviceName != null) {
			return new IddkResult(IddkResult.IDDK_TOO_MANY_OPEN_DEVICES);
		}
		if (!usbManager.hasPermission(device)) {
			return new IddkResult(IddkResult.IDDK_DEVICE_ACCESS_DENIED);
		}
		openDeviceName = deviceName;
		openHandle = nextHandle++;
		handle.setHandle(openHandle);
		return ok();
	}

	public synchronized IddkResult getDeviceInfo(HIRICAMM handle, IddkDeviceInfo info) {
		IddkResult check = checkDevice(handle);
		if (check != null) {
			return check;
		}
		if (info == null) {
			return new IddkResult(IddkResult.IDDK_INVALID_PARAMETER);
		}
		UsbDevice device = findDevice(openDeviceName);
		int productId = device.getProductId();
		info.setProductId(productId);
		info.setProductName(UsbProductId.nameOfDevice(productId));
		info.setSerialNumber(String.format("SIM%08X", openDeviceName.hashCode()));
		info.setPropertyFlag(UsbProductId.getPropFlag(productId));
		info.setKernelVersion(KERNEL_VERSION);
		info.setKernelRevision(KERNEL_REVISION);
		return ok();
	}

	public synchronized IddkResult getDeviceConfig(HIRICAMM handle, IddkDeviceConfig config) {
		IddkResult check = checkDevice(handle);
		if (check != null) {
			return check;
		}
		if (config == null) {
			return new IddkResult(IddkResult.IDDK_INVALID_PARAMETER);
		}
		config.setEnableDeduplication(deduplication);
		config.setDeduplicationThreshold(deduplicationThreshold);
		config.setAuthenThreshold(authenThreshold);
		return ok();
	}

	/** Keeps deduplication and the thresholds; the stand-in has no other settings. */
	public synchronized IddkResult setDeviceConfig(HIRICAMM handle, IddkDeviceConfig config) {
		IddkResult check = checkDevice(handle);
		if (check != null) {
			return check;
		}
		if (config == null) {
			return new IddkResult(IddkResult.IDDK_INVALID_PARAMETER);
		}
		deduplication = config.isEnableDeduplication();
		deduplicationThreshold = config.getDeduplicationThreshold();
		authenThreshold = config.getAuthenThreshold();
		return ok();
	}

	/** Turns the camera on; {@code width} and {@code height} get the frame size. */
	public synchronized IddkResult initCamera(HIRICAMM handle, IddkInteger width, IddkInteger height) {
		IddkResult check = checkDevice(handle);
		if (check != null) {
			return check;
		}
		cameraOn = true;
		synchronized (EYE) {
			if (width != null) {
				width.setValue(eyeImage != null ? eyeWidth : DEFAULT_WIDTH);
			}
			if (height != null) {
				height.setValue(eyeImage != null ? eyeHeight : DEFAULT_HEIGHT);
			}
		}
		return ok();
	}

	/**
	 * Starts a capture of {@code count} frames (the stand-in counts frames in both capture modes).
	 * The callback of the real SDK is not supported: pass null and poll getStreamImage /
	 * getCaptureStatus.
	 */
	public synchronized IddkResult startCapture(HIRICAMM handle, IddkCaptureMode captureMode, int count, IddkQualityMode qualityMode,
			IddkCaptureOperationMode operationMode, IddkEyeSubType eyeSubType, boolean autoLeds, Object captureProcCallback) {
		IddkResult check = checkDevice(handle);
		if (check != null) {
			return check;
		}
		if (!cameraOn) {
			return new IddkResult(IddkResult.IDDK_SE_NOT_INIT);
		}
		if (capturing) {
			return new IddkResult(IddkResult.IDDK_SE_STARTSTOP_CAPTURE_FAILED);
		}
		if (count <= 0 || captureProcCallback != null) {
			return new IddkResult(IddkResult.IDDK_INVALID_PARAMETER);
		}
		// qualityMode, operationMode, eyeSubType and autoLeds are ignored here, unlike the real
		// SDK, which applies them to the capture.
		capturing = true;
		captureStatus = IddkCaptureStatus.IDDK_READY;
		framesWanted = count;
		framesTaken = 0;
		bestFrame = null;
		result = null;
		return ok();
	}

	/**
	 * Takes the next frame of the capture into {@code images} (one image; {@code imageCount} gets
	 * 1) and reports the capture status. Without an eye in front of the camera there is no frame:
	 * IDDK_SE_NO_FRAME_AVAILABLE.
	 */
	public IddkResult getStreamImage(HIRICAMM handle, ArrayList<IddkImage> images, IddkInteger imageCount, IddkCaptureStatus status) {
		byte[] image;
		int width;
		int height;
		synchronized (EYE) {
			image = eyeImage;
			width = eyeWidth;
			height = eyeHeight;
		}
		synchronized (this) {
			IddkResult check = checkCamera(handle);
			if (check != null) {
				return check;
			}
			if (images == null) {
				return new IddkResult(IddkResult.IDDK_INVALID_PARAMETER);
			}
			if (!capturing || image == null) {
				setStatus(status);
				return new IddkResult(IddkResult.IDDK_SE_NO_FRAME_AVAILABLE);
			}
			// The same eye image gives the same frame: no need to analyse it again.
			Frame frame = bestFrame != null && bestFrame.image == image ? bestFrame : analyse(image, width, height);
			framesTaken++;
			if (bestFrame == null || frame.totalScore >= bestFrame.totalScore) {
				bestFrame = frame;
			}
			if (framesTaken >= framesWanted) {
				capturing = false;
				captureStatus = IddkCaptureStatus.IDDK_COMPLETE;
				result = bestFrame;
			} else {
				captureStatus = IddkCaptureStatus.IDDK_CAPTURING;
			}
			images.clear();
			images.add(new IddkImage(IddkImageKind.IDDK_IKIND_K1, IddkImageFormat.IDDK_IFORMAT_MONO_RAW, width, height, image.clone()));
			if (imageCount != null) {
				imageCount.setValue(1);
			}
			setStatus(status);
			return ok();
		}
	}

	/**
	 * Reports the capture status. While a capture waits for an eye, this waits up to
	 * {@value #EYE_WAIT_MS} ms for one to come first.
	 */
	public IddkResult getCaptureStatus(HIRICAMM handle, IddkCaptureStatus status) {
		boolean waiting;
		synchronized (this) {
			IddkResult check = checkCamera(handle);
			if (check != null) {
				return check;
			}
			waiting = capturing;
		}
		if (waiting) {
			synchronized (EYE) {
				if (eyeImage == null) {
					try {
						EYE.wait(EYE_WAIT_MS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		}
		synchronized (this) {
			IddkResult check = checkCamera(handle);
			if (check != null) {
				return check;
			}
			setStatus(status);
			return ok();
		}
	}

	/**
	 * The result image of the last completed capture (MONO_RAW only; the whole frame whatever the
	 * kind asked for).
	 */
	public synchronized IddkResult getResultImage(HIRICAMM handle, IddkImageKind imageKind, IddkImageFormat imageFormat, byte compression,
			ArrayList<IddkImage> images, IddkInteger imageCount) {
		IddkResult check = checkDevice(handle);
		if (check != null) {
			return check;
		}
		if (images == null || imageKind == null || imageFormat == null) {
			return new IddkResult(IddkResult.IDDK_INVALID_PARAMETER);
		}
		if (imageFormat.getValue() != IddkImageFormat.IDDK_IFORMAT_MONO_RAW) {
			return new IddkResult(IddkResult.IDDK_UNSUPPORTED_IMAGE_FORMAT);
		}
		if (result == null) {
			return new IddkResult(IddkResult.IDDK_SE_NO_QUALIFIED_FRAME);
		}
		images.clear();
		images.add(new IddkImage(imageKind.getValue(), IddkImageFormat.IDDK_IFORMAT_MONO_RAW, result.width, result.height, result.image.clone()));
		if (imageCount != null) {
			imageCount.setValue(1);
		}
		return ok();
	}

	/** The quality of the result image of the last completed capture. */
	public synchronized IddkResult getResultQuality(HIRICAMM handle, ArrayList<IddkIrisQuality> qualities, IddkInteger qualityCount) {
		IddkResult check = checkDevice(handle);
		if (check != null) {
			return check;
		}
		if (qualities == null) {
			return new IddkResult(IddkResult.IDDK_INVALID_PARAMETER);
		}
		if (result == null) {
			return new IddkResult(IddkResult.IDDK_SE_NO_QUALIFIED_FRAME);
		}
		qualities.clear();
		qualities.add(new IddkIrisQuality((byte) result.totalScore, (byte) result.usableArea));
		if (qualityCount != null) {
			qualityCount.setValue(1);
		}
		return ok();
	}

	/** The iris template of the result image of the last completed capture. */
	public synchronized IddkResult getResultTemplate(HIRICAMM handle, IddkDataBuffer template) {
		IddkResult check = checkDevice(handle);
		if (check != null) {
			return check;
		}
		if (template == null) {
			return new IddkResult(IddkResult.IDDK_INVALID_PARAMETER);
		}
		if (result == null) {
			return new IddkResult(IddkResult.IDDK_TPL_UNAVAILABLE);
		}
		template.setData(result.template.clone());
		return ok();
	}

	/**
	 * Compares the template of the last completed capture with {@code storedTemplate};
	 * {@code distance} gets their distance (lower is closer, see the class comment).
	 */
	public synchronized IddkResult compare11WithTemplate(HIRICAMM handle, IddkDataBuffer storedTemplate, IddkFloat distance) {
		IddkResult check = checkDevice(handle);
		if (check != null) {
			return check;
		}
		if (storedTemplate == null || distance == null) {
			return new IddkResult(IddkResult.IDDK_INVALID_PARAMETER);
		}
		if (result == null) {
			return new IddkResult(IddkResult.IDDK_TPL_UNAVAILABLE);
		}
		if (!isTemplate(storedTemplate.getData())) {
			return new IddkResult(IddkResult.IDDK_TPL_CORRUPTED);
		}
		distance.setValue(distance(result.template, storedTemplate.getData()));
		return ok();
	}

	/** Closes the camera (turning it off); IDDK_INVALID_HANDLE when it is not the open one. */
	public synchronized IddkResult closeDevice(HIRICAMM handle) {
		if (handle == null || openDeviceName == null || handle.getHandle() != openHandle) {
			return new IddkResult(IddkResult.IDDK_INVALID_HANDLE);
		}
		closeQuietly();
		return ok();
	}

	/** Stops a running capture; IDDK_SE_STARTSTOP_CAPTURE_FAILED when none runs. */
	public synchronized IddkResult stopCapture(HIRICAMM handle) {
		IddkResult check = checkDevice(handle);
		if (check != null) {
			return check;
		}
		if (!cameraOn) {
			return new IddkResult(IddkResult.IDDK_SE_NOT_INIT);
		}
		if (!capturing) {
			return new IddkResult(IddkResult.IDDK_SE_STARTSTOP_CAPTURE_FAILED);
		}
		capturing = false;
		captureStatus = IddkCaptureStatus.IDDK_ABORT;
		return ok();
	}

	/** Turns the camera off (stopping a running capture). */
	public synchronized IddkResult deinitCamera(HIRICAMM handle) {
		IddkResult check = checkDevice(handle);
		if (check != null) {
			return check;
		}
		if (!cameraOn) {
			return new IddkResult(IddkResult.IDDK_SE_NOT_INIT);
		}
		cameraOn = false;
		capturing = false;
		captureStatus = IddkCaptureStatus.IDDK_IDLE;
		return ok();
	}

	/** Drops the frames and the result of the last capture. */
	public synchronized IddkResult clearCapture(HIRICAMM handle, IddkEyeSubType eyeSubType) {
		IddkResult check = checkDevice(handle);
		if (check != null) {
			return check;
		}
		if (capturing) {
			return new IddkResult(IddkResult.IDDK_SE_STARTSTOP_CAPTURE_FAILED);
		}
		bestFrame = null;
		result = null;
		framesTaken = 0;
		captureStatus = cameraOn ? IddkCaptureStatus.IDDK_READY : IddkCaptureStatus.IDDK_IDLE;
		return ok();
	}

	// ----------------------------------------------------------------------------------------
	// Device helpers

	private static IddkResult ok() {
		return new IddkResult(IddkResult.IDDK_OK);
	}

	private static boolean usesUsb() {
		return sdkConfig.getCommStd() != null && sdkConfig.getCommStd().getValue() == IddkCommStd.IDDK_COMM_USB;
	}

	private static boolean isIriShield(UsbDevice device) {
		return device != null && device.getVendorId() == EVBEFEN_VENDOR_ID && UsbProductId.isDeviceSupported(device.getVendorId(), device.getProductId());
	}

	private UsbDevice findDevice(String deviceName) {
		if (usbManager == null || deviceName == null) {
			return null;
		}
		Map<String, UsbDevice> devices = usbManager.getDeviceList();
		if (devices == null) {
			return null;
		}
		for (UsbDevice device : devices.values()) {
			if (isIriShield(device) && deviceName.equals(device.getDeviceName())) {
				return device;
			}
		}
		return null;
	}

	private void closeQuietly() {
		openDeviceName = null;
		openHandle = -1;
		cameraOn = false;
		capturing = false;
		captureStatus = IddkCaptureStatus.IDDK_IDLE;
		bestFrame = null;
		result = null;
	}

	/** Null when {@code handle} is the open camera and it is still plugged in. */
	private IddkResult checkDevice(HIRICAMM handle) {
		if (handle == null || openDeviceName == null || handle.getHandle() != openHandle) {
			return new IddkResult(IddkResult.IDDK_INVALID_HANDLE);
		}
		if (findDevice(openDeviceName) == null) {
			if (capturing) {
				capturing = false;
				captureStatus = IddkCaptureStatus.IDDK_ABORT;
			}
			return new IddkResult(IddkResult.IDDK_DEVICE_IO_FAILED);
		}
		return null;
	}

	/** Like checkDevice, and the camera must be on. */
	private IddkResult checkCamera(HIRICAMM handle) {
		IddkResult check = checkDevice(handle);
		if (check != null) {
			return check;
		}
		return cameraOn ? null : new IddkResult(IddkResult.IDDK_SE_NOT_INIT);
	}

	private void setStatus(IddkCaptureStatus status) {
		if (status != null) {
			status.setValue(captureStatus);
		}
	}

	// ----------------------------------------------------------------------------------------
	// Image analysis

	/** Finds the pupil and the iris in a frame and computes its quality and template. */
	static Frame analyse(byte[] image, int width, int height) {
		Frame frame = new Frame();
		frame.image = image;
		frame.width = width;
		frame.height = height;

		double[] pupil = findPupil(image, width, height);
		double[][] samples = new double[RINGS][SECTORS];
		boolean[][] usable = new boolean[RINGS][SECTORS];
		if (pupil != null) {
			double cx = pupil[0];
			double cy = pupil[1];
			double pupilRadius = pupil[2];
			double irisRadius = findLimbus(image, width, height, cx, cy, pupilRadius);
			if (irisRadius - pupilRadius >= MIN_IRIS_WIDTH) {
				for (int ring = 0; ring < RINGS; ring++) {
					double radius = pupilRadius + (irisRadius - pupilRadius) * (0.15 + 0.7 * (ring + 0.5) / RINGS);
					for (int sector = 0; sector < SECTORS; sector++) {
						double angle = 2 * Math.PI * sector / SECTORS;
						sample(image, width, height, cx + radius * Math.cos(angle), cy + radius * Math.sin(angle), samples[ring], usable[ring], sector);
					}
				}
			}
		}

		boolean[] code = new boolean[BITS];
		boolean[] mask = new boolean[BITS];
		int usableCount = 0;
		double sum = 0;
		double sumSquares = 0;
		double steps = 0;
		int stepCount = 0;
		for (int ring = 0; ring < RINGS; ring++) {
			double ringSum = 0;
			int ringCount = 0;
			for (int sector = 0; sector < SECTORS; sector++) {
				if (usable[ring][sector]) {
					ringSum += samples[ring][sector];
					ringCount++;
				}
			}
			double ringMean = ringCount == 0 ? 0 : ringSum / ringCount;
			for (int sector = 0; sector < SECTORS; sector++) {
				if (!usable[ring][sector]) {
					continue;
				}
				double value = samples[ring][sector];
				usableCount++;
				sum += value;
				sumSquares += value * value;
				int next = (sector + 1) % SECTORS;
				int bit = (ring * SECTORS + sector) * 2;
				if (usable[ring][next]) {
					double step = value - samples[ring][next];
					steps += Math.abs(step);
					stepCount++;
					code[bit] = step > 0;
					mask[bit] = Math.abs(step) >= MIN_BIT_CONTRAST;
				}
				code[bit + 1] = value > ringMean;
				mask[bit + 1] = Math.abs(value - ringMean) >= MIN_BIT_CONTRAST;
			}
		}

		frame.usableArea = (int) Math.round(100.0 * usableCount / (RINGS * SECTORS));
		if (usableCount > 0 && stepCount > 0) {
			double mean = sum / usableCount;
			double contrast = Math.sqrt(Math.max(0, sumSquares / usableCount - mean * mean));
			double sharpness = steps / stepCount;
			frame.totalScore = (int) Math.round(100 * Math.min(1, contrast / 20) * Math.min(1, sharpness / 5));
		}
		frame.template = toTemplate(code, mask, frame.totalScore, frame.usableArea);
		return frame;
	}

	/** {centre x, centre y, radius} of the dark pupil, or null when there is none. */
	private static double[] findPupil(byte[] image, int width, int height) {
		int minPixels = Math.max(20, width * height / 2000);
		double[] blob = darkBlob(image, width, height, 0, 0, width, height);
		if (blob == null || blob[2] < minPixels) {
			return null;
		}
		// Once more around the first centre, so dark pixels far away (lashes, shadows) count less.
		double radius = Math.sqrt(blob[2] / Math.PI);
		int reach = (int) Math.ceil(radius * 1.5) + 1;
		double[] refined = darkBlob(image, width, height, (int) blob[0] - reach, (int) blob[1] - reach, (int) blob[0] + reach + 1,
				(int) blob[1] + reach + 1);
		if (refined != null && refined[2] >= minPixels) {
			blob = refined;
		}
		return new double[] {blob[0], blob[1], Math.sqrt(blob[2] / Math.PI)};
	}

	/** {mean x, mean y, count} of the pixels darker than the pupil limit in a box, or null. */
	private static double[] darkBlob(byte[] image, int width, int height, int x0, int y0, int x1, int y1) {
		double sx = 0;
		double sy = 0;
		int count = 0;
		for (int y = Math.max(0, y0); y < Math.min(height, y1); y++) {
			for (int x = Math.max(0, x0); x < Math.min(width, x1); x++) {
				if ((image[y * width + x] & 0xFF) < PUPIL_MAX_GREY) {
					sx += x;
					sy += y;
					count++;
				}
			}
		}
		return count == 0 ? null : new double[] {sx / count, sy / count, count};
	}

	/** Radius of the strongest brightening ring around the pupil; 2.5 pupil radii when there is none. */
	private static double findLimbus(byte[] image, int width, int height, double cx, double cy, double pupilRadius) {
		int from = (int) Math.ceil(pupilRadius * 1.3);
		int to = (int) Math.floor(pupilRadius * 6);
		int half = Math.max(2, (int) Math.round(pupilRadius / 8));
		double[] means = new double[to + half + 2];
		for (int r = Math.max(1, from - half); r < means.length; r++) {
			means[r] = ringMean(image, width, height, cx, cy, r);
		}
		double bestStep = MIN_LIMBUS_STEP;
		double best = -1;
		for (int r = from; r <= to; r++) {
			if (r - half < 1 || Double.isNaN(means[r - half]) || Double.isNaN(means[r + half])) {
				continue;
			}
			double step = means[r + half] - means[r - half];
			if (step > bestStep) {
				bestStep = step;
				best = r;
			}
		}
		return best > 0 ? best : pupilRadius * 2.5;
	}

	/** Mean grey on the circle of radius r (64 points inside the image), NaN when fewer than half are inside. */
	private static double ringMean(byte[] image, int width, int height, double cx, double cy, double r) {
		double sum = 0;
		int count = 0;
		for (int i = 0; i < 64; i++) {
			double angle = 2 * Math.PI * i / 64;
			int x = (int) Math.round(cx + r * Math.cos(angle));
			int y = (int) Math.round(cy + r * Math.sin(angle));
			if (x >= 0 && y >= 0 && x < width && y < height) {
				sum += image[y * width + x] & 0xFF;
				count++;
			}
		}
		return count < 32 ? Double.NaN : sum / count;
	}

	/** Mean of the 3x3 pixels around (x, y); unusable outside the image, on reflections and on pupil-dark pixels. */
	private static void sample(byte[] image, int width, int height, double x, double y, double[] values, boolean[] usable, int index) {
		int px = (int) Math.round(x);
		int py = (int) Math.round(y);
		if (px < 1 || py < 1 || px >= width - 1 || py >= height - 1) {
			return;
		}
		int sum = 0;
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				int grey = image[(py + dy) * width + px + dx] & 0xFF;
				if (grey >= REFLECTION_MIN_GREY || grey < PUPIL_MAX_GREY) {
					return;
				}
				sum += grey;
			}
		}
		values[index] = sum / 9.0;
		usable[index] = true;
	}

	// ----------------------------------------------------------------------------------------
	// Templates

	private static byte[] toTemplate(boolean[] code, boolean[] mask, int totalScore, int usableArea) {
		byte[] template = new byte[TEMPLATE_SIZE];
		template[0] = 'I';
		template[1] = 'T';
		template[2] = TEMPLATE_VERSION;
		template[3] = RINGS;
		template[4] = SECTORS / 8;
		template[5] = (byte) totalScore;
		template[6] = (byte) usableArea;
		for (int i = 0; i < BITS; i++) {
			if (code[i]) {
				template[TEMPLATE_HEADER + i / 8] |= (byte) (1 << (i % 8));
			}
			if (mask[i]) {
				template[TEMPLATE_HEADER + BITS / 8 + i / 8] |= (byte) (1 << (i % 8));
			}
		}
		return template;
	}

	private static boolean isTemplate(byte[] template) {
		return template != null && template.length == TEMPLATE_SIZE && template[0] == 'I' && template[1] == 'T'
				&& template[2] == TEMPLATE_VERSION && template[3] == RINGS && template[4] == SECTORS / 8;
	}

	private static boolean bit(byte[] template, int offset, int index) {
		return (template[offset + index / 8] & (1 << (index % 8))) != 0;
	}

	/** Smallest Hamming distance over the rotations, scaled; the largest distance without enough common bits. */
	static float distance(byte[] first, byte[] second) {
		float best = DISTANCE_PER_HAMMING;
		for (int shift = -MAX_SHIFT; shift <= MAX_SHIFT; shift++) {
			int common = 0;
			int differing = 0;
			for (int ring = 0; ring < RINGS; ring++) {
				for (int sector = 0; sector < SECTORS; sector++) {
					int shifted = ((sector + shift) % SECTORS + SECTORS) % SECTORS;
					for (int kind = 0; kind < 2; kind++) {
						int i = (ring * SECTORS + sector) * 2 + kind;
						int j = (ring * SECTORS + shifted) * 2 + kind;
						if (bit(first, TEMPLATE_HEADER + BITS / 8, i) && bit(second, TEMPLATE_HEADER + BITS / 8, j)) {
							common++;
							if (bit(first, TEMPLATE_HEADER, i) != bit(second, TEMPLATE_HEADER, j)) {
								differing++;
							}
						}
					}
				}
			}
			if (common >= MIN_COMMON_BITS) {
				best = Math.min(best, DISTANCE_PER_HAMMING * differing / common);
			}
		}
		return best;
	}
}
