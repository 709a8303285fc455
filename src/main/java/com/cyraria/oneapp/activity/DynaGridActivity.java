/*
 * Base screen that lists rows in a RecyclerView under a subclass-built header, footer and row of
 * action buttons, with a location helper tied to the shared GPS indicator. onCreate inflates the
 * layout, restores or creates the serializable page data, attaches an adapter and a LocationHelper
 * that shares the page data's Location, then calls the subclass section hooks. reloadGridData
 * loads rows with populateGridList off the main thread and hands the result to the adapter, while
 * a progress overlay and a "no data" message cover the wait and any empty result. The location
 * helper is attached on resume and detached on pause.
 */
package com.cyraria.oneapp.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class DynaGridActivity<RowData, ViewHolder extends RecyclerView.ViewHolder> extends BaseActivity implements LocationHelper.GPSStateListener {
    private ImageView btnGPSFix;
    private ImageButton exitButton;
    private LinearLayout headerRow;
    protected LocationHelper locationHelper;
    private LinearLayout actionsRow;
    private TextView fullScreenMessage;
    private FrameLayout progressBar;
    private RecyclerView dataGrid;
    private LinearLayout summaryRow;
    /**
     * A no-argument Handler is bound to the looper of the thread that constructs the activity.
     */
    protected Handler handler = new Handler();
    private LocationHelper.LocationCaptureContext locationCaptureContext;

    /**
     * Restored from the saved Bundle or built by createPageData in onCreate; subclasses can
     * override createPageData to supply their own subclass.
     */
    private DynaGridPageData pageData;

    /**
     * WARNING! ONLY USE THE CONSTRUCTOR FOR obtaining required parameters.
     * NO DATA ACCESS MUST BE DONE HERE
     */
    public DynaGridActivity(LocationHelper.LocationCaptureContext locationCaptureContext) {
        this.locationCaptureContext = locationCaptureContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rrcomp_base_layout);

        ViewGroup contentFrame = findViewById(R.id.contentFrame);
        LayoutInflater inflater = LayoutInflater.from(thiz());
        View content = inflater.inflate(R.layout.dynagrid_container_fragment, contentFrame, false);
        contentFrame.addView(content);

        btnGPSFix = findViewById(R.id.btnGPSFix);
        btnGPSFix.setVisibility(View.GONE);
        exitButton = findViewById(R.id.exitButton);

        headerRow = content.findViewById(R.id.headerRow);
        summaryRow = content.findViewById(R.id.summaryRow);
        actionsRow = content.findViewById(R.id.actionsRow);
        fullScreenMessage = content.findViewById(R.id.fullScreenMessage);
        dataGrid = content.findViewById(R.id.dataGrid);
        progressBar = content.findViewById(R.id.progressBar);

        setDataGridViewSettings();

        if (savedInstanceState != null) {
            pageData = (DynaGridPageData) savedInstanceState.get("pageData");
        } else {
            pageData = createPageData();
        }

        // The adapter starts with an empty list, so the grid shows nothing until reloadGridData
        // delivers rows.
        ItemAdapter adapter = new ItemAdapter(thiz(), getApp().getDb());
        dataGrid.setAdapter(adapter);

        // pageData must be set before this line because its Location is handed to the helper, and
        // the helper must exist before registerListeners sets this activity as its GPS listener.
        locationHelper = new LocationHelper(getApp(), thiz(), locationCaptureContext, btnGPSFix, pageData.loc);

        createHeaderSection(headerRow);
        createActionButtonsSection(actionsRow);
        createFooterSection(summaryRow);

        registerListeners();
    }

    private void setDataGridViewSettings() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(thiz());
        dataGrid.setLayoutManager(linearLayoutManager);
        dataGrid.setHasFixedSize(true);
        // The overlay stays hidden until a load starts.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("pageData", pageData);
    }

    @Override
    protected void onResume() {
        super.onResume();
        locationHelper.attach();
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationHelper.detach();
    }

    /**
     * By default nothing happens when GPS locks; subclasses override this to react.
     */
    public void onGPSLocked() {
    }

    public DynaGridPageData createPageData() {
        return new DynaGridPageData();
    }

    public DynaGridPageData getPageData() {
        return pageData;
    }

    public void reloadGridData() {
        PopulateGridListTask populateGridListTask = new PopulateGridListTask();
        // An AsyncTask can run only once, so each reload builds a new task.
        populateGridListTask.execute();
    }

    protected abstract void createHeaderSection(LinearLayout headerRow);

    protected abstract void createFooterSection(LinearLayout summaryRow);

    protected abstract ActionButtonProperties[] getNewActionButtonProperties();

    protected abstract void onNewActionPressed(Button source, String actionId);

    protected abstract ViewHolder createViewHolder(ViewGroup parent, int viewType);

    protected abstract List<RowData> populateGridList(Context context, SQLiteUserDatabaseWrapper db);

    protected abstract void populateGridRow(Context context, RowData row, ViewHolder holder, SQLiteUserDatabaseWrapper db);

    protected void registerListeners() {
        progressBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch that lands on the visible progress overlay,
                // so taps on it do nothing while rows load.
                return true;
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        locationHelper.setGpsStateListener(this);
    }

    public String getFullScreenMessage() {
        return fullScreenMessage.getText() == null ? null : fullScreenMessage.getText().toString();
    }

    public void setFullScreenMessage(String fullScreenMessage) {
        this.fullScreenMessage.setText(fullScreenMessage);

        // StringUtils.isEmpty treats both null and "" as empty, so passing either hides the
        // message.
        if (StringUtils.isEmpty(fullScreenMessage)) {
            this.fullScreenMessage.setVisibility(View.GONE);
        } else {
            this.fullScreenMessage.setVisibility(View.VISIBLE);
        }
    }

    protected void createActionButtonsSection(LinearLayout actionsRow) {
        ActionButtonProperties[] properties = getNewActionButtonProperties();
        if (properties != null) {
            // The weight sum equals the button count, for example 3 buttons give a sum of 3; a
            // null array adds no buttons.
            actionsRow.setWeightSum(properties.length);

            for (int i = 0; i < properties.length; i++) {
                final ActionButtonProperties props = properties[i];

                Button newAction = (Button) LayoutInflater.from(thiz())
                        .inflate(R.layout.dynagrid_new_action_button, actionsRow, false);
                newAction.setBackground(props.backgroundDrawable);
                newAction.setText(props.text);

                actionsRow.addView(newAction);
                newAction.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
                    public void internalOnClick(View v) {
                        // The handler gets back the button it was made for and that button's id,
                        // so one method can tell the buttons apart.
                        onNewActionPressed(newAction, props.buttonId);
                    }
                });
            }
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<ViewHolder> {
        private List<RowData> rows = new ArrayList<>();
        private Context context;
        private SQLiteUserDatabaseWrapper db;

        public ItemAdapter(Context context, SQLiteUserDatabaseWrapper db) {
            this.context = context;
            this.db = db;
        }

        public List<RowData> getRows() {
            return rows;
        }

        public void setRows(List<RowData> rows) {
            this.rows = rows;
            notifyDataSetChanged();
        }

        public Context getContext() {
            return context;
        }

        public SQLiteUserDatabaseWrapper getDb() {
            return db;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return DynaGridActivity.this.createViewHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            RowData row = rows.get(i);
            // Each row is passed with the adapter's context and database to the subclass, which
            // fills the holder.
            populateGridRow(context, row, viewHolder, db);
        }

        @Override
        public int getItemCount() {
            // A null row list, as when populateGridList returns null, counts as zero rows.
            return rows == null ? 0 : rows.size();
        }
    }

    public class PopulateGridListTask extends AsyncTask<Void, Void, List<RowData>> {

        @Override
        protected void onPreExecute() {
            // The "no data" message is shown first and cleared only when onPostExecute gets a
            // non-empty list, so an empty or null result leaves it visible.
            setFullScreenMessage(getString(R.string.datagrid_no_data_available));
            progressBar.setVisibility(View.VISIBLE);
            // Marks that a load has started even if it later finds nothing; the flag is saved with
            // the page data.
            getPageData().initialSearchExecuted = true;
            super.onPreExecute();
        }

        @Override
        protected List<RowData> doInBackground(Void... strings) {
            // Runs on a background thread, so populateGridList must not touch views.
            return populateGridList(thiz(), getApp().getDb());
        }

        @Override
        protected void onPostExecute(List<RowData> rows) {
            if (rows != null && rows.size() > 0) {
                setFullScreenMessage(null);
            }
            ItemAdapter adapter = (ItemAdapter) dataGrid.getAdapter();
            adapter.setRows(rows);
            progressBar.setVisibility(View.GONE);
            super.onPostExecute(rows);
        }
    }

    protected static class DynaGridPageData implements Serializable {
        /**
         * This same Location instance is given to the LocationHelper in onCreate and is saved
         * along with the page data.
         */
        public Location loc = new Location();
        public boolean initialSearchExecuted = false;
    }

    /**
     * Describes one action button: its id is passed to onNewActionPressed, and its text and
     * background are applied to the inflated button.
     */
    public static class ActionButtonProperties {
        public String buttonId;
        public String text;
        public Drawable backgroundDrawable;

        public ActionButtonProperties(String buttonId, String text, Drawable backgroundDrawable) {
            this.buttonId = buttonId;
            this.text = text;
            this.backgroundDrawable = backgroundDrawable;
        }
    }
}
