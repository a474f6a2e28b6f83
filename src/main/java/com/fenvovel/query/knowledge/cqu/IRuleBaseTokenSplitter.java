/*
 * Contract for rule-based splitting of a query into candidate splits, each a String array, for
 * street-door, cross-street and street-brand forms. Each method uses a role identifier and the
 * query context.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.util.List;

public interface IRuleBaseTokenSplitter {
    public List<String[]> splitStreetDoor(String query, UnifiedSearchTermRoleIdentifier identifier, QueryIdentifierContext context);

    public List<String[]> splitXStreet(String query, UnifiedSearchTermRoleIdentifier identifier, QueryIdentifierContext context);

    public List<String[]> splitStreetBrand(String query, UnifiedSearchTermRoleIdentifier identifier, QueryIdentifierContext context);
}
