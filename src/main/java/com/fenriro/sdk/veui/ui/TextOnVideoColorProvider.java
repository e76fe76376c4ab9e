package com.fenriro.sdk.veui.ui;

import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The colours that the text editors offer, as colour resources, and the colour paired with each
 * (the background behind a foreground colour, or the text colour on a filled background).
 */
public class TextOnVideoColorProvider {

    private final List<Integer> textColorResourcesList;

    public TextOnVideoColorProvider() {
        List<Integer> list = new ArrayList<>();
        for (TextOnVideoColor color : TextOnVideoColor.Companion.getAvailableColors()) {
            list.add(color.getColorRes());
        }
        textColorResourcesList = Collections.unmodifiableList(list);
    }

    public List<Integer> getTextColorResourcesList() {
        return textColorResourcesList;
    }

    public int getDefaultForegroundColorResource() {
        return TextOnVideoColor.Companion.getDEFAULT_FOREGROUND().getColorRes();
    }

    /**
     * The colour paired with colorRes: with isForForeground the background that goes behind
     * colorRes as text colour (transparent), else the text colour readable on colorRes as a filled
     * background. An unknown resource counts as the default foreground.
     */
    public int findColorResource(int colorRes, boolean isForForeground) {
        TextOnVideoColor color = TextOnVideoColor.Companion.findByColor(
            colorRes, TextOnVideoColor.Companion.getDEFAULT_FOREGROUND()
        );
        if (color == TextOnVideoColor.TRANSPARENT) {
            color = TextOnVideoColor.Companion.getDEFAULT_FOREGROUND();
        }
        return color.getPairColor(isForForeground).getColorRes();
    }
}
