package com.obnomex.util.tts;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the TTS implementations.
 */
public class TTSUtils {

    /**
     * Splits the text at new lines and dots.
     * Parts longer than 3000 characters are further split at spaces.
     *
     * @param longText
     * @return
     */
    public static List<String> utterancesSeparetedByNewLinesAndDots(String longText) {
        // Null gives an empty list, for which TTS2 play() returns false.
        if (longText == null) {
            return new ArrayList<>();
        }
        List<String> out = new ArrayList<>();
        // Delimiters are dropped. Empty parts between delimiters are kept, e.g. "a..b" gives "a",
        // "", "b"; trailing empty parts are dropped by split.
        String[] sents = longText.split("\\n|\\.");
        for (String sent : sents) {
            // max speak range
            if (sent.length() <= 3000) {
                out.add(sent);
            } else {
                int len = sent.length();
                final int K = 3000;
                // Ceiling of len / K, e.g. 7000 gives 3. Cuts fall on the first space after each
                // K-character mark.
                int portions = (len / K) + ((len % K == 0) ? 0 : 1);
                // this corresponds to necessary sequence of words, following K index
                int tmpIndex = sent.indexOf(" ", K);
                // no space after K, take the whole string
                if (tmpIndex < 0) {
                    tmpIndex = len;
                }
                // this corresponds to word start index
                int sentenceStartIndex = 0;
                for (int i = 1; i <= portions; i++) {
                    String segment = sent.substring(sentenceStartIndex, tmpIndex);
                    out.add(segment);
                    sentenceStartIndex = tmpIndex;
                    tmpIndex += K;
                    if (tmpIndex < len) {
                        tmpIndex = sent.indexOf(" ", tmpIndex);
                        // if IndexOf returns -1, better use the whole string
                        if (tmpIndex < 0) {
                            // to comply with normal Substring
                            tmpIndex = len;
                        }
                    } else {
                        // to comply with normal Substring
                        tmpIndex = len;
                    }
                }
            }
        }
        return out;
    }

    /**
     * Calculate the default value for setting Speech Rate parameter.
     * <p/>
     * Below 50 the result is 0.5 + percentage / 100, from 50 on it is 2 * percentage / 100.
     *
     * @param percentage value in the range [0,100]
     * @return the float value calculated
     */
    public static float calculateDefaultSpeechRate(int percentage) {
        // Examples: 0 gives 0.5, 49 gives 0.99, 50 gives 1.0, 100 gives 2.0.
        return (float) (percentage >= 50 ? 2 * (((double) percentage) * 0.01) : 0.5f + (((double) percentage) * 0.01));
    }
}
