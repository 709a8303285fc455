/*
 * Wizard page that only shows text and collects no answer, so its page data type is
 * ObjectUtils.Null. The text view starts empty and nothing in the page fills it, so callers set
 * its text through getTextView.
 */
package com.cyraria.oneapp.wizard2.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.wizard2.WizardFragment2WithDefaultElements;

import org.apache.commons.lang3.ObjectUtils;

public class WizardFragment2InfoBox
        extends WizardFragment2WithDefaultElements<ObjectUtils.Null> {

    private TextView textView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View onCreateSubView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.wizardfragment2_infobox, container, false);
        textView = view.findViewById(R.id.textView);
        textView.setText("");
        return view;
    }

    @Override
    protected void saveElements() {
        //nop
    }

    @Override
    protected void updateUI() {
        //nop
    }

    public TextView getTextView() {
        return textView;
    }
}
