// Stand-in for the vendor ENOVIA ADK (com.matrixone.servlet), written from the project's call sites.
package com.matrixone.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import matrix.db.Context;

/**
 * The 3DSpace sign-in service. There is no 3DSpace web application here, so no request is ever
 * logged in through it and it holds no context: callers fall back to their own credentials.
 */
public class Framework {
	public static boolean isLoggedIn(HttpServletRequest request) {
		return false;
	}

	public static Context getContext(HttpSession session) {
		return null;
	}

	public static Context getContext(HttpServletRequest request) {
		return null;
	}
}
