/*
 * Runs a multi-step form whose pages, supplied by a subclass through constructPages, are views
 * shown in a ViewPager. Each page's data is stored in the shared modelData map under the page's
 * name when the page is left, when instance state is saved, and when Finish is pressed. Finish
 * then validates every page and passes the map to onSubmit, closing the activity only when it
 * returns true. Resume and pause are forwarded to every page and to the location helper, and
 * activity results go to the current page.
 */
package com.cyraria.oneapp.wizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyraria.oneapp.activity.BaseActivity;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Common class used for building wizard-ish interactions
 */
@Deprecated
public abstract class WizardActivity extends BaseActivity
{
   protected Button backButton;
   protected ImageView btn_redrose;
   protected ViewPager viewPager;

   protected Button btn_previous;

   protected Button btn_next;

   protected Button btn_finish;

   protected Button btn_startover;

   protected ImageView btnGPSFix;
   protected LinearLayout statusIconsBar;
   protected ProgressBar statusWorking;
   protected ImageView statusBluetoothScanner;

   private List<WizardPage> pages;
   private MyPagerAdapter pagerAdapter;
   /**
    * When false, the last page hides the Previous button; see updateView.
    */
   private boolean previousButtonVisibleOnLastPage = true;

   private LocationHelper locationHelper;

   private Location loc = new Location();
   private LocationHelper.LocationCaptureContext locationCaptureContext;

   /**
    * Carries modelData into the Bundle as one serializable object; onCreate reads the map back out
    * of it.
    */
   public static class ModelDataWrapper implements Serializable
   {
      public LinkedHashMap<String, Serializable> modelData = new LinkedHashMap<>();

      public ModelDataWrapper(LinkedHashMap<String, Serializable> modelData)
      {
         this.modelData = modelData;
      }
   }

   /**
    * Maps each page name to the Serializable that page returned from saveModelData, in insertion
    * order; page names must differ, or pages overwrite each other's entries here and in the saved
    * Bundle keys.
    */
   public LinkedHashMap<String, Serializable> modelData = new LinkedHashMap<>();

   /**
    * The capture context is kept until onCreate hands it to the LocationHelper.
    */
   public WizardActivity(LocationHelper.LocationCaptureContext locationCaptureContext)
   {
      this.locationCaptureContext = locationCaptureContext;
   }

   /**
    * Determines if on last wizard page 'Back' button is visible.<br />
    * <br />By default is true, but at some cases, you might not want to enable back navigation after last page.
    *
    * @return boolean
    */
   public boolean isPreviousButtonVisibleOnLastPage()
   {
      return previousButtonVisibleOnLastPage;
   }

   /**
    * Sets logic to determine if on last wizard page, 'Back' button is visible.
    *
    * @param previousButtonVisibleOnLastPage 'Back' button visible state on last page
    */
   public void setPreviousButtonVisibleOnLastPage(boolean previousButtonVisibleOnLastPage)
   {
      this.previousButtonVisibleOnLastPage = previousButtonVisibleOnLastPage;
   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      outState.putSerializable("loc", loc);
      // The current page's data is saved here because the page-change listener only saves a page
      // when it is left, so the Bundle gets the up-to-date map.
      saveModelData2(getCurrentPage());
      outState.putSerializable("modelData", new ModelDataWrapper(getModelData()));

      if (pages != null)
      {
         for (WizardPage p : pages)
         {
            SparseArray<Parcelable> state = new SparseArray<>();
            p.saveHierarchyState(state);
            // Each page stores two entries, name + "_hierarchy" and name + "_parent", which
            // onCreate reads back under the same keys.
            outState.putSparseParcelableArray(p.getName() + "_hierarchy", state);

            Parcelable parentState = p.onSaveInstanceState();
            outState.putParcelable(p.getName() + "_parent", parentState);
         }
      }
      super.onSaveInstanceState(outState);
   }

   public Location getLoc()
   {
      return loc;
   }

   public LocationHelper getLocationHelper()
   {
      return locationHelper;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_wizard_container);

      backButton = (Button) findViewById(R.id.backButton);
      btn_redrose = (ImageView) findViewById(R.id.btn_redrose);

      viewPager = (ViewPager) findViewById(R.id.viewPager);

      btn_previous = (Button) findViewById(R.id.btn_previous);
      btn_next = (Button) findViewById(R.id.btn_next);
      btn_finish = (Button) findViewById(R.id.btn_finish);
      btn_startover = (Button) findViewById(R.id.btn_startover);

