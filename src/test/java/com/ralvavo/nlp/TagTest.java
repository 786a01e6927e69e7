/*
 * Unit checks for Tag: whether a point lies within the radius around the set latitude and
 * longitude, and how a keyword string is split into lower-cased words.
 */
package com.ralvavo.nlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class TagTest {
	@Test
	public void aPointIsInsideWithinTheRadius() {
		Tag tag = new Tag();
		tag.setLatitude(55.75);
		tag.setLongitude(37.61);
		// With no radius set yet, even the exact centre point is expected to be outside.
		assertFalse(tag.isPointInside(55.75, 37.61));
		tag.setRadius(200);
		// 0.0015 degrees of latitude is about 167 m, 0.002 about 222 m
		assertTrue(tag.isPointInside(55.7515, 37.61));
		assertFalse(tag.isPointInside(55.752, 37.61));
		assertTrue(tag.isPointInside(55.75, 37.6125));
		assertFalse(tag.isPointInside(55.75, 37.6135));
	}

	@Test
	public void keywordsAreLowerCaseWords() {
		Tag tag = new Tag();
		tag.setKeywordsStr(" Магазин*, продукты;рынок  ");
		assertEquals(Arrays.asList("магазин*", "продукты", "рынок"), tag.getKeywordsList());
	}
}
