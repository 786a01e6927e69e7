/*
 * Storage operations for tags: lookup by id, listing, adding, updating and deleting.
 */
package com.ralvavo.nlp;

import java.util.List;

public interface TagDataProvider {
    Tag getTagById(long tagId);
    List<Tag> getTags();
    void addTag(Tag tag);
    void updateTag(Tag tag);
    void deleteTag(Tag tag);
}
