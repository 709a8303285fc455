/*
 * Serializable holder for sales history lines grouped under string keys, plus the single line the
 * user picked.
 */
package com.cyraria.oneapp.activity.models;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class SalesHistoryDataHolder implements Serializable
{
    public HashMap<String, List<Object>> totalHistory = new HashMap<>();
    public Object selectedHistoryLine;
}
