// Stand-in for the vendor ENOVIA ADK (com.matrixone.apps.framework.ui), written from the project's call sites.
package com.matrixone.apps.framework.ui;

import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import matrix.db.Context;

public class UICache {
	/** Drops the cached translations, so changed pages and bundles are read again. */
	public static void clearTenantCache(Context context) {
		EnoviaResourceBundle.clearCache();
	}
}
