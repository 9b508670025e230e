package com.ralnovio;

/**
 * The search screen that the extended_search flag asks for.
 */
public class ExtendedSearch extends Search {
}
