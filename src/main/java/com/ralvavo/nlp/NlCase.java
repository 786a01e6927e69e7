/*
 * Grammatical cases, with toCase mapping a case label by its first character alone.
 */
package com.ralvavo.nlp;

public enum NlCase
{
  UNKNOWN,  NOMINATIVE,  GENITIVE,  DATIVE,  ACCUSATIVE,  INSTRUMENTAL,  PREPOSITIONAL;
  
  public static NlCase toCase(String caseStr)
  {
    // An empty or unrecognized label gives UNKNOWN, and matching is case-sensitive, so "Gen" gives
    // GENITIVE while "gen" gives UNKNOWN.
    if (caseStr.length() > 0) {
      switch (caseStr.charAt(0))
      {
      case 'A': 
        return ACCUSATIVE;
      case 'D': 
        return DATIVE;
      case 'G': 
        return GENITIVE;
      case 'I': 
        return INSTRUMENTAL;
      case 'N': 
        return NOMINATIVE;
      case 'P': 
        return PREPOSITIONAL;
      }
    }
    return UNKNOWN;
  }
}
