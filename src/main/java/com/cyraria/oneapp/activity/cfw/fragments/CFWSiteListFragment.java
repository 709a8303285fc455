/*
 * Lists the logged-in member's CFW2 sites, reloading them on every resume and showing listInfo
 * instead when there are none. Choosing a row clears the data held after the site and stores the
 * chosen site as selected in the shared CFW data. It then posts a CFWEvent with state 4, tagged
 * with this page's type. SiteListAdapter binds each site's name and a 1-based number, and its
 * VHolder routes row clicks back through the listener the fragment supplies.
 */
package com.cyraria.oneapp.activity.cfw.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.CFWEvent;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.user.CFW2SiteRepository;
import com.cyraria.oneapp.entities.CFW2Site;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.UIException;

import java.io.IOException;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;

public class CFWSiteListFragment extends BaseCFWFragment implements IPage {

    RecyclerView list;
    /**
     * Built in onCreateView for each new view, as a layout manager serves one list only.
     */
    LinearLayoutManager layoutManager;
    SiteListAdapter adapter;
    FrameLayout progressFrame;
    TextView listInfo;

    public CFWSiteListFragment() {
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
        View view = inflater.inflate(R.layout.fragment_cfw_site_list, container, false);
        list = (RecyclerView) view.findViewById(R.id.list);
        progressFrame = (FrameLayout) view.findViewById(R.id.progressFrame);
        listInfo = (TextView) view.findViewById(R.id.listInfo);
        // Fixed size tells the RecyclerView that its own size doesn't depend on the adapter
        // contents.
        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(layoutManager);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up sites that changed while the fragment was away.
        setData();
    }

    public void setData() {
        // Sites are filtered by the logged-in member's id.
        List<CFW2Site> sites = CFW2SiteRepository.findCFW2SitesToList(getApp().getDb(), getApp().getLoginInfo().getMemberId());
        // A null or empty result shows listInfo and leaves the list's adapter untouched.
        if (sites == null || sites.size() == 0) {
            listInfo.setVisibility(View.VISIBLE);
        } else {
            listInfo.setVisibility(View.GONE);
            adapter = new SiteListAdapter(sites, new OnAdapterItemClickListener() {
                @Override
                public void onItemClicked(int position, CFW2Site site) {
                    // A null site is ignored, so tapping such a row does nothing.
                    if (site != null) {
                        getCFWData().clearAfterSiteData();
                        getCFWData().setSelectedSite(site);
                        EventBus.getDefault().post(new CFWEvent(4, getType()));
                    }
                }
            });
            list.setAdapter(adapter);
        }
    }

    @Override
    public void onCardRead(NFCCardReader2 reader) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {

    }

    @Override
    public FragmentType getType() {
        return FragmentType.CFW_SITE_LIST;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Callback from a row tap back to the fragment, carrying the row position and the site at it.
     */
    public interface OnAdapterItemClickListener {
        void onItemClicked(int position, CFW2Site site);
    }

    private class SiteListAdapter extends RecyclerView.Adapter<SiteListAdapter.VHolder> {

        List<CFW2Site> mContent;
        OnAdapterItemClickListener listener;

        public SiteListAdapter(List<CFW2Site> sites, OnAdapterItemClickListener listener) {
            this.mContent = sites;
            this.listener = listener;
        }


        @Override
        public VHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_cfw_site_list, parent, false);
            return new VHolder(view);
        }

        @Override
        public void onBindViewHolder(VHolder holder, int position) {
            CFW2Site object = mContent.get(position);
            // A null entry keeps whatever name the holder already shows, but it still gets its
            // number.
            if (object != null) {
                holder.name.setText(object.getName());
            }
            // Position 0 is shown as "1" followed by a tab and a dash.
            holder.order.setText((position + 1) + "\t-");
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            if (mContent == null) {
                return 0;
            }
            return mContent.size();
        }

        public class VHolder extends RecyclerView.ViewHolder {
            public AutofitTextView name;
            public TextView order;
            public LinearLayout row;

            public VHolder(View view) {
                super(view);
                order = (TextView) view.findViewById(R.id.order);
                name = (AutofitTextView) view.findViewById(R.id.name);
                row = (LinearLayout) view.findViewById(R.id.row);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time, not bind time, because holders are
                        // reused for other rows.
                        listener.onItemClicked(getAdapterPosition(), mContent.get(getAdapterPosition()));
                    }
                });

            }
        }
    }
}
