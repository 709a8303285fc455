/*
 * Plain Serializable holder for seven string fields describing a sales basket item, with two
 * helpers that test how many of those fields are null.
 */
package com.cyraria.oneapp.entities.pseudo;

import java.io.Serializable;

public class SalesBasketItemHeader implements Serializable {

    private String salesBasketItemId;
    private String inventoryPartId;
    private String inventoryPartShortName;
    private String inventoryPartShortName2;
    private String translatedLanguage;
    private String barcode;
    private String category;

    /**
     * True only when all seven fields are null; an empty string counts as set, so a header whose
     * only value is an empty barcode is not all null.
     */
    public boolean isAllNull() {
        return salesBasketItemId == null && inventoryPartId == null && inventoryPartShortName == null && inventoryPartShortName2 == null
                && translatedLanguage == null && barcode == null && category == null;
    }

    /**
     * True as soon as at least one of the seven fields is null; for example a header with only
     * barcode set gives isAllNull false and isAnyNull true. Only a header with every field set
     * returns false.
     */
    public boolean isAnyNull() {
        return salesBasketItemId == null || inventoryPartId == null || inventoryPartShortName == null || inventoryPartShortName2 == null
                || translatedLanguage == null || barcode == null || category == null;
    }

    public String getSalesBasketItemId() {
        return salesBasketItemId;
    }

    public void setSalesBasketItemId(String salesBasketItemId) {
        this.salesBasketItemId = salesBasketItemId;
    }

    public String getInventoryPartId() {
        return inventoryPartId;
    }

    public void setInventoryPartId(String inventoryPartId) {
        this.inventoryPartId = inventoryPartId;
    }

    public String getInventoryPartShortName() {
        return inventoryPartShortName;
    }

    public void setInventoryPartShortName(String inventoryPartShortName) {
        this.inventoryPartShortName = inventoryPartShortName;
    }

    public String getInventoryPartShortName2() {
        return inventoryPartShortName2;
    }

    public void setInventoryPartShortName2(String inventoryPartShortName2) {
        this.inventoryPartShortName2 = inventoryPartShortName2;
    }

    public String getTranslatedLanguage() {
        return translatedLanguage;
    }

    public void setTranslatedLanguage(String translatedLanguage) {
        this.translatedLanguage = translatedLanguage;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

}
