/*
 * Base class for the e-distribution sales pages that narrows the shared sales data to its
 * e-distribution holder.
 */
package com.cyraria.oneapp.activity.sales.fragments.edistribution;

import com.cyraria.oneapp.activity.sales.fragments.BaseSalesFragment;
import com.cyraria.oneapp.activity.sales.models.edistribution.EDistributionDataHolder;

public abstract class EDistributionBaseFragment extends BaseSalesFragment {

    public EDistributionBaseFragment(){
        super();
    }

    @Override
    public EDistributionDataHolder getSalesData(){
        // The cast throws ClassCastException if the holder is another type.
        return (EDistributionDataHolder) super.getSalesData();
    }
}