      btnGPSFix = (ImageView) findViewById(R.id.btnGPSFix);
      statusIconsBar = (LinearLayout) findViewById(R.id.statusIconsBar);
      statusWorking = (ProgressBar) findViewById(R.id.statusWorking);
      statusBluetoothScanner = (ImageView) findViewById(R.id.statusBluetoothScanner);

      if (savedInstanceState != null)
      {
         loc = (Location) savedInstanceState.getSerializable("loc");
         ModelDataWrapper modelDataWrapper = (ModelDataWrapper) savedInstanceState.getSerializable("modelData");
         // A missing wrapper leaves modelData null; the later steps then pass null to
         // postConstruct and skip restoreModelData.
         this.modelData = (modelDataWrapper == null ? null : modelDataWrapper.modelData);
      }
      // Built after the restore, so the helper fills the loc object that is kept.
      locationHelper = new LocationHelper(getApp(), thiz(), locationCaptureContext, btnGPSFix, loc);

      // Pages are built once per creation, after the restore, so the saved view state below can be
      // applied to them.
      pages = constructPages();
      pagerAdapter = new MyPagerAdapter();
      viewPager.setAdapter(pagerAdapter);

      if (savedInstanceState != null)
      {
         for (WizardPage p : pages)
         {
            // Saved view state is applied to each page before postConstruct and restoreModelData
            // run.
            p.restoreHierarchyState(savedInstanceState.getSparseParcelableArray(p.getName() + "_hierarchy"));
            p.onRestoreInstanceState(savedInstanceState.getParcelable(p.getName() + "_parent"));
         }
      }

      for (WizardPage p : pages)
      {
         // postConstruct runs for every page before any page's restoreModelData, and each page
         // receives its own entry or null.
         p.postConstruct(getModelData() != null ? getModelData().get(p.getName()) : null);
      }

      if (getModelData() != null)
      {
         for (WizardPage p : pages)
         {
            p.restoreModelData(getModelData().get(p.getName()));
         }
      }

      attachListeners();

