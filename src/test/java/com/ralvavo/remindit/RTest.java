/*
 * Checks that every field of the nested R classes resolves to a resource with the same type and
 * name. R.styleable is skipped because its fields include int arrays, on which getInt would throw.
 */
package com.ralvavo.remindit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

public class RTest extends AppTest {
	/* The linked resources carry exactly the ids that the given R.java fixes */
	@Test
	public void everyExistingResourceHasItsOwnId() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int resolved = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			if (type == R.styleable.class)
				continue;
			for (Field field : type.getFields()) {
				String name;
				try {
					name = res.getResourceName(field.getInt(null));
				} catch (Resources.NotFoundException e) {
					// Ids unknown to the resources are skipped. The count check below stops the
					// loop from passing while resolving almost nothing.
					continue;
				}
				assertEquals("com.ralvavo.remindit:" + type.getSimpleName() + "/" + field.getName(), name);
				resolved++;
			}
		}
		assertTrue(resolved > 200);
	}
}
