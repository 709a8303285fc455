/*
 * Shows a live preview from the first back-facing camera and turns each capture into a scaled
 * bitmap, which is passed to saveImage, after which a CFWEvent with state 60 is posted.
 * onCreateView reads the bounding box, wires the listeners and creates the handler. setCamera
 * later posts to that handler from onResume, and onPause releases the camera again. The mCamera
 * field and the capturing flag are shared between the click handler, the picture callback's
 * SaveTask and the camera setup. The flag keeps a second shot from starting until the previous
 * save has finished.
 */
package com.cyraria.oneapp.activity.cfw.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.fragments.BaseCameraFragment;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.CFWEvent;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CFWCameraFragment extends BaseCameraFragment implements IPage {


    /**
     * Handle opened by openCamera and cleared by releaseCamera. It is null while paused or when no
     * camera could be opened, and then the capture button does nothing.
     */
    private Camera mCamera;
    ImageSurfaceView mPreview;
    Button capture;
    FrameLayout cameraPreviewFrame, progressFrame;
    Camera.PictureCallback mPictureCallback;
    Handler handler;
    /**
     * Bounding box for the scaled capture. It is filled in onCreateView from the client setting
     * and falls back to 640x640 when the setting can't be parsed.
     */
    int imageWidth, imageHeight;
    /**
     * True from takePicture until SaveTask's onPostExecute runs, and reset whenever setCamera
     * opens a camera.
     */
    boolean capturing;


    public CFWCameraFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cfw_camera, container, false);
        capture = (Button) view.findViewById(R.id.capture);
        cameraPreviewFrame = (FrameLayout) view.findViewById(R.id.cameraPreview);
        progressFrame = (FrameLayout) view.findViewById(R.id.progressFrame);

        // Bounding box setting has the form "<width>x<height>"
        String resolution = ClientSettingRepository.getCFW2SiteImageBoundingBoxResolution(getApp().getAppDb());
        // A value without an "x" yields one element, so splitted[1] throws
        // ArrayIndexOutOfBoundsException, which the handler below also catches.
        String[] splitted = resolution.split("x");
        try
        {
            // For "1024x768" the parts are "1024" and "768", giving width 1024 and height 768;
            // trim lets "1024 x 768" parse too.
            imageWidth = Integer.parseInt(splitted[0].trim());
            imageHeight = Integer.parseInt(splitted[1].trim());
        }
        catch (NumberFormatException | ArrayIndexOutOfBoundsException ex)
        {
            // Any unparseable part, such as "abcx480", replaces both sides with 640, not just the
            // bad one.
            imageHeight = 640;
            imageWidth = 640;
        }
        setListeners();

        // Created here on the main thread, so the runnables that setCamera posts run on the main
        // thread's queue.
        handler = new Handler();
        return view;
    }

    public void setListeners() {
        progressFrame.setOnTouchListener(new View.OnTouchListener() {

            // Swallow touches while the progress overlay is shown
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mPictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The callback receives the JPEG bytes, since takePicture is given only a JPEG
                // callback. Decoding and saving run off the main thread in SaveTask.
                SaveTask saveTask = new SaveTask(data);
                saveTask.execute();
            }
        };
        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Display and JPEG rotation are fixed at 90 degrees in openCamera, so shots are
                // only allowed in portrait.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error),
                            "Please hold the phone in correct orientation");
                } else {
                    // The flag blocks a second takePicture while the first is still being saved. A
                    // null camera means openCamera failed or the fragment is paused.
                    if (mCamera != null && !capturing) {
                        capturing = true;
                        // The camera stops its preview after taking a picture, which is why
                        // SaveTask restarts it when done.
                        mCamera.takePicture(null, null, mPictureCallback);
                    }
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Without the camera feature no camera is opened, and the dialog's EXIT button posts a
        // CFWEvent with state 2.
        if (!checkCameraHardware(getActivity())) {
            DialogHelper.showMessageDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_failed), "No camera hardware!!!", new DialogHelper.OnDialogButtonClickListener("EXIT") {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(new CFWEvent(2));
                }
            });
        } else {
            setCamera();
        }
    }

    public void setCamera() {
        // Posting defers opening until after onResume returns. The runnable also clears capturing,
        // so a newly opened camera never starts locked.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Drops the previous preview view so that repeated resumes don't stack surfaces in
                // the frame.
                cameraPreviewFrame.removeAllViews();
                mCamera = openCamera();
                capturing = false;
                if (mCamera != null) {
                    mPreview = new ImageSurfaceView(getActivity(), mCamera);
                    cameraPreviewFrame.addView(mPreview);
                }
            }
        });
    }

    private boolean saveToFile(Bitmap image, int width) {
        if (image == null) {
            return false;
        }
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(storageDir, "cfw_" + width + "_100" + ".jpg");
        try {
            file.createNewFile();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] bitmapdata = baos.toByteArray();

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onCardRead(NFCCardReader2 reader) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {

    }

    @Override
    public void onPause() {
        // Releasing before super.onPause frees the camera for other apps while this fragment is
        // not in front.
        releaseCamera();
        super.onPause();
    }

    @Override
    public FragmentType getType() {
        return FragmentType.CFW_CAMERA_PREVIEW;
    }

    /**
     * Does nothing when no camera is held, so onPause and openCamera can both call it.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * Runs the save in three steps. onPreExecute shows the touch-blocking progress overlay on the
     * main thread, and doInBackground decodes, scales, saves and posts the event on a worker
     * thread. onPostExecute then restarts the preview, clears capturing and hides the overlay.
     */
    private class SaveTask extends AsyncTask<Void, Boolean, Boolean> {

        byte[] data;

        public SaveTask(byte[] data) {
            this.data = data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressFrame.setVisibility(View.VISIBLE);
        }


        @Override
        protected Boolean doInBackground(Void... voids) {
            // Any exception in decoding, scaling, saving or posting becomes false, which
            // onPostExecute reports as a failed save.
            boolean ret = true;
            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Scaled to the width and height parsed in onCreateView before the bitmap reaches
                // saveImage.
                bitmap = Utils.scaleBitmapToBoundingBox(bitmap, new Utils.Dimension(imageWidth, imageHeight));

                saveImage(bitmap);
                // Posted only after saveImage returns without an exception;
                // CFWSiteProgressFragment reacts to state 60 by marking the picture ready.
                EventBus.getDefault().post(new CFWEvent(60, getType()));
            } catch (Exception ex) {
                ret = false;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean == null || !aBoolean) {
                DialogHelper.showFailDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), "Save Failed");
            }
            // onPause may have released the camera while the task ran, so the preview restarts
            // only if a camera is still held.
            if (mCamera != null) {
                mCamera.startPreview();
            }
            capturing = false;
            progressFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the first back-facing camera and opens it, or opens the default camera when none faces
     * back. It sets 4:3 preview and picture sizes no larger than 1000x1000 with portrait rotation,
     * then resizes cameraPreviewFrame to the rotated preview. On an open failure it shows a dialog
     * and returns null.
     */
    public Camera openCamera() {
        Camera cam = null;

        int camToOpenId = -1;

        // Prefer the first back-facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                camToOpenId = i;
                break;
            }
        }

        try {
            // Frees any camera this fragment still holds, since a device camera can be opened by
            // only one client at a time.
            releaseCamera();

            // With no back-facing camera found, Camera.open() with no id is used.
            if (camToOpenId == -1)
                cam = Camera.open();
            else
                cam = Camera.open(camToOpenId);
        } catch (Exception e) {
            DialogHelper.showFailDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), getString(R.string.camera_is_not_available));
        }
        if (cam == null) {
            return null;
        }
        Camera.Parameters camParams = cam.getParameters();
        List<Camera.Size> sizes = camParams.getSupportedPreviewSizes();
        List<Camera.Size> pictureSize = camParams.getSupportedPictureSizes();
        List<Camera.Size> filteredSizes = getOptimalPreviewSizeList(sizes, 4, 3, 1000, 1000);
        List<Camera.Size> pics = getOptimalPreviewSizeList(pictureSize, 4, 3, 1000, 1000);
        // Each list keeps the camera's own order, and the first 4:3 entry is used; an empty list
        // makes get(0) throw IndexOutOfBoundsException.
        Camera.Size size = filteredSizes.get(0);
        Camera.Size p = pics.get(0);
        // setDisplayOrientation turns the on-screen preview, while setRotation asks the camera to
        // rotate the JPEG it delivers, so both match portrait.
        cam.setDisplayOrientation(90);
        camParams.setRotation(90);
        camParams.setPictureFormat(ImageFormat.JPEG);
        camParams.setJpegQuality(100);
        camParams.setPreviewSize(size.width, size.height);
        camParams.setPictureSize(p.width, p.height);
        Log.d("BITMAP_T", "Camera Resolution: " + size.width + "x" + size.height);
        Log.d("BITMAP_T", "Picture Resolution: " + p.width + "x" + p.height);
        cam.setParameters(camParams);
        // Preview is rotated by 90 degrees, so width and height swap
        ViewGroup.LayoutParams params = cameraPreviewFrame.getLayoutParams();
        // A 640x480 preview gives a frame 480 wide and 640 tall.
        int width = size.height;
        int height = size.width;
        params.width = width;
        params.height = height;
        cameraPreviewFrame.setLayoutParams(params);
        return cam;
    }

    /**
     * Keeps the sizes that fit within wMax by hMax and whose sides match wRatio:hRatio after
     * integer division, in their original order.
     */
    private List<Camera.Size> getOptimalPreviewSizeList(List<Camera.Size> sizes, int wRatio, int hRatio, int wMax, int hMax) {
        List<Camera.Size> filteredSizes = new ArrayList<>();
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            if (size.width <= wMax && size.height <= hMax) {
                // Both sides are divided as integers before comparing. 640x480 gives 160 and 160
                // and passes, and 352x288 gives 88 and 96 and is dropped. 1280x720 is already
                // excluded for being wider than 1000.
                if ((float) (size.width / wRatio) == size.height / hRatio) {
                    filteredSizes.add(size);
                }
            }
        }
        return filteredSizes;
    }



    // Returns the source image unchanged
    public static byte[] scaleImage(int go_width, int min_size, byte[] source_jpg_to_scale,
                                    boolean keepOrientation, String ImageCompressionQuality,Double W) throws IOException
    {


        return source_jpg_to_scale;
    }

    /**
     * Surface for the live preview. It attaches the camera to its surface once the surface exists,
     * and stops and releases that camera when the surface goes away.
     */
    public class ImageSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

        private SurfaceHolder surfaceHolder;
        private Camera camera;

        public ImageSurfaceView(Context context, Camera mCamera) {
            super(context);
            camera = mCamera;

            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            surfaceHolder = getHolder();
            surfaceHolder.addCallback(this);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // The preview display can only be set once the surface exists, so it is set here
                // rather than in the constructor.
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {

            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            try {
                camera.stopPreview();
                camera.release();
            } catch (Exception e) {

            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        }
    }
}