      // The page-change listener reacts only to later changes, so for the page shown at creation
      // the buttons and both selection callbacks are run here by hand.
      updateView();
      WizardPage selectedPage = getCurrentPage();
      selectedPage.onPageSelected();
      onPageSelected(selectedPage);
   }

   @Override
   public void onBackPressed()
   {
      // Back, whether from the system or from the header button, asks for confirmation first; only
      // the positive choice leads to doBackPressed.
      DialogHelper.showMessageDialog(
            this,
            getString(R.string.utility_dialog_title_are_you_sure),
            getString(R.string.utility_dialog_there_is_unsaved_data),
            new DialogHelper.OnDialogButtonClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  doBackPressed();
               }
            },
            new DialogHelper.OnDialogButtonClickListener()
            {
            }
      );
   }

   protected void doBackPressed()
   {
      // skips the confirmation dialog and uses the default back handling
      super.onBackPressed();
   }


   @Override
   protected void onResume()
   {
      super.onResume();
      // Every page is resumed, not only the visible one; onPause mirrors this and detaches the
      // location helper.
      for (int i = 0; i < pagerAdapter.getCount(); i++)
      {
         pagerAdapter.getItemAt(i).onResume();
      }
      locationHelper.attach();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      for (int i = 0; i < pagerAdapter.getCount(); i++)
      {
         pagerAdapter.getItemAt(i).onPause();
      }
      locationHelper.detach();
   }

   private void attachListeners()
   {
      backButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            onBackPressed();
         }
      });
      btn_redrose.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            displaySupportRequestDialog();
         }
      });
      btn_previous.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            showPreviousPage();
         }
      });
      btn_next.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            showNextPage();
         }
      });
      btn_finish.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            try
            {
               // Saving comes before validation and onSubmit, so the map handed over includes the
               // page still on screen.
               saveModelData2(getCurrentPage());
               validatePages();
               // A false result keeps the wizard open; a UIException from validation or onSubmit
               // is shown as an error dialog instead.
               if (onSubmit(getModelData()))
               {
                  thiz().finish();
               }
            }
            catch (UIException e)
            {
               Utils.displayErrorMessage(thiz(), R.string.utility_dialog_title_generic_error, e.getMessage());
            }
         }
      });
      btn_startover.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            onStartOverClicked();
         }
      });

      viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
      {
         // Holds the index of the last selected page, starting at 0, so the page being left can be
         // looked up.
         int previousPosition = 0;

         @Override
         public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
         {
         }

         @Override
         public void onPageSelected(int position)
         {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
            {
               inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            if (previousPosition >= 0)
            {
               // The page being left is saved and told it was unselected before the buttons are
               // updated and the new page is notified.
               WizardPage unselectedPage = pages.get(previousPosition);
               previousPosition = position;

               saveModelData2(unselectedPage);

               unselectedPage.onPageUnselected();
            }
            else previousPosition = position;
            updateView();
            WizardPage selectedPage = getCurrentPage();
            selectedPage.onPageSelected();
            WizardActivity.this.onPageSelected(selectedPage);
         }

         @Override
         public void onPageScrollStateChanged(int state)
         {
         }
      });
   }

   /**
    * Shows specific page, if so exists.<br />
    * <br />Note that this method does not have any validation, so you can directly jump to any page,
    * making it possible to act as "Go to" or "Jump" method
    *
    * @param pageIndex page index to jump to
    */
   public void showPage(int pageIndex)
   {
      // setCurrentItem fires the page-change listener when the index changes, so the page that is
      // left still gets its data saved.
      viewPager.setCurrentItem(pageIndex);
   }


   /**
    * Shows previous page, moving through pages using <code>pageIndex--</code>
    */
   public void showPreviousPage()
   {
      int page = viewPager.getCurrentItem();
      if (page > 0)
         viewPager.setCurrentItem(--page);
   }

   /**
    * Shows next page, moving through pages using <code>pageIndex++</code>
    */
   public void showNextPage()
   {
      // Only the current page is validated, and a UIException keeps the pager where it is and
      // shows the message; on the last page Next is hidden, and ViewPager clamps an index past the
      // end.
      WizardPage page = pagerAdapter.getItemAt(viewPager.getCurrentItem());
      try
      {
         page.validatePage();

         int pageNum = viewPager.getCurrentItem();
         viewPager.setCurrentItem(++pageNum);
      }
      catch (UIException e)
      {
         Utils.displayErrorMessage(thiz(), R.string.utility_dialog_title_generic_error, e.getMessage());
      }
   }

   /**
    * Validates the pages in order and stops at the first UIException, which propagates to the
    * caller.
    */
   public void validatePages() throws UIException
   {
      for (int i = 0; i < pagerAdapter.getCount(); i++)
      {
         pagerAdapter.getItemAt(i).validatePage();
      }
   }

   /**
    * Can Set modelData API for usage in cases where form data is passed, e.g. editing some entity state using wizard flow.
    *
    * @param modelData pre-loaded data of wizard
    */
   public void setModelData(LinkedHashMap<String, Serializable> modelData)
   {
      this.modelData = modelData;
   }

   public LinkedHashMap<String, Serializable> getModelData()
   {
      return modelData;
   }

   private void saveModelData2(WizardPage page)
   {
      // A null result removes the page's entry, so a page can clear data it stored earlier.
      Serializable data = page.saveModelData();
      if (data == null)
      {
         modelData.remove(page.getName());
      }
      else
      {
         modelData.put(page.getName(), data);
      }
   }

   public List<WizardPage> getPages()
   {
      return pages;
   }

   public void setStatusWorking(boolean working)
   {
      if (working)
      {
         statusWorking.setVisibility(View.VISIBLE);
      }
      else
      {
         // INVISIBLE rather than GONE keeps the progress bar's space in the status bar.
         statusWorking.setVisibility(View.INVISIBLE);
      }
   }

   /**
    * Reads the progress bar's visibility, so it reflects the last setStatusWorking call or the
    * layout default.
    */
   public boolean isStatusWorking()
   {
      return (statusWorking.getVisibility() == View.VISIBLE);
   }

   public void setStatusBluetoothScanner(BluetoothScannerStates status)
   {
      // The state is stored as the view's tag so getStatusBluetoothScanner can read it back;
      // HIDDEN falls to the default branch and hides the icon.
      switch (status)
      {
         case CONNECTING:
            statusBluetoothScanner.setImageDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_searching_white_48dp));
            statusBluetoothScanner.setVisibility(View.VISIBLE);
            statusBluetoothScanner.setTag(status);
            break;
         case CONNECTED:
            statusBluetoothScanner.setImageDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_connected_white_48dp));
            statusBluetoothScanner.setVisibility(View.VISIBLE);
            statusBluetoothScanner.setTag(status);
            break;
         case CONNECTION_FAILED:
            statusBluetoothScanner.setImageDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_disabled_white_48dp));
            statusBluetoothScanner.setVisibility(View.VISIBLE);
            statusBluetoothScanner.setTag(status);
            break;
         default:
            statusBluetoothScanner.setVisibility(View.GONE);
            statusBluetoothScanner.setTag(status);
      }
   }

   public BluetoothScannerStates getStatusBluetoothScanner()
   {
      Object tag = statusBluetoothScanner.getTag();
      // Before the first call to setStatusBluetoothScanner the tag is null, which is reported as
      // HIDDEN.
      return tag == null ? BluetoothScannerStates.HIDDEN : (BluetoothScannerStates) tag;
   }

   /**
    * Start over also asks for confirmation; the positive choice restarts without further prompts.
    */
   private void onStartOverClicked()
   {
      DialogHelper.OnDialogButtonClickListener action = new DialogHelper.OnDialogButtonClickListener()
      {
         @Override
         public void onClick(View v)
         {
            startOverWithoutWarnings();
         }
      };
      DialogHelper.showMessageDialog(
            this,
            getString(R.string.utility_dialog_title_are_you_sure),
            getString(R.string.utility_dialog_there_is_unsaved_data),
            action,
            new DialogHelper.OnDialogButtonClickListener() {}
      );
   }

   public void startOverWithoutWarnings()
   {
      // Relaunches the same concrete subclass; the new instance is created without saved state, so
      // onCreate starts it without restored data.
      Intent intent = new Intent(thiz(), thiz().getClass());
      viewPager.setVisibility(View.INVISIBLE);
      intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP); // clears activities above the restarted wizard
      startActivity(intent);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Results go only to the currently selected page, then to the base activity.
      WizardPage selectedPage = getCurrentPage();
      if (selectedPage != null)
      {
         selectedPage.onActivityResult(requestCode, resultCode, data);
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   public enum BluetoothScannerStates
   {
      HIDDEN, CONNECTING, CONNECTED, CONNECTION_FAILED
   }


   /**
    * Extension point where pages are attached to Wizard
    */
   protected abstract List<WizardPage> constructPages();

   /**
    * Callback method executed after page selection change. From last unselected page (or onCreate method to execute for first page)
    *
    * @param wizardPage newly selected page
    */
   protected void onPageSelected(WizardPage wizardPage)
   {

   }

   /**
    * Receives the filled modelData after every page has been validated; return true to close the
    * activity, or throw UIException to show an error and stay.
    */
   protected abstract boolean onSubmit(LinkedHashMap<String, Serializable> modelData) throws UIException;

   /**
    * Each page is both the adapter item and its view, so instantiateItem adds the page itself and
    * isViewFromObject compares by identity.
    */
   private class MyPagerAdapter extends PagerAdapter
   {
      @Override
      public int getCount()
      {
         return getPages().size();
      }

      public WizardPage getItemAt(int index)
      {
         return getPages().get(index);
      }

      @Override
      public Object instantiateItem(ViewGroup container, int position)
      {
         WizardPage item = getItemAt(position);
         container.addView(item);
         return item;
      }

      @Override
      public void destroyItem(ViewGroup container, int position, Object object)
      {
         // Removing the view does not discard the page; the same instance is added again when the
         // pager needs it.
         container.removeView((View) object);
      }

      @Override
      public boolean isViewFromObject(View v, Object object)
      {
         return v == object;
      }
   }

   protected void updateView()
   {
      // Finish starts hidden and is shown again only for the last page below.
      btn_finish.setVisibility(View.GONE);

      final boolean isFirstPage = viewPager.getCurrentItem() == 0;
      final boolean isLastPage = viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1;

      getCurrentPage();

      // E.g. with three pages on index 2 and previousButtonVisibleOnLastPage false, Previous, Next
      // and Start over are hidden and only Finish shows.
      if (!isFirstPage && !(isLastPage && !previousButtonVisibleOnLastPage))
      {
         btn_previous.setVisibility(View.VISIBLE);
      }
      else
      {
         btn_previous.setVisibility(View.GONE);
      }

      if (isLastPage)
      {
         btn_next.setVisibility(View.GONE);
         btn_finish.setVisibility(View.VISIBLE);
      }
      else
      {
         btn_next.setVisibility(View.VISIBLE);
      }

      // A one-page wizard is both first and last, so it shows Finish and Start over together.
      if (isFirstPage)
      {
         btn_startover.setVisibility(View.VISIBLE);
      }
      else
      {
         btn_startover.setVisibility(View.GONE);
      }
   }


   /**
    * Reads the index from the pager and the page from the pages list; it needs onCreate to have
    * set the adapter.
    */
   public WizardPage getCurrentPage()
   {
      return pagerAdapter.getItemAt(viewPager.getCurrentItem());
   }

   public int getCurrentPageIndex()
   {
      return viewPager.getCurrentItem();
   }
}
