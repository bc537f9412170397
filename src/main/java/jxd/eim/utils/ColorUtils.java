/*
 * Maps an integer to one of five fixed colours by first turning it into a name from random_color_1
 * to random_color_5.
 */
package jxd.eim.utils;

import android.graphics.Color;
import android.support.annotation.IntRange;

public class ColorUtils {

    private static final int RANDOM_COLOR_START_RANGE = 0;

    private static final int RANDOM_COLOR_END_RANGE = 5;

    public static int getRandomColor(@IntRange(from = RANDOM_COLOR_START_RANGE, to = RANDOM_COLOR_END_RANGE) int random) {
        String randomColorString = getRandomColorName(random);
        int color = Color.parseColor("#409dfa");
        // For non-negative input the name holds one digit from 1 to 5, so exactly one branch
        // matches. For example, 7 gives 7 % 5 + 1 = 3 and takes the "3" branch.
        if (randomColorString.contains("1")) {
            color = Color.parseColor("#409dfa");
        } else if (randomColorString.contains("2")){
            color = Color.parseColor("#f2725e");
        } else if (randomColorString.contains("3")){
            color = Color.parseColor("#f7b55e");
        } else if (randomColorString.contains("4")){
            color = Color.parseColor("#17c295");
        } else if (randomColorString.contains("5")){
            color = Color.parseColor("#4da9eb");
        }
        return color;
    }

    public static String getRandomColorName(@IntRange(from = RANDOM_COLOR_START_RANGE, to = RANDOM_COLOR_END_RANGE) int random) {
        // The modulus wraps inputs outside the annotated range: 0 and 5 both give 1, and -2 gives
        // 3.
        return String.format("random_color_%d", (Math.abs(random) % RANDOM_COLOR_END_RANGE + 1));
    }
}
