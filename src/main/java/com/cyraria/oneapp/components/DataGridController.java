/*
 * Builds a table on a ListView from a parent holding a header row, the list and an empty-state
 * view. Header cells come from HeaderDef entries, and each cursor row gets one text cell per
 * header column, sized to that header's measured width. A DataBinderAdapter fills the cells and
 * can add a delete button as the last column. The controller closes the cursors it is given:
 * setDataBinder closes the previous one and closeDataBinder the current one.
 */
package com.cyraria.oneapp.components;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyraria.oneapp.core.R;
import com.cyraria.oneappx.components.ComponentHelper;

import java.util.ArrayList;
import java.util.List;

public class DataGridController {
    private Context context;
    private LayoutInflater layoutInflater;
    private LinearLayout headerLayout;
    private ListView grid;
    private TextView empty;

    public DataGridController(Context context, ViewGroup parent, List<HeaderDef> headerDefs) {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The parent must contain views with the ids header, grid and empty; the header cells are
        // built right away.
        headerLayout = parent.findViewById(R.id.header);
        grid = parent.findViewById(R.id.grid);
        empty = parent.findViewById(R.id.empty);

        createHeaders(headerDefs);
    }

    public ListView getGrid() {
        return grid;
    }

    private void createHeaders(List<HeaderDef> headerDefs) {
        View headerRowItem;
        HeaderDef hdef;
        TextView cell;

        for (int i = 0; i < headerDefs.size(); i++) {
            hdef = headerDefs.get(i);
            headerRowItem = layoutInflater.inflate(R.layout.datagrid_header_item, headerLayout, false);
            cell = headerRowItem.findViewById(R.id.cell);

            cell.setText(hdef.getText());

            // Letter spacing exists only from Lollipop on, so older devices keep the default
            // spacing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cell.setLetterSpacing(-0.02f);
            }

            if (hdef.getWidthDp() != null) {
                cell.setWidth((int) ComponentHelper.pxFromDp(context, hdef.getWidthDp()));
            }

            headerLayout.addView(headerRowItem);
        }
    }

    public void setDataBinder(Cursor c, DataBinderAdapter dataBinderAdapter) {
        setDataBinder(c, dataBinderAdapter, false);
    }
    public void setDataBinder(Cursor c, DataBinderAdapter dataBinderAdapter, boolean hasDeleteButton) {
        // Closing first releases the replaced adapter's cursor before the new adapter is attached.
        closeDataBinder();
        grid.setAdapter(new DataGridAdapter(context, c, dataBinderAdapter, hasDeleteButton));
    }

    public void closeDataBinder() {
        // Shows the empty view; newView hides it again once the next adapter creates a row.
        empty.setVisibility(View.VISIBLE);

        DataGridAdapter gridAdapter = (DataGridAdapter) grid.getAdapter();
        if (gridAdapter != null && gridAdapter.getCursor() != null && !gridAdapter.getCursor().isClosed()) {
            gridAdapter.getCursor().close();
        }
        grid.setAdapter(null);
    }

    private class DataGridAdapter extends CursorAdapter {

        private DataBinderAdapter dataBinder;
        private boolean hasDeleteButton = false;

        public DataGridAdapter(Context context, Cursor c, DataBinderAdapter dataBinderAdapter, boolean hasDeleteButton) {
            super(context, c, false);
            this.dataBinder = dataBinderAdapter;
            this.hasDeleteButton = hasDeleteButton;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            empty.setVisibility(View.GONE);

            View rowGridItem;
            LinearLayout rowGrid;
            View rowHeaderItem;
            View rowGridItemCell;
            TextView cell;

            rowGridItem = layoutInflater.inflate(R.layout.datagrid_row, parent, false);
            rowGrid = rowGridItem.findViewById(R.id.row);
            int childCount = headerLayout.getChildCount();
            // With a delete button, the last header column is left for it: four headers give three
            // text cells plus the button.
            if (hasDeleteButton) childCount--;
            TextView[] cells = new TextView[childCount];

            for (int i = 0; i < childCount; i++) {
                rowHeaderItem = headerLayout.getChildAt(i);
                rowGridItemCell = layoutInflater.inflate(R.layout.datagrid_row_item, rowGrid, false);
                cell = rowGridItemCell.findViewById(R.id.cell);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cell.setLetterSpacing(0.05f);
                }

                // Uses the header's measured width, so the header row must have been measured
                // before rows are created; before that the width is 0.
                cell.setWidth(rowHeaderItem.getMeasuredWidth());

                rowGrid.addView(rowGridItemCell);
                cells[i] = cell;
            }

            if (hasDeleteButton) {
                View rowItemButton = layoutInflater
                        .inflate(R.layout.datagrid_row_delete_button, rowGrid, false);
                ((TextView) rowItemButton.findViewById(R.id.btnDelete)).setTag(CellType.Button);
                rowGrid.addView(rowItemButton);
            }

            // Runs once per new row view, before any data is bound; this array holds only the text
            // cells, not the button.
            dataBinder.onViewCreate(context, cells, rowGrid);

            return rowGridItem;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            LinearLayout row = view.findViewById(R.id.row);
            List<TextView> cells = new ArrayList<>();
            TextView btnDelete = null;
            View child;

            // Takes one entry per child of the row, so unlike newView's array, this one also has a
            // slot for the delete column when it is present.
            for (int i = 0; i < row.getChildCount(); i++) {
                child = row.getChildAt(i);
                cells.add((TextView) child.findViewById(R.id.cell));

                TextView tmp = child.findViewById(R.id.btnDelete);
                if (tmp != null) {
                    btnDelete = tmp;
                }
            }

            TextView[] cellsAsArray = cells.toArray(new TextView[cells.size()]);
            dataBinder.bindData(context, cursor, cellsAsArray, row);

            if (btnDelete != null) {
                // canDelete only picks the colour: red when it returns true, blue-grey otherwise,
                // which is the default adapter's answer.
                if (dataBinder.canDelete(context, cellsAsArray, row)) {
                    btnDelete.setBackground(context.getResources().getDrawable(R.color.red_800));
                } else {
                    btnDelete.setBackground(context.getResources().getDrawable(R.color.blue_grey_400));
                }
                // The listener is replaced on each bind because row views are recycled, so a click
                // reports the cells and row as they were last bound.
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dataBinder.onDeleteClicked(context, cellsAsArray, row);
                    }
                });
            }
        }
    }

    /**
     * bindData is the one method a DataBinderAdapter subclass must supply; the other two have
     * empty defaults there.
     */
    public interface IDataBinder {
        void onViewCreate(Context context, TextView[] cells, LinearLayout row);
        void bindData(Context context, Cursor c, TextView[] cells, LinearLayout row);
        void onDeleteClicked(Context context, TextView[] cells, LinearLayout row);
    }

    public static abstract class DataBinderAdapter implements IDataBinder {
        @Override
        public void onViewCreate(Context context, TextView[] cells, LinearLayout row) {}
        /**
         * Defaults to false, so rows show the blue-grey button unless a subclass overrides this.
         */
        public boolean canDelete(Context context, TextView[] cells, LinearLayout row) {
            return false;
        }
        @Override
        public void onDeleteClicked(Context context, TextView[] cells, LinearLayout row) {}

    }

    /**
     * A header column's label and optional width in dp; a null width leaves the cell at the size
     * its layout gives it.
     */
    public static class HeaderDef {
        private String text;
        private Float widthDp;

        public HeaderDef() {}

        public HeaderDef(String text) {
            this.text = text;
        }

        public HeaderDef(String text, Float widthDp) {
            this.text = text;
            this.widthDp = widthDp;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public Float getWidthDp() {
            return widthDp;
        }

        public void setWidthDp(Float widthDp) {
            this.widthDp = widthDp;
        }
    }

    private enum CellType {
        Text,
        Button
    }

}
