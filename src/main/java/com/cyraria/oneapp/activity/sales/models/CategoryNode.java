/*
 * Named tree node with a map of child nodes and a commodity list; the constructor sets only the
 * name, leaving both collections null.
 */
package com.cyraria.oneapp.activity.sales.models;

import java.util.HashMap;
import java.util.List;

public class CategoryNode {
    public String categoryName;
    public HashMap<String, CategoryNode> subCategories;
    public List<DemoCommodity> commodities;

    public CategoryNode(String categoryName) {
        this.categoryName = categoryName;
    }
}
