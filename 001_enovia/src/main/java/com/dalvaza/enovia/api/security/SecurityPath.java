package com.dalvaza.enovia.api.security;

/**
 * The security path an access of an access list was granted through. AccessListParser matches the
 * access-path tokens of the access-list dump against these constant names exactly, case included;
 * the "maybe" paths are those whose grant depends on a filter.
 */
public enum SecurityPath {

	yes, yesLocal, no, noLocal, maybeYes, maybeYesLocal, maybeNo, maybeNoLocal;

}
