/*
 * Abstract filter that matches a case-insensitive substring from getFilterText against a
 * parameter's name plus ObjectID, or against an ObjectID's text alone.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.ObjectID;

public abstract class TextBasedBasicParamFilter extends AbstractBasicParamFilter {

  public abstract String getFilterText();

  @Override
  public boolean includeIndividualParameter(BasicParamInfo param) {
    return textContainedInName(param, getFilterText());
  }

  @Override
  public boolean includeOID(ObjectID oid) {
    return stringMatchesFilter(oid.toString(), getFilterText());
  }

  @Override
  public boolean acceptsAllParams() {
    return "".equals(getFilterText());
  }

  private boolean textContainedInName(BasicParamInfo param, String text) {
    String name = param.getName() + " " +param.getOid();

    return stringMatchesFilter(name, text);
  }

  /**
   * Null input or a blank filter matches everything; for example, filter "SPEED" matches name "Fan
   * Speed" after lowercasing. acceptsAllParams, however, is true only for exactly empty text.
   */
  private boolean stringMatchesFilter(String str, String filter) {
    if (str == null || filter == null)
      return true;

    if (filter.trim().length() == 0)
      return true;

    return str.toLowerCase().contains(filter.toLowerCase());
  }
}
