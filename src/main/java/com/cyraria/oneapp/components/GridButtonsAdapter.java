/*
 * Binds a list of GridButtonDef entries to button views inflated from the list_button layout. Each
 * view shows the entry's label string and its icon on a colored rounded background with a shadow,
 * and sends clicks to the entry's own listener. Views are recycled: the click handler is attached
 * once, when the view is inflated, and finds the current entry through the view's tag, which
 * getView rewrites on every bind. GridButtonDef also holds optional required rights, which
 * hasRight checks against the app's login info.
 */
package com.cyraria.oneapp.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.Right;

import java.util.List;

public class GridButtonsAdapter extends ArrayAdapter<GridButtonsAdapter.GridButtonDef> {
    public GridButtonsAdapter(@NonNull Context context, @NonNull List<GridButtonDef> objects) {
        // The resource id is 0 because getView inflates its own layout rather than relying on the
        // ArrayAdapter default.
        super(context, 0, objects);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View v = convertView;
        if (null == v) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            v = inflater.inflate(R.layout.list_button, parent, false);
            // The listener is set only on a newly inflated view; a recycled view keeps it and
            // reaches the entry it currently shows through the tag.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GridButtonDef gbd = (GridButtonDef) v.getTag();
                    gbd.listener.onClick(v);
                }
            });
        }
        TextView textView = v.findViewById(R.id.button_text);
        ImageView imageView = v.findViewById(R.id.button_icon);
        GridButtonDef b = getItem(position);
        textView.setText(getContext().getString(b.labelId));
        styleGridButton(imageView, b.drawableId, b.colorId);
        // The tag must be set on every bind, because the click handler reads it to find the entry
        // that now occupies this recycled view.
        v.setTag(b);
        return v;
    }

    /**
     * Styles a GridButton background to look like a colored rounded rectangle with shadow.
     * @param imageView the ImageView corresponding to the GridButton
     */
    private void styleGridButton(ImageView imageView,int drawableId, int colorId) {
        // The shadow comes from a layer paint with a shadow layer of radius 10 and offset 2 pixels
        // down, applied to the whole ImageView.
        GradientDrawable shape =  new GradientDrawable();

        imageView.setBackground(shape);
        Paint paint = new Paint();
        paint.setShadowLayer(10, 0, 2, Color.BLACK);
        imageView.setLayerPaint(paint);

        // The 8dp corner radius is converted to pixels for the current screen; at a density of 2.0
        // it becomes 16px.
        shape.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics()));
        shape.setColor(ContextCompat.getColor(getContext(), colorId));
        imageView.setBackground(shape);
        imageView.setImageResource(drawableId);
    }

    /**
     * Describes one grid button: its label, icon and color resource ids, its click listener, a
     * sort value and the rights needed to show it.
     */
    public static class GridButtonDef {
        public int labelId;
        public int drawableId;
        public int colorId;
        public View.OnClickListener listener;
        private Right[] requiredRights;
        public int order;
        public GridButtonDef(@StringRes int label, @DrawableRes int drawable, @ColorRes int color,
                             @Nullable Right right, int order, @NonNull View.OnClickListener listener) {
            this.labelId = label;
            this.drawableId = drawable;
            this.colorId = color;
            this.listener = listener;
            // A single right is wrapped in a one-element array so hasRight treats both
            // constructors alike.
            this.requiredRights = right == null ? null : new Right[] {right};
            this.order = order;
        }

        public GridButtonDef(@StringRes int label, @DrawableRes int drawable, @ColorRes int color,
                             int order, @NonNull View.OnClickListener listener, @Nullable Right...rights) {
            this.labelId = label;
            this.drawableId = drawable;
            this.colorId = color;
            this.listener = listener;
            // An empty varargs array is stored as null, so no rights and an empty list both mean
            // no requirement.
            this.requiredRights = rights == null || rights.length == 0 ? null : rights;
            this.order = order;
        }

        /**
         * Returns true when no rights are required; otherwise all required rights must be held
         * according to the app's login info.
         */
        public boolean hasRight(RedRoseApp app) {
            if (requiredRights == null || requiredRights.length == 0) return true;
            return app.getLoginInfo().hasAllRights(app, requiredRights);
        }

        public Right[] getRequiredRights() {
            return requiredRights;
        }
    }
}
