/*
 * Base for builders that wrap another QueryBuilder, held in a protected field that subclasses use.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.query;

public abstract class Decorator extends QueryBuilder {

    protected QueryBuilder builder;
}
