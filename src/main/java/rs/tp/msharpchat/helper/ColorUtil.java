/*
 * Hands out contact colors from a fixed palette of ten hex strings in order, wrapping back to the
 * first after the last. Each ColorUtil keeps its own position, so separate instances run through
 * the same sequence on their own, while the gray default is shared.
 */
package rs.tp.msharpchat.helper;

import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

public class ColorUtil {

    private static int DEFAULT_COLOR = Color.parseColor("#4E4E56"); // gray
    private int counter = 0;
    private List<String> colorList = Arrays.asList("#ABB2B9", // gray
                                                   "#C2185B", // pink
                                                   "#66BB6A", // light green
                                                   "#3F51B5", // indigo
                                                   "#1E8449", // green
                                                   "#00ACC1", // light blue
                                                   "#4CAF50", // green
                                                   "#CDDC39", // lime
                                                   "#FBC02D", // yellow
                                                   "#FF5722"); // orange

    public int getContactColor() {
        int packedColor;
        if(counter < colorList.size()) {
            String hexColor = colorList.get(counter);
            packedColor = Color.parseColor(hexColor);
            counter++;
        } else {
            packedColor = DEFAULT_COLOR;
        }
        // Resetting after the increment keeps counter within 0 to 9, so the tenth call returns
        // "#FF5722" and the eleventh starts again at "#ABB2B9".
        if(counter >= colorList.size()) {
            counter = 0;
        }
        return packedColor;
    }
    public int getDefaultColor() {
    	return DEFAULT_COLOR;
    }

}
