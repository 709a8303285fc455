/*
 * Extension contract that returns the main-menu button definitions for the given main activity.
 */
package com.cyraria.oneapp.extpoints;

import com.cyraria.oneapp.activity.MainActivity;
import com.cyraria.oneapp.components.GridButtonsAdapter;

import java.util.List;

public interface MainMenuExtPoint {
    List<GridButtonsAdapter.GridButtonDef> generateMenuItems(MainActivity activity);
}
