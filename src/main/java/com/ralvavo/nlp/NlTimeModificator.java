/*
 * Phrase element that only carries a TimeModificator value, set at construction and read back.
 */
package com.ralvavo.nlp;

public class NlTimeModificator extends NlElement {
  private TimeModificator timeModificator;
  
  public NlTimeModificator(TimeModificator timeModificator) {
    this.timeModificator = timeModificator;
  }
  
  public TimeModificator getTimeModificator() {
    return timeModificator;
  }
}
