/*
 * Guesses a number word's case from its lower-cased text: digits only, or a whole-string match
 * ending in a listed numeral form, gives NOMINATIVE; anything else gives UNKNOWN.
 */
package com.ralvavo.nlp;

public class NlMorphology
{
  public static NlCase getCase(NlNumber num)
  {
    String s = num.getOriginalStr().toLowerCase();
    if ((NlNumber.hasOnlyDigits(s)) || (s.matches(".*(ь|десят|сто|ьсот|один|два|три|четыре|сорок|двести|триста|четыреста|тысяча|миллион|миллиард|триллион)"))) {
      return NlCase.NOMINATIVE;
    }
    return NlCase.UNKNOWN;
  }
}
