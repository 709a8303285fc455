/*
 * Base for e-distribution history pages that get shared sales data from the hosting activity.
 */
package com.cyraria.oneapp.activity.sales.fragments.edistribution;

import com.cyraria.oneapp.activity.fragments.BasePageFragment;
import com.cyraria.oneapp.activity.sales.interfaces.ISalesDataProvider;
import com.cyraria.oneapp.activity.sales.models.edistribution.EDistributionDataHolder;

public class BaseEDistributionHistoryFragment extends BasePageFragment {
    /**
     * Returns null if the activity is missing or does not implement ISalesDataProvider. Otherwise
     * the provider's holder is cast to EDistributionDataHolder, which fails with
     * ClassCastException if it is another type.
     */
    public EDistributionDataHolder getHistoryDataHolder(){
        return getActivity() instanceof ISalesDataProvider?
                (EDistributionDataHolder) ((ISalesDataProvider) getActivity()).getSalesDataHolder():
                null;
    }
}
