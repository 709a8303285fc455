/*
 * Inventory item entity with names, an image, unit types, translations, and flags for distribution
 * and sale. findLocalizedShortName picks a display name: it reads the app's language_code resource
 * from the given Context, searches the translation list, and falls back to the base short name.
 * getDefaultInventoryPartUnitType treats the first entry of the unit-type list as the default.
 * toString shows the short name.
 */
package com.cyraria.oneapp.entities;

import android.content.Context;

import com.cyraria.oneapp.core.R;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class InventoryPart extends BaseObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * decription (derived from the vocabulary table) derived from name
	 * of field in vocabulary table.
	 */
	private String description;

	private String shortName;

	private String shortNameLang2;

	private Image image;

	private List<InventoryPartUnitType> inventoryPartUnitTypes;

	private List<InventoryPartTranslation> inventoryPartTranslations;

	private MonetaryAttribute monetaryAttribute;

	private Boolean distributable;

	private Boolean sellable;

	private String image_id;

	private String inventoryPartCategory;

	private String barcode;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

    /**
     * Search order: when preferPrint is set, a translation whose language is "print_" plus the
     * code, such as "print_fr" for code "fr"; then one whose language equals the code; otherwise
     * shortName. The first matching entry wins, and its short name is returned even if that name
     * is null.
     */
    public String findLocalizedShortName(Context context, boolean preferPrint) {
        String lang = context.getResources().getString(R.string.language_code);
        // A null translation list skips both searches. An empty list simply finds no match and
        // also ends at shortName.
        if(inventoryPartTranslations==null) {
            return getShortName();
        }
        if(preferPrint) {
            String langPlusPrint = "print_"+ lang;
            for (InventoryPartTranslation t:inventoryPartTranslations) {
                // StringUtils.equals accepts a translation with a null language and treats it as
                // no match.
                if(StringUtils.equals(t.getLanguage(), langPlusPrint)) {
                    return t.getShortName();
                }
            }
        }
        for (InventoryPartTranslation t:inventoryPartTranslations) {
            if(StringUtils.equals(t.getLanguage(), lang)) {
                return t.getShortName();
            }
        }
        return getShortName();
    }

	public String getShortNameLang2() {
		return shortNameLang2;
	}

	public void setShortNameLang2(String shortNameLang2) {
		this.shortNameLang2 = shortNameLang2;
	}

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public List<InventoryPartUnitType> getInventoryPartUnitTypes() {
		return inventoryPartUnitTypes;
	}

	public void setInventoryPartUnitTypes(
			List<InventoryPartUnitType> inventoryPartUnitTypes) {
		this.inventoryPartUnitTypes = inventoryPartUnitTypes;
	}

    public List<InventoryPartTranslation> getInventoryPartTranslations() {
        return inventoryPartTranslations;
    }

    public void setInventoryPartTranslations(List<InventoryPartTranslation> inventoryPartTranslations) {
        this.inventoryPartTranslations = inventoryPartTranslations;
    }

	/**
	 * A null or empty unit-type list gives null, so callers must check the result; otherwise list
	 * order alone decides the default.
	 */
	public InventoryPartUnitType getDefaultInventoryPartUnitType() {
		if(inventoryPartUnitTypes==null || inventoryPartUnitTypes.size()==0) {
			return null;
		}
		return inventoryPartUnitTypes.get(0);
	}

	public MonetaryAttribute getMonetaryAttribute() {
		return monetaryAttribute;
	}

	public void setMonetaryAttribute(MonetaryAttribute monetaryAttribute) {
		this.monetaryAttribute = monetaryAttribute;
	}

    public Boolean getDistributable() {
        return distributable;
    }

    public void setDistributable(Boolean distributable) {
        this.distributable = distributable;
    }

	public Boolean getSellable() {
		return sellable;
	}

	public void setSellable(Boolean sellable) {
		this.sellable = sellable;
	}

	public String getImage_id() {
		return image_id;
	}

	public void setImage_id(String image_id) {
		this.image_id = image_id;
	}

	public String getInventoryPartCategory() {
		return inventoryPartCategory;
	}

	public void setInventoryPartCategory(String inventoryPartCategory) {
		this.inventoryPartCategory = inventoryPartCategory;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	@Override
	public String toString() {
		// Returns null when shortName is unset.
		return getShortName();
	}
}
