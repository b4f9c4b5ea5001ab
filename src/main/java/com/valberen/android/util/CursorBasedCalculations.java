package com.valberen.android.util;

import android.database.Cursor;

import com.valberen.android.data.DbAdapter;

import java.math.BigDecimal;

public class CursorBasedCalculations {
    
	/**
	 * Sums costWithAdditionalItems over every row of the cursor, each row counted with quantity 1.
	 * An empty cursor gives 0.0. The cursor is left past its last row and is not closed here.
	 */
	public static BigDecimal itemsCostWithAdditionalItems(Cursor allItemsCursor, DbAdapter dbHelper) {
    	BigDecimal itemsSum = Money.asBigDecimal(0);
        if (allItemsCursor.moveToFirst()) {            
            do {                      
            	BigDecimal itemCost = Money.asBigDecimal(allItemsCursor.getDouble(allItemsCursor.getColumnIndex("cost")));
            	BigDecimal costWithAdditions = costWithAdditionalItems(allItemsCursor, dbHelper, itemCost);
            			
            	itemsSum = Money.getSum(itemsSum, costWithAdditions); // <== BigDecimal arithmetic
            	
            } while (allItemsCursor.moveToNext());                        
        }
    	return itemsSum;
    }	
    
    /*
     *  this costWithAdditionalItems method returns a BigDecimal value that includes additive bonus costs from items
     *  using the additional items table. 
     *  
     *  The items output here does not include tip or tax.
     *  
     *  For DRINK and MERCH items that have additional items, only the cost values of the additional items are summed.
     */
    public static BigDecimal costWithAdditionalItems(Cursor itemCursor, DbAdapter dbHelper, BigDecimal initialItemCost) {
    	return costWithAdditionalItems(itemCursor, dbHelper, initialItemCost, 1);
    }
    /**
     * The item cursor must already sit on a row that has type and _id columns. Example: a DRINK at
     * 3.00 with add-ons 1.50 and 0.50 costs 2.00, while a FOOD item with the same add-ons costs
     * 5.00. Quantity 2 doubles either result. Without add-on rows, every type keeps
     * initialItemCost.
     */
    public static BigDecimal costWithAdditionalItems(Cursor itemCursor, DbAdapter dbHelper, BigDecimal initialItemCost, int quantity) {

    	String type = itemCursor.getString(itemCursor.getColumnIndex("type"));
    	long _id = itemCursor.getLong(itemCursor.getColumnIndex("_id"));
    	
    	Cursor addsCursor = dbHelper.get("additems", _id, new String[]{"cost"}, "fnd_key_id");

    	BigDecimal itemPrice = initialItemCost;
        if (addsCursor.moveToFirst()) {
        	
			if ( "FOOD".equals(type) ) {
				// food keeps its base price
			} else if ( "DRINK".equals(type) ) {
				itemPrice = Money.asBigDecimal(0);
			} else if ( "MERCH".equals(type) ) {
				itemPrice = Money.asBigDecimal(0);
			}
    		        	
    		do {
                Double cost = addsCursor.getDouble(addsCursor.getColumnIndex("cost"));
                itemPrice = Money.getSum(itemPrice, Money.asBigDecimal(cost));
    				            
            } while (addsCursor.moveToNext());	        
        }
        if (addsCursor != null) {
        	addsCursor.close();
    	}
		        
    	return Money.getProduct(itemPrice, quantity);
    }	

}
