/*
 * Holds one node of the category tree: its id, name, magazine count and parent id, with its child
 * categories kept as a list of the same type.
 */
package com.zenratra.keosklib.category;

import java.util.ArrayList;
import java.util.List;

/**
 * A magazine category with its subcategories. The fields carry the server's JSON key names.
 */
public class CategoryItem {

	private int category_id;
	private String name;
	private int magazine_count;
	private int parent_categorie_id;
	/**
	 * Starts as an empty list, so a category built without children answers getSubCategories with
	 * an empty list; addSubcategorie appends in call order.
	 */
	private List<CategoryItem> sub_categories = new ArrayList<CategoryItem>();

	public int getCategoryId() {
		return category_id;
	}

	public void setCategoryId(int categoryId) {
		category_id = categoryId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMagazineCount() {
		return magazine_count;
	}

	public void setMagazineCount(int magazineCount) {
		magazine_count = magazineCount;
	}

	public void setParentCategorieId(int parentCategorieId) {
		parent_categorie_id = parentCategorieId;
	}

	public List<CategoryItem> getSubCategories() {
		return sub_categories;
	}

	public void addSubcategorie(CategoryItem subCategory) {
		sub_categories.add(subCategory);
	}
}
