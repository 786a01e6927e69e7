/*
 * Stand-in for SpeechKit's recognition results: the texts heard, best first.
 */
package com.nuance.nmdp.speechkit;

public class Recognition {
    /**
     * Results hold only text here; SpeechKit's results also report a score.
     */
    public static class Result {
        private final String text;

        Result(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    private final Result[] results;

    Recognition(String... texts) {
        results = new Result[texts.length];
        for (int i = 0; i < texts.length; i++) {
            results[i] = new Result(texts[i]);
        }
    }

    public int getResultCount() {
        return results.length;
    }

    public Result getResult(int index) {
        return results[index];
    }
}
