/*
 * Shows one message popup at a time over a parent view, optionally with a negative beep, vibration
 * and spoken text. Each new popup first dismisses the one held in currentPopup, then inflates the
 * layout, wires its OK button to close it and shows it after a short delay posted on a Handler.
 */
package com.cyraria.oneapp.util;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.core.R;

public class PopupWindowManager
{
  private Activity parentActivity;
  private View parentView;
  private TTSEngine tts;
  private PopupWindow currentPopup = null;
  private Handler handler;

  public PopupWindowManager(Activity activity, View parentView, TTSEngine tts)
  {
    parentActivity = activity;
    this.parentView = parentView;
    this.tts = tts;
    // A Handler created without a Looper binds to the calling thread's Looper, so the constructor
    // must run on a thread that has one, normally the UI thread.
    handler = new Handler();
  }

  public PopupWindow displayMessageAsPopupWindow(String title, String message, boolean playBeep)
  {
    return displayMessageAsPopupWindow(title, message, playBeep, true);
  }

  /**
   * Displays standard pop-up window
   *
   * @param message - message
   */
  public PopupWindow displayMessageAsPopupWindow(String title, String message, boolean playBeep, boolean speakMessage)
  {
    // Closes the previously tracked popup before building the new one.
    dismiss();
    // Beeps only when the application object is RedRoseApp, where playNegativeBeep lives;
    // vibration depends on the same condition.
    if (playBeep && parentActivity.getApplicationContext() instanceof RedRoseApp)
    {
      ((RedRoseApp) parentActivity.getApplicationContext()).playNegativeBeep();
      Utils.vibrate(parentActivity);
    }

    LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    View popupView = inflater.inflate(R.layout.popup_window, null);

    // create the popup window
    int width = LinearLayout.LayoutParams.WRAP_CONTENT;
    int height = LinearLayout.LayoutParams.WRAP_CONTENT;
    final PopupWindow popupWindow = new PopupWindow(popupView, width, height);
    Button ok = (Button) popupView.findViewById(R.id.btnOk);
    TextView popupTitle = (TextView) popupView.findViewById(R.id.title);
    TextView popupMessage = (TextView) popupView.findViewById(R.id.message);

    popupTitle.setText(title);
    popupMessage.setText(message);

    ok.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        popupWindow.dismiss();
      }
    });

    popupWindow.setOutsideTouchable(true);

    // The popup is shown 100 ms later, but it is tracked and returned at once, so isShowing stays
    // false until this runnable runs.
    handler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        popupWindow.showAtLocation(PopupWindowManager.this.parentView, Gravity.CENTER, 0, 0);
      }
    }, 100L);
    // Speaking needs both a TTS engine and speakMessage; the three-argument overload always passes
    // true.
    if (this.tts != null && speakMessage)
    {
      this.tts.say(message, null);
    }
    this.currentPopup = popupWindow;

    return popupWindow;
  }

  /**
   * Does nothing when no popup is tracked, and clears the reference even when the popup was
   * already closed by its OK button.
   */
  public void dismiss()
  {
    if (this.currentPopup != null)
    {
      if (this.currentPopup.isShowing())
        this.currentPopup.dismiss();
      this.currentPopup = null;
    }
  }
}
