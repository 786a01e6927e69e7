/*
 * Wraps a tag as a phrase element and matches words against the tag's keywords. replaceTags swaps
 * each plain word that matches a keyword of any provided tag for an NlTag holding that tag and the
 * word's original text. containTags only reports whether any word in a list matches.
 */
package com.ralvavo.nlp;

import java.util.List;
import java.util.ListIterator;

public class NlTag extends NlElement {
  private Tag tag;
  
  public NlTag(Tag tag) {
    this.tag = tag;
  }
  
  public Tag getTag() {
    return tag;
  }

  /**
   * Each word is lower-cased before matching; keywords are compared as stored.
   */
  public boolean containTags(List<String> words) {
    List<String> keywordsList = tag.getKeywordsList();
    for (String word : words) {
      for (String keyword : keywordsList) {
        if (isWordMatchKeyword(word.toLowerCase(), keyword)) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Tags are tried in provider order and the first matching keyword wins; a null tag list leaves
   * the elements untouched.
   */
  public static void replaceTags(List<NlElement> elements, TagDataProvider tagDataProvider) {
    List<Tag> tagsList = tagDataProvider.getTags();
    if (tagsList != null) {
      ListIterator<NlElement> it = elements.listIterator();
      nextElement:
      while (it.hasNext()) {
        NlElement el = it.next();
        if (el instanceof NlWord) {
          String word = el.getValueStr().toLowerCase();
          for (Tag tag : tagsList) {
            List<String> keywordsList = tag.getKeywordsList();
            for (String keyword : keywordsList) {
              if (isWordMatchKeyword(word, keyword)) {
                NlTag nlTag = new NlTag(tag);
                nlTag.setOriginalStr(el.getOriginalStr());
                int elemPos = it.nextIndex();
                elements.add(elemPos, nlTag);
                elements.remove(el);
                // A fresh iterator is needed because the list was changed directly; starting at
                // elemPos resumes just after the new NlTag.
                it = elements.listIterator(elemPos);
                continue nextElement;
              }
            }
          }
        }
      }
    }
  }
  
  private static boolean isWordMatchKeyword(String word, String keyword) {
    final int keywordLength = keyword.length();
    // A keyword ending in '*' is a prefix match, so "remind*" matches "reminder"; other keywords
    // must match exactly.
    return (keyword.charAt(keywordLength - 1) == '*' && word.startsWith(keyword.substring(0, keywordLength - 1))) || word.equals(keyword);
  }
}
