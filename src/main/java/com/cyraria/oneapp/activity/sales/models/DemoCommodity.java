/*
 * Serializable commodity record carrying display, pricing and activity data; its fields are public
 * and set directly, and getImage turns the stored image bytes into a Bitmap on demand.
 */
package com.cyraria.oneapp.activity.sales.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyraria.oneapp.entities.Image;
import com.cyraria.oneapp.entities.InventoryPartUnitType;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;

import java.io.Serializable;
import java.math.BigDecimal;

public class DemoCommodity implements Serializable {
    public boolean isHeader = false;
    public String parentCategory;
    public String name;
    public int image;
    public com.cyraria.oneapp.entities.Image itemImage;
    public BigDecimal minPrice;
    public BigDecimal maxPrice;
    public BigDecimal recommendedPrice;
    public InventoryPartUnitType iput;
    public ActivityDesc activityDesc;

    public DemoCommodity() {

    }

    public DemoCommodity(String name, int image) {
        this.image = image;
        this.name = name;
    }

    public DemoCommodity(String name, int image, String parentCategory) {
        this.image = image;
        this.name = name;
        this.parentCategory = parentCategory;
    }

    /**
     * Decodes a new Bitmap on every call; returns null when there is no image entity or it has no
     * bytes, and BitmapFactory itself returns null for undecodable data.
     */
    public Bitmap getImage() {
        if (itemImage!=null) {
            if (itemImage.getImage()!=null) {
                return BitmapFactory.decodeByteArray(itemImage.getImage(), 0, itemImage.getImage().length);
            }
        }
        return null;
    }
}
