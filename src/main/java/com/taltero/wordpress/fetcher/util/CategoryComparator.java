/*
 * Orders Category objects by ascending id using the id's compareTo; elements of another type fail
 * the cast with ClassCastException, and a null id throws.
 */
package com.taltero.wordpress.fetcher.util;

import com.taltero.wordpress.fetcher.model.Category;

import java.util.Comparator;

public class CategoryComparator implements Comparator {

	@Override
	public int compare(Object o, Object o2) {
		return compareCategories((Category) o, (Category) o2);
	}

	public int compareCategories(Category category1, Category category2) {
		return (category1.getId().compareTo(category2.getId()));
	}

}
