/*
 * Opens a page by FragmentType, with a flag for adding it to a stack, or goes to the first page.
 */
package com.cyraria.oneapp.activity.interfaces;

import com.cyraria.oneapp.activity.enums.FragmentType;

public interface INavigator {

    public void navigateToPage(FragmentType fragmentType, boolean addToStack);

    public void navigateToFirstPage();
}
