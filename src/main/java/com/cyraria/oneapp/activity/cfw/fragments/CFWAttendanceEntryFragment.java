/*
 * Shows the attendance entry step with the beneficiary's name, the selected site and the card or
 * badge identifier. When the client setting allows it, the page also shows either a camera view or
 * the captured photo. onResume registers with EventBus and fills the views from the shared
 * CFWDataHolder, choosing the photo frame if an image is already saved and the camera otherwise;
 * onPause unregisters. A CFWEvent with state 60 switches to the photo frame, delete clears the
 * saved image, and next posts state 7 tagged with this page's type.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.cfw.models.CFWDataHolder;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.CFWEvent;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.entities.CFW2ClockInOutBadge;
import com.cyraria.oneapp.entities.CFW2ClockInOutRaw;
import com.cyraria.oneapp.entities.CFW2ClockInOutSmartCard;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CFWAttendanceEntryFragment extends BaseCFWFragment implements IPage
{
	LinearLayout imageFrame;
	Button next, delete, retake;
	FrameLayout cameraFrame, progressFrame;
	TextView name, site, details, pictureState;
	ImageView photo;

	/**
	 * When false, the camera frame is emptied and both frame-switching methods do nothing, so only
	 * the details and the next button remain in use.
	 */
	boolean showCamera = true;

	@Override
	public void  onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View v = inflater.inflate(com.cyraria.oneapp.core.R.layout.fragment_cfw_attendance_entry, container, false);
		
		next = (Button) v.findViewById(com.cyraria.oneapp.core.R.id.next);
		name = (TextView) v.findViewById(com.cyraria.oneapp.core.R.id.name);
		details = (TextView) v.findViewById(com.cyraria.oneapp.core.R.id.details);
		pictureState = (TextView) v.findViewById(com.cyraria.oneapp.core.R.id.pictureState);
		progressFrame = (FrameLayout) v.findViewById(com.cyraria.oneapp.core.R.id.progressFrame);
		imageFrame = (LinearLayout) v.findViewById(com.cyraria.oneapp.core.R.id.imageFrame);
		cameraFrame = (FrameLayout) v.findViewById(com.cyraria.oneapp.core.R.id.cameraFrame);
        photo = (ImageView) v.findViewById(com.cyraria.oneapp.core.R.id.photo);
		delete = (Button) v.findViewById(com.cyraria.oneapp.core.R.id.delete);
		retake = (Button) v.findViewById(com.cyraria.oneapp.core.R.id.retake);
		site = (TextView) v.findViewById(com.cyraria.oneapp.core.R.id.site);

		// Read each time the view is created, so a change to the setting takes effect the next
		// time the view is built.
		showCamera = ClientSettingRepository.getCFW2CaptureAttendancePhotos(getApp().getAppDb());

		if(!showCamera)
		{
			cameraFrame.removeAllViews();
			imageFrame.setVisibility(View.GONE);
		}

		setListeners();
		// Starts on the camera; onResume then calls setData, which switches to the photo if one is
		// already saved.
		openCameraView();
		return v;
	}
	
	private void setListeners()
	{
		next.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener()
		{
			@Override
			public void internalOnClick(View v)
			{
				EventBus.getDefault().post(new CFWEvent(7, getType()));
			}
		});
		delete.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener()
		{
			@Override
			public void internalOnClick(View v)
			{
				// Switches to the camera before clearing the saved image, so the emptied photo and
				// red not-ready text sit in the now hidden image frame.
				openCameraView();
				getCFWData().setSavedImage(null);
				photo.setImageResource(0);
				pictureState.setText(R.string.not_ready);
				pictureState.setTextColor(Color.RED);
			}
		});
        retake.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener()
        {
            @Override
            public void internalOnClick(View v)
            {
                // Only switches views and keeps the saved image, so setData on the next resume
                // shows that image again.
                openCameraView();
            }
        });
	}
	
	private void openCameraView()
	{
		if(showCamera)
		{
			cameraFrame.setVisibility(View.VISIBLE);
			imageFrame.setVisibility(View.GONE);
		}
	}

	private void openImageFrame()
	{
		// The bitmap stored in the holder decides the state text: null gives not ready in red, and
		// anything else gives ready in green.
		if(showCamera)
		{
			cameraFrame.setVisibility(View.GONE);
			imageFrame.setVisibility(View.VISIBLE);
			Bitmap bitmap = getCFWData().getSavedImage();

			if (bitmap == null)
			{
				photo.setImageResource(0);
				pictureState.setText(R.string.not_ready);
				pictureState.setTextColor(Color.RED);
			}
			else
			{
				photo.setImageBitmap(bitmap);
				pictureState.setText(R.string.ready);
				pictureState.setTextColor(Color.GREEN);
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Registering here and unregistering in onPause keeps the pair balanced, since EventBus
		// throws if the same subscriber registers twice.
		EventBus.getDefault().register(this);
		setData();
	}

	public void setData()
	{
		CFWDataHolder holder = getCFWData();
		
		name.setText(holder.getBeneficiaryName());
		site.setText(holder.getSelectedSite().getName());
		
		CFW2ClockInOutRaw smartCard_badge = holder.getmCfw2ClockInOutRaw();

        // A smart card shows its chip id and extension joined by a dash, so chip 1234 with
        // extension 5 gives 1234-5. A badge shows its barcode text, and any other value, null
        // included, leaves the text unchanged.
        if(smartCard_badge instanceof CFW2ClockInOutSmartCard)
        {
            CFW2ClockInOutSmartCard cast = ((CFW2ClockInOutSmartCard)smartCard_badge);
            details.setText(cast.getChipId()+"-"+ cast.getChipIdExt());
        }
        else if (smartCard_badge instanceof CFW2ClockInOutBadge )
        {
            CFW2ClockInOutBadge cast = ((CFW2ClockInOutBadge)smartCard_badge);
            details.setText(cast.getBadgeBarcodeText());
        }

		// Chooses the frame from the saved image so the view matches the holder whenever this page
		// resumes.
		if(holder.getSavedImage() != null)
		{
			openImageFrame();
		}
		else
		{
			openCameraView();
		}
	}

	@Override
	public void onPause()
	{
		EventBus.getDefault().unregister(this);
		super.onPause();
	}
	
	@Override
	public FragmentType getType()
	{
		return FragmentType.CFW_ATTENDANCE_ENTRY;
	}
	
	@Override
	public void onCardRead(NFCCardReader2 cardReader) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException
	{
		//do nothing
	}
	
	/**
	 * Delivered on the main thread, so the view changes here run on the UI thread even if the
	 * event was posted from another thread.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onCamerEvent(CFWEvent cfwEvent)
    {
		// state 60: attendance photo has been captured
		if(cfwEvent.state == 60){
			// When the camera is enabled, openImageFrame replaces this literal with text based on
			// the saved bitmap, so a null bitmap still ends as not ready. READY stays only when
			// the camera is disabled.
			pictureState.setText("READY");
			pictureState.setTextColor(Color.GREEN);
			openImageFrame();
			
		}
    }
}
