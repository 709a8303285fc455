/*
 * Home screen that builds a menu grid from the buttons contributed by every MainMenuExtPoint
 * extension. It keeps only the buttons the current user has the right for, ordered by their order
 * value and then by label. While resumed, a timer checks connectivity every 30 seconds and shows
 * or hides the connectivity icon through the main-thread handler. Back asks for confirmation and
 * then logs out, and the sync button opens SyncActivity.
 */
package com.cyraria.oneapp.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.GridButtonsAdapter;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.extpoints.MainMenuExtPoint;
import com.cyraria.oneappx.components.ComponentHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {

    protected ImageView connectivityStatus;
    private ScrollView scrollView;
    private Timer timer;
    /**
     * Created with the activity on the main thread, so its posts run there; the timer thread uses
     * it to touch views.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        GridView menuGrid = (GridView) findViewById(R.id.menuBox);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        Button syncButton = (Button) findViewById(R.id.btn_sync);
        ImageView redroseButton = (ImageView) findViewById(R.id.btn_redrose);
        connectivityStatus = (ImageView) findViewById (R.id.connectivityStatus);

        // Make the scrollView initially show from the top.
        scrollView.post (new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });

        syncButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                onSynchronize();
            }
        });

        redroseButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                displaySupportRequestDialog();
            }
        });

        // Collect all grid buttons and sort
        List<MainMenuExtPoint> extensions = getApp().getExtensionPointManager().getExtensionsOfType(MainMenuExtPoint.class);
        List<GridButtonsAdapter.GridButtonDef> buttons = new ArrayList<>();
        for(MainMenuExtPoint ext : extensions) {
            List<GridButtonsAdapter.GridButtonDef> bl = ext.generateMenuItems(this);
            for(GridButtonsAdapter.GridButtonDef bdef : bl) {
                // Drops buttons whose right the current login lacks, so they never reach the
                // adapter.
                if(bdef.hasRight(getApp())) buttons.add(bdef); // check for access right
            }
        }
        Collections.sort(buttons, new Comparator<GridButtonsAdapter.GridButtonDef>() {
            @Override
            public int compare(GridButtonsAdapter.GridButtonDef lhs, GridButtonsAdapter.GridButtonDef rhs) {
                // Lower order first: orders 2 and 5 give -3, so the order-2 button comes first.
                // Equal orders fall back to comparing the resolved label strings.
                int r = lhs.order - rhs.order;
                return r == 0 ? getString(lhs.labelId).compareTo(getString(rhs.labelId)) : r; // compare names if orders are the same
            }
        });

        GridButtonsAdapter adapter = new GridButtonsAdapter(this, buttons);
        menuGrid.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new Timer on each resume, because onPause cancels the previous one and a cancelled
        // Timer cannot schedule again.
        timer = new Timer("Connection Checker");
        // First run with no delay, then every 30000 ms, so the icon is correct right after resume.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The connectivity check runs on the timer's background thread; only the
                // visibility change is posted to the main thread.
                final BaseActivity.ConnectivityState connectivityState = getConnectivityState();
                handler.post(new Runnable() {
                    @Override
                    public void run () {
                        switch(connectivityState) {
                            case CONNECTED_TO_ONE_PLATFORM_OVER_INTERNET:
                                connectivityStatus.setVisibility(View.VISIBLE);
                                break;
                            default:
                                connectivityStatus.setVisibility(View.INVISIBLE);
                                break;
                        }
                    }
                });
            }
        }, 0, 30000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // cancel stops future runs and purge drops cancelled tasks from the queue. An update
        // already posted to the handler can still run after pausing.
        timer.cancel();
        timer.purge();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes this screen directly; it goes through the logout confirmation.
        onLogout();
    }

    public void onLogout() {
        // Only the first listener acts, logging out after the transition is set; the second
        // overrides nothing.
        DialogHelper.showMessageDialog(this,
                getString(R.string.utility_dialog_title_are_you_sure),
                getString(R.string.utility_dialog_msg_logout),
                new DialogHelper.OnDialogButtonClickListener() {
                    @Override
                    public void onClick(View v) {
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        logout();
                    }
                }, new DialogHelper.OnDialogButtonClickListener() {});
    }

    protected void onSynchronize() {
        showActivity(SyncActivity.class);
    }

    protected void onBackupToPlatform() {
    }
}
