package com.cyraria.oneapp.wizard2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.Serializable;

/**
 * Page base with a shared layout of question number, title, description, hint, previous and next
 * buttons, and a content frame for the subclass's own view.
 */
public abstract class WizardFragment2WithDefaultElements<PageData extends Serializable> extends WizardFragment2<PageData> {
    private TextView questionNo;
    private TextView title;
    private TextView description;
    private TextView hint;
    private Button nextButton;
    private Button previousButton;
    private FrameLayout contentFrame;

    /**
     * Called to have the fragment instantiate its user interface
     * view. This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * {@link #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
     * <p>
     * <p>If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizardfragment2_main_page_with_default_elements, container, false);
        this.title = (TextView) view.findViewById(R.id.title);
        this.description = (TextView) view.findViewById(R.id.description);
        this.hint = (TextView) view.findViewById(R.id.hint);
        this.questionNo = (TextView) view.findViewById(R.id.questionNo);
        this.nextButton = (Button) view.findViewById(R.id.nextButton);
        this.previousButton = (Button) view.findViewById(R.id.previousButton);
        this.contentFrame = (FrameLayout) view.findViewById(R.id.contentFrame);
        // The shared texts start empty and are expected to be filled by updateUI.
        this.questionNo.setText("");
        this.title.setText("");
        this.description.setText("");
        this.hint.setText("");
        // The subclass view is inflated against the content frame for its layout parameters and
        // added here, so the subclass should not attach it itself.
        View subView = onCreateSubView(inflater, this.contentFrame, savedInstanceState);

        if (subView != null) {
            this.contentFrame.addView(subView);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached after the view exists, since onActivityCreated comes after
        // onCreateView.
        this.setListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The UI is refreshed on every resume, including after returning from another page.
        this.updateUI();
    }

    private void setListeners() {
        this.nextButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                try {
                    // Step order for next: page hook, activity hook (which navigates by default),
                    // then saveElements. Saving comes after the replace is only queued, so the
                    // data still reaches the map, but any UIException thrown earlier skips the
                    // save.
                    onBeforeNextClicked();
                    getWizardActivity().onBeforeNextClicked(thiz());
                    saveElements();
                    onAfterNextClicked2();
                    getWizardActivity().onAfterNextClicked(thiz());
                } catch (UIException e) {
                    // Any UIException from the hooks stops the later steps and is shown as an
                    // error dialog.
                    DialogHelper.showFailDialog(getWizardActivity(), getString(R.string.dialog_title_generic_error), e.getMessage(), true, null);
                }
            }
        });
        this.previousButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                try {
                    onBeforePreviousClicked();
                    getWizardActivity().onBeforePreviousClicked(thiz());
                    onAfterPreviousClicked();
                    getWizardActivity().onAfterPreviousClicked(thiz());
                } catch (UIException e) {
                    DialogHelper.showFailDialog(getWizardActivity(), getString(R.string.dialog_title_generic_error), e.getMessage(), true, null);
                }
            }
        });
    }

    protected abstract void updateUI();

    protected abstract void saveElements();

    protected abstract View onCreateSubView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected void onBeforeNextClicked() throws UIException {
    }

    protected void onAfterNextClicked2() {
    }

    protected void onBeforePreviousClicked() throws UIException {
    }

    protected void onAfterPreviousClicked() {
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getDescription() {
        return description;
    }

    public TextView getHint() {
        return this.hint;
    }

    public Button getNextButton() {
        return nextButton;
    }

    public Button getPreviousButton() {
        return previousButton;
    }

    public TextView getQuestionNo() {
        return questionNo;
    }

    public FrameLayout getContentFrame() {
        return contentFrame;
    }

    @Override
    public void onBackPressed() {
        // Back acts like previous only while the previous button is visible, so hiding it also
        // turns off back on that page.
        if (this.previousButton.getVisibility() == View.VISIBLE) {
            this.previousButton.performClick();
        }
    }

}
