/*
 * Interface only: given a country and a RichState or a name, its methods return a RichState, or
 * turn a name, with or without a country, into a list of query name strings.
 */
package com.fenvovel.onboard.search.address.helper;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.search.address.datatype.rich.RichState;

import java.util.List;

public abstract interface RichStateNameHelper
{
  public abstract RichState enrich(ACCountry country, RichState state);
  
  public abstract List<String> getQueryNames(String name);
  
  public abstract List<String> getQueryNames(ACCountry country, String name);
  
  public abstract RichState getCurrentState(ACCountry country, String name);
}
