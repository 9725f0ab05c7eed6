package org.sysavex.sdp.manager;

import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.data.ResourceParam;

/**
 * Tells whether a resource description matches a request : an empty or "*"
 * uid, type, name or owner in the request matches anything, and every param
 * of the request must be in the candidate with the same value
 */
public class DescriptionMatcher {

	private static final String WILDCARD = "*";

	public static boolean matches(ResourceDescription request, ResourceDescription candidate) {
		if (!fieldMatches(request.getUID(), candidate.getUID())
				|| !fieldMatches(request.getResType(), candidate.getResType())
				|| !fieldMatches(request.getResName(), candidate.getResName())
				|| !fieldMatches(request.getOwner(), candidate.getOwner()))
			return false;
		ResourceParam[] params = request.getParams();
		for (int i = 0; i < params.length; i++) {
			if (!params[i].getValue().equals(candidate.paramValue(params[i].getName())))
				return false;
		}
		return true;
	}

	private static boolean fieldMatches(String requested, String value) {
		return requested == null || requested.length() == 0 || WILDCARD.equals(requested) || requested.equals(value);
	}
}
