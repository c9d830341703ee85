package com.obnomex.epaper.model;

import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.PdfGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The AZ app's groups: the regional editions are the groups the main JSON maps to a region (parameter
 * "sollazoMapping", group id to region), the first of them is the main edition; the supplements and the
 * brochures are the groups named "Beilage" and "Prospekte".
 */
public class AZRegionModel extends BaseRegionModel {

	private static final String BEILAGE_GROUP_NAME = "Beilage";
	private static final String PROSPEKTE_GROUP_NAME = "Prospekte";

	@Override
	protected List<PdfGroup> findRegionGroups( AppState aState ) {
		List<PdfGroup> regions = new ArrayList<>();
		// Without a main JSON or a mapping there are no regions.
		String mapping = aState.getMainJSON() != null ? aState.getMainJSON().getParameters().get( "sollazoMapping" ) : null;
		if ( mapping == null ) return regions;
		try {
			JSONObject regionsById = new JSONObject( mapping );
			for ( PdfGroup group : aState.getPdfPlaces().getGroups() ) {
				// Keys are group ids as strings. The order follows the pdf places, not the
				// mapping, and a parse error keeps the groups found so far.
				if ( regionsById.has( Integer.toString( group.getGroupId() ) ) ) regions.add( group );
			}
		}
		catch ( Throwable t ) {
			t.printStackTrace();
		}
		return regions;
	}

	@Override
	protected PdfGroup findMainGroup( AppState aState ) {
		List<PdfGroup> regions = findRegionGroups( aState );
		// The first region group in pdf place order is the main edition.
		return regions.isEmpty() ? null : regions.get( 0 );
	}

	@Override
	protected PdfGroup findBeilageGroup( AppState aState ) {
		return findGroupByName( aState, BEILAGE_GROUP_NAME );
	}

	@Override
	protected PdfGroup findProspekteGroup( AppState aState ) {
		return findGroupByName( aState, PROSPEKTE_GROUP_NAME );
	}

	private static PdfGroup findGroupByName( AppState aState, String aName ) {
		for ( PdfGroup group : aState.getPdfPlaces().getGroups() ) {
			// Case-insensitive, and the first match wins.
			if ( aName.equalsIgnoreCase( group.getName() ) ) return group;
		}
		return null;
	}
}
