package com.cyraria.oneapp.activity.rrcollect2;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyraria.oneapp.activity.DynaGridActivity;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.user.BeneficiaryRepository;
import com.cyraria.oneapp.db.repository.user.GeoHierarchyRepository;
import com.cyraria.oneapp.db.repository.user.RRC2TaskDefinitionRepository;
import com.cyraria.oneapp.db.repository.user.RepositoryFactory;
import com.cyraria.oneapp.entities.GeoHierarchy;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.LocationCaptureMode;
import com.cyraria.oneapp.entities.RRC2TaskStatus2;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCompact4;
import com.cyraria.oneapp.entities.pseudo.RRC2TaskCategory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Start of a new visit: finds the families to visit by search text, task category and, with
 * "near me", within the configured radius around the current GPS position (at most 100, ordered by
 * name). Each family is shown as a household card with its task state, last visit, and direction
 * and distance from here; visiting it opens RRC2FamilyActionsActivity for that family.
 */
public class RRC2BeneficiaryListActivity extends
        DynaGridActivity<RRC2BeneficiaryListActivity.FamilyRow, RRC2BeneficiaryListActivity.FamilyViewHolder> {

    private BeneficiaryRepository beneficiaryRepository;

    private EditText searchTerms;
    private Spinner categorySpinner;
    private CheckBox nearbyOnly;

    public RRC2BeneficiaryListActivity() {
        super(LocationHelper.LocationCaptureContext.rrc2);
    }

    /**
     * Builds a short label of a geo-hierarchy region for the cards: the region and its parent,
     * e.g. "Kaduna / Zaria". Returns null when the region is not known.
     */
    public static String constructShortGhDisplayName(SQLiteUserDatabaseWrapper db, Long ghId) {
        if (ghId == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        // The tree comes back root first, so the parent precedes the region itself.
        for (GeoHierarchy gh : GeoHierarchyRepository.findParentGhTreeByChildId(db, ghId, 2)) {
            // The display name is preferred, with the plain name as fallback. Blank names are
            // skipped so the label never gets an empty segment.
            String name = StringUtils.isNotBlank(gh.getDisplayName()) ? gh.getDisplayName() : gh.getName();
            if (StringUtils.isNotBlank(name)) {
                names.add(name);
            }
        }
        // Null rather than an empty string, so populateGridRow hides the region line.
        return names.isEmpty() ? null : StringUtils.join(names, " / ");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Needed by the grid callbacks that the base class sets up in super.onCreate.
        beneficiaryRepository = RepositoryFactory.getInstance().getBeneficiaryRepository();

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the first search, or repeats the last one so that task states changed on the family
        // screen show up when coming back.
        search(false);
    }

    @Override
    public void onGPSLocked() {
        super.onGPSLocked();
        // A nearby search waits for this fix; the other searches get the distances refreshed.
        search(false);
    }

    @Override
    public DynaGridPageData createPageData() {
        return new SearchPageData();
    }

    private SearchPageData getSearchPageData() {
        // This cast holds because createPageData always returns a SearchPageData.
        return (SearchPageData) getPageData();
    }

    @Override
    protected void createHeaderSection(LinearLayout headerRow) {
        View header = LayoutInflater.from(thiz()).inflate(R.layout.rrcollect2_beneficiary_search_header, headerRow, false);
        headerRow.addView(header);

        searchTerms = header.findViewById(R.id.searchTerms);
        categorySpinner = header.findViewById(R.id.categorySpinner);
        nearbyOnly = header.findViewById(R.id.nearbyOnly);
        Button searchButton = header.findViewById(R.id.searchButton);

        SearchPageData pageData = getSearchPageData();

        // Without location capture there is never a fix, so the distance filter is not offered.
        if (locationHelper.getLocationCaptureMode() == LocationCaptureMode.none) {
            // SearchPageData starts with nearbyOnly true. If it were not cleared here, search()
            // would wait for a fix that never comes and the list would never load.
            pageData.nearbyOnly = false;
            nearbyOnly.setVisibility(View.GONE);
        }

        // The spinner positions follow the enum order, so a position maps back by values()[i].
        List<String> categoryNames = new ArrayList<>();
        for (RRC2TaskCategory category : RRC2TaskCategory.values()) {
            categoryNames.add(getString(category.getMessageTextResourceId()));
        }
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(thiz(), android.R.layout.simple_spinner_item, categoryNames);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categoryAdapter);

        // The inputs show the page data, which survives recreation.
        searchTerms.setText(pageData.terms);
        // The ordinal is a valid position because the adapter was filled from values() in the same
        // order.
        categorySpinner.setSelection(pageData.category.ordinal());
        nearbyOnly.setChecked(pageData.nearbyOnly);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchPressed();
            }
        });

        searchTerms.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false so their default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearchPressed();
                    return true;
                }
                return false;
            }
        });

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports the initial selection; only a real change searches.
                if (RRC2TaskCategory.values()[position] != getSearchPageData().category) {
                    onSearchPressed();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Registered after setChecked above, so restoring the page data does not trigger it.
        nearbyOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSearchPressed();
            }
        });
    }

    /**
     * Takes the search inputs into the page data and searches, telling the user when a nearby
     * search is not possible yet.
     */
    private void onSearchPressed() {
        SearchPageData pageData = getSearchPageData();
        // Whitespace-only input counts as no search text.
        pageData.terms = StringUtils.trimToNull(searchTerms.getText().toString());
        int position = categorySpinner.getSelectedItemPosition();
        // A position of -1 means nothing is selected, which falls back to All.
        pageData.category = position < 0 ? RRC2TaskCategory.All : RRC2TaskCategory.values()[position];
        // A hidden checkbox never counts, even if it was left checked.
        pageData.nearbyOnly = nearbyOnly.getVisibility() == View.VISIBLE && nearbyOnly.isChecked();

        DialogHelper.hideKeyboard(thiz());
        search(true);
    }

    /**
     * Loads the list for the current page data. A nearby search needs a position; without one the
     * repository would drop the distance filter and list every family, so the search waits.
     */
    private void search(boolean userRequested) {
        SearchPageData pageData = getSearchPageData();
        // Both coordinates are needed. A missing accuracy does not block the search.
        if (pageData.nearbyOnly && !hasPosition(pageData.loc)) {
            if (userRequested) {
                // The warning appears only for an explicit search. Calls from onResume and
                // onGPSLocked stay silent while waiting for the fix.
                DialogHelper.showWarningDialog(thiz(), getString(R.string.dialog_title_warning),
                        getString(R.string.rrc2_beneficiary_list_location_unknown));
            }
            // The waiting message only replaces an empty screen. Once a search has run, its
            // results stay visible until a fix allows the next one.
            if (!pageData.initialSearchExecuted) {
                setFullScreenMessage(getString(R.string.rrc2_beneficiary_list_waiting_for_location));
            }
            return;
        }
        reloadGridData();
    }

    private static boolean hasPosition(Location location) {
        // Null coordinates mean no fix yet, even when a Location object exists.
        return location != null && location.latitude != null && location.longitude != null;
    }

    @Override
    protected void createFooterSection(LinearLayout summaryRow) {
        // no footer
    }

    @Override
    protected ActionButtonProperties[] getNewActionButtonProperties() {
        return null;
    }

    @Override
    protected void onNewActionPressed(Button source, String actionId) {
        // no action buttons
    }

    /**
     * Runs off the main thread: finds the ids and loads everything a card shows, so binding a
     * card needs no database access.
     */
    @Override
    protected List<FamilyRow> populateGridList(Context context, SQLiteUserDatabaseWrapper db) {
        SearchPageData pageData = getSearchPageData();

        // A copy is passed because the repository fills in a default accuracy, which must not end
        // up in the location shared with the LocationHelper.
        Location searchLocation = null;
        if (pageData.nearbyOnly && hasPosition(pageData.loc)) {
            searchLocation = new Location();
            searchLocation.latitude = pageData.loc.latitude;
            searchLocation.longitude = pageData.loc.longitude;
            searchLocation.locationAccuracy = pageData.loc.locationAccuracy;
        }

        // searchLocation is null unless a nearby search has a position. Every other search
        // therefore lists families regardless of distance.
        List<String> ids = RRC2TaskDefinitionRepository.findBeneficiaryIdsBy(db, searchLocation,
                pageData.terms, pageData.category, null);

        List<FamilyRow> rows = new ArrayList<>();
        for (String id : ids) {
            BeneficiaryCompact4 family = beneficiaryRepository.findBeneficiaryById(db, id);
            // Ids whose record cannot be loaded are skipped rather than shown as empty cards.
            if (family != null) {
                rows.add(createRow(db, family));
            }
        }
        return rows;
    }

    private FamilyRow createRow(SQLiteUserDatabaseWrapper db, BeneficiaryCompact4 family) {
        FamilyRow row = new FamilyRow();
        row.id = family.getId();
        row.fullName = family.getFullName();
        row.ghDisplayName = constructShortGhDisplayName(db, family.getGhId());

        // The personal details shown are those of the primary contact; a single beneficiary
        // without a family stands for itself.
        BeneficiaryCompact4 contact = null;
        if (family.getPrimaryContactUUID() != null) {
            contact = beneficiaryRepository.findBeneficiaryById(db, family.getPrimaryContactUUID());
        }
        // Because of this fallback, row.contact is never null, so the card binding reads it
        // without checks.
        row.contact = contact != null ? contact : family;

        // Coordinates are taken as a pair, the family's first and then the contact's. If neither
        // has them, they stay null and the direction is hidden.
        if (family.getLatitude() != null && family.getLongitude() != null) {
            row.latitude = family.getLatitude();
            row.longitude = family.getLongitude();
        } else if (contact != null) {
            row.latitude = contact.getLatitude();
            row.longitude = contact.getLongitude();
        }

        // Tasks are assigned to the members as well as to the family record itself.
        List<String> memberIds = new ArrayList<>();
        memberIds.add(family.getId());
        memberIds.addAll(beneficiaryRepository.findBeneficiaryIdsByFamilyId(db, family.getId()));
        row.stats = RRC2TaskDefinitionRepository.findTaskStatisticsByMemberIds(db,
                memberIds.toArray(new String[memberIds.size()]));
        return row;
    }

    @Override
    protected FamilyViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(thiz()).inflate(R.layout.rrcollect2_household_details_header, parent, false);
        return new FamilyViewHolder(view);
    }

    @Override
    protected void populateGridRow(Context context, FamilyRow row, FamilyViewHolder holder, SQLiteUserDatabaseWrapper db) {
        holder.title.setText(StringUtils.isBlank(row.fullName) ? getString(R.string.not_available) : row.fullName);

        if (StringUtils.isBlank(row.ghDisplayName)) {
            holder.geoHierarchy.setVisibility(View.GONE);
        } else {
            holder.geoHierarchy.setVisibility(View.VISIBLE);
            holder.geoHierarchy.setText(row.ghDisplayName);
        }

        BeneficiaryCompact4 contact = row.contact;
        holder.hhhGender.setText(contact.getGender() == null ? R.string.not_available :
                contact.getGender().getMessageTextResourceId());
        Integer age = BeneficiaryRepository.calculateAgeInYearsFromBirthDate(contact.getBirthdate());
        holder.hhhAge.setText(age == null ? getString(R.string.not_available) : Integer.toString(age));
        holder.hhhPhone.setText(StringUtils.isBlank(contact.getPhoneNumberE164()) ? getString(R.string.not_available) :
                contact.getPhoneNumberE164());

        RRC2TaskDefinitionRepository.RRC2TaskStatistics stats = row.stats;

        // The statistics start from the epoch, which means no visit has been recorded.
        String lastVisit = stats.maxLastUpdateDate != null && stats.maxLastUpdateDate.getTime() > 0
                ? timeUtil.mediumDate(stats.maxLastUpdateDate)
                : getString(R.string.not_available);
        holder.hhhVisitDate.setText(getString(R.string.rrc2_last_visit, lastVisit));

        // Same precedence as the member cards of RRC2FamilyActionsActivity: pending sync, not
        // visited, visited, cancelled.
        int bgRes;
        String state;
        if (stats.numSyncPendingTasks > 0) {
            bgRes = R.drawable.background_rounded_orange;
            state = getString(R.string.rrc2_task_status_pending_sync);
        } else if (stats.numNotVisitedTasks > 0) {
            bgRes = RRC2TaskStatus2.NotVisited.getBgColorRes();
            state = getString(RRC2TaskStatus2.NotVisited.getMessageTextResourceId());
        } else if (stats.numClosedTasks > 0) {
            bgRes = RRC2TaskStatus2.Visited.getBgColorRes();
            state = getString(RRC2TaskStatus2.Visited.getMessageTextResourceId());
        } else if (stats.numCancelledTasks > 0) {
            bgRes = RRC2TaskStatus2.Cancelled.getBgColorRes();
            state = getString(RRC2TaskStatus2.Cancelled.getMessageTextResourceId());
        } else {
            // A family with no tasks at all gets the neutral visited colour with its own "no
            // tasks" text, not a task status.
            bgRes = RRC2TaskStatus2.Visited.getBgColorRes();
            state = getString(R.string.rrc2_no_tasks);
        }
        holder.taskState.setBackgroundResource(bgRes);
        holder.taskState.setText(state);
        holder.taskDetails.setText(getString(R.string.rrc2_task_counts,
                stats.numOpenTasks, stats.numClosedTasks, stats.numSyncPendingTasks));

        bindDirection(row, holder);

        // The listeners are set again on every bind. A recycled holder therefore always opens the
        // family it currently shows.
        final String familyId = row.id;
        View.OnClickListener openFamily = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFamily(familyId);
            }
        };
        holder.visitButton.setOnClickListener(openFamily);
        // The whole card opens the family as well as the visit button.
        holder.itemView.setOnClickListener(openFamily);
    }

    /**
     * Shows how far the family is and in which direction (degrees from north), when both this
     * device's position and the family's are known.
     */
    private void bindDirection(FamilyRow row, FamilyViewHolder holder) {
        // The position is read at bind time, so the reload after onGPSLocked shows distances from
        // the new fix.
        Location here = getPageData().loc;
        if (!hasPosition(here) || row.latitude == null || row.longitude == null) {
            holder.compassButtonLayout.setVisibility(View.GONE);
            return;
        }
        double metres = LocationHelper.getDistance(here.latitude, here.longitude, row.latitude, row.longitude);
        double bearing = LocationHelper.getBearing(here.latitude, here.longitude, row.latitude, row.longitude);
        holder.distance.setText(LocationHelper.humanReadableDistance(metres));
        // setRotation takes degrees clockwise, the same sense as a bearing from north.
        holder.compassArrow.setRotation((float) bearing);
        holder.compassButtonLayout.setVisibility(View.VISIBLE);
    }

    private void openFamily(String familyId) {
        Bundle extras = new Bundle();
        extras.putString(RRC2FamilyActionsActivity.INTENT_DATA_FAMILY_ID, familyId);
        showActivity(RRC2FamilyActionsActivity.class, extras);
    }

    /**
     * Search inputs kept with the page state, next to the location of the base page data.
     */
    protected static class SearchPageData extends DynaGridPageData {
        /**
         * The page data is serialized with the page state. A fixed id keeps saved state readable
         * while these fields stay compatible.
         */
        private static final long serialVersionUID = 1L;

        public String terms;
        public RRC2TaskCategory category = RRC2TaskCategory.All;
        /**
         * This defaults to true, so the first search waits for a GPS fix unless location capture
         * is off.
         */
        public boolean nearbyOnly = true;
    }

    /**
     * One family (or single beneficiary) of the list, with everything its card shows.
     */
    static class FamilyRow {
        String id;
        String fullName;
        String ghDisplayName;
        /**
         * This is the primary contact when one loads, otherwise the family record itself. It is
         * never null.
         */
        BeneficiaryCompact4 contact;
        /**
         * These are null when neither the family nor its contact has both coordinates.
         */
        Double latitude;
        Double longitude;
        RRC2TaskDefinitionRepository.RRC2TaskStatistics stats;
    }

    static class FamilyViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView geoHierarchy;
        TextView taskState;
        TextView taskDetails;
        TextView hhhGender;
        TextView hhhAge;
        TextView hhhPhone;
        TextView hhhVisitDate;
        View compassButtonLayout;
        ImageView compassArrow;
        TextView distance;
        Button visitButton;

        FamilyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            geoHierarchy = view.findViewById(R.id.geoHierarchy);
            taskState = view.findViewById(R.id.taskState);
            taskDetails = view.findViewById(R.id.taskDetails);
            hhhGender = view.findViewById(R.id.hhhGender);
            hhhAge = view.findViewById(R.id.hhhAge);
            hhhPhone = view.findViewById(R.id.hhhPhone);
            hhhVisitDate = view.findViewById(R.id.hhhVisitDate);
            compassButtonLayout = view.findViewById(R.id.compassButtonLayout);
            compassArrow = view.findViewById(R.id.compassArrow);
            distance = view.findViewById(R.id.distance);
            visitButton = view.findViewById(R.id.visitButton);

            // The recent forms belong to the family screen; the list stays compact.
            view.findViewById(R.id.memberVisitHistory).setVisibility(View.GONE);
        }
    }
}
