package com.ralvavo.remindit;

import java.util.Random;

public class TestException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private static Random rand = new Random();
	
	/**
	 * The draw is 0..99 and fires when it is below percent, so percent 10 fires on 10 of 100
	 * draws.
	 */
	public static void throwRandomly(int percent) throws TestException {
		if (rand.nextInt(100) < percent)
			throw new TestException();
	}

	public static void throwRandomly(int percent, Exception e) throws Exception {
		if (rand.nextInt(100) < percent)
			throw e;
	}
}
