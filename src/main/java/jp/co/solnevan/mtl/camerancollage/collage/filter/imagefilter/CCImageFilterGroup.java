/*
 * Maps between FilterType values, list positions and concrete CCImageFilter subclasses, and builds
 * fresh filters by type. Normal is the only type without a filter class, so neither direction ever
 * produces it or a filter for it.
 */
package jp.co.solnevan.mtl.camerancollage.collage.filter.imagefilter;

import android.content.Context;

public class CCImageFilterGroup {

	/**
	 * Ordinals are the positions type(int) reads: 0 is Normal and 5 is Beer. Reordering the
	 * constants changes what each position selects.
	 */
	public enum FilterType {
		Normal,
		Lomo,
		Toy,
		Toy2,
		Valencia,
		Beer,
		Romance,
		Mono,
		Stylish,
		Wine
	}

	public static int count(){
		// Ten constants minus one gives 9, the number of types that have a filter class.
		return FilterType.values().length - 1;
	}

	/**
	 * Returns null when filter is null or is not one of the nine classes below.
	 */
	public static FilterType type(CCImageFilter filter){
		FilterType type = null;
		if(filter instanceof CCImageLomoFilter) {
			type = FilterType.Lomo;
		} else if(filter instanceof CCImageToyFilter) {
			type = FilterType.Toy;
		} else if(filter instanceof CCImageToy2Filter) {
			type = FilterType.Toy2;
		} else if(filter instanceof CCImageValenciaFilter) {
			type = FilterType.Valencia;
		} else if(filter instanceof CCImageBeerFilter) {
			type = FilterType.Beer;
		} else if(filter instanceof CCImageRomanceFilter) {
			type = FilterType.Romance;
		} else if(filter instanceof CCImageMonoFilter) {
			type = FilterType.Mono;
		} else if(filter instanceof CCImageStylishFilter) {
			type = FilterType.Stylish;
		} else if(filter instanceof CCImageWineFilter) {
			type = FilterType.Wine;
		}
		return type;
	}

	public static FilterType type(int position){
		// position must be in the range 0 to 9; anything else throws
		// ArrayIndexOutOfBoundsException.
		return FilterType.values()[position];
	}

	public static CCImageFilter copy(Context context, CCImageFilter filter) {
		// Builds a new instance of the same class, which loads its textures again, rather than
		// copying state.
		return createFilterForType(context, type(filter));
	}

	public static CCImageFilter createFilterForType(Context context, FilterType type) {
		CCImageFilter filter = null;
		// type must be non-null, because a switch on a null enum throws NullPointerException.
		// Normal matches no case and yields null.
		switch (type) {
		case Lomo:
			filter = new CCImageLomoFilter(context);
			break;
		case Toy:
			filter = new CCImageToyFilter(context);
			break;
		case Toy2:
			filter = new CCImageToy2Filter(context);
			break;
		case Valencia:
			filter = new CCImageValenciaFilter(context);
			break;
		case Beer:
			filter = new CCImageBeerFilter(context);
			break;
		case Romance:
			filter = new CCImageRomanceFilter(context);
			break;
		case Mono:
			filter = new CCImageMonoFilter(context);
			break;
		case Stylish:
			filter = new CCImageStylishFilter(context);
			break;
		case Wine:
			filter = new CCImageWineFilter(context);
			break;
		}
		return filter;
	}
}
