/*
 * Shows one category row: its name with its magazine count, and an indicator that appears only
 * when the category has subcategories. setup must run after the layout is inflated and before
 * showSubCategoryItem, because the view fields stay null until it runs.
 */
package com.zenratra.keosklib.category;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;

public class SubCategoryItemView extends RelativeLayout {
    
    private ImageView mSubcategorySign;
    private TextView mCategoryName;

    public SubCategoryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup() {
        mCategoryName = (TextView)findViewById(R.id.name_of_category);
        mSubcategorySign = (ImageView)findViewById(R.id.subcategory_image);
    }

    public void showSubCategoryItem(CategoryItem catItem) {
        // For example, name "Sport" with a count of 12 is shown as "Sport (12)".
        mCategoryName.setText(catItem.getName() + " (" + catItem.getMagazineCount() + ")");
        if (catItem.getSubCategories().size() > 0)
            mSubcategorySign.setVisibility(View.VISIBLE);
        else
            mSubcategorySign.setVisibility(View.GONE);
    }
}
