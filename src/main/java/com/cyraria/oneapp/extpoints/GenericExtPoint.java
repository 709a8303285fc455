/*
 * Two-phase hooks: initialize on load, postInitialize once all extensions exist.
 */
package com.cyraria.oneapp.extpoints;

import com.cyraria.oneapp.RedRoseApp;

import java.util.List;

public interface GenericExtPoint {
    void initialize(RedRoseApp app);
    void postInitialize(RedRoseApp app, List<Object> extPointComponents);
}
