/*
 * Maps display font names to bundled asset paths and loads them as Typefaces. The map keeps
 * insertion order and is read-only, so getFonts returns the names in the order listed, as a new
 * modifiable list each call. loadFromName tries three asset lookups in turn and returns
 * Typeface.DEFAULT when all of them fail.
 */
package com.velderex.mobile.photobooth.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FontHelper {
    private static final Map<String, String> FONT_MAP;

    static {
        Map<String, String> fontMap = new LinkedHashMap<>();
        fontMap.put("Comfortaa", "fonts/Comfortaa.ttf");
        fontMap.put("Josefin Sans", "fonts/JosefinSans.ttf");
        fontMap.put("Lancelot", "fonts/Lancelot.ttf");
        fontMap.put("Poiret One", "fonts/PoiretOne.ttf");
        fontMap.put("Ropa Sans", "fonts/RopaSans.ttf");
        fontMap.put("Space Mono", "fonts/SpaceMono.ttf");
        fontMap.put("Architects Daughter", "fonts/ArchitectsDaughter.ttf");
        fontMap.put("Grand Hotel", "fonts/GrandHotel.ttf");
        fontMap.put("Handlee", "fonts/Handlee.ttf");
        fontMap.put("Macondo", "fonts/Macondo.ttf");
        fontMap.put("Sacramento", "fonts/Sacramento.ttf");
        fontMap.put("Satisfy", "fonts/Satisfy.ttf");

        fontMap.put("Acme", "fonts/Acme.ttf");
        fontMap.put("Chewy", "fonts/Chewy.ttf");
        fontMap.put("Righteous", "fonts/Righteous.ttf");

        FONT_MAP = Collections.unmodifiableMap(fontMap);
    }

    // tries the known font map first, then .ttf and .otf assets named after the font
    public static Typeface loadFromName(Context context, String fontName) {
        Typeface typeface = Typeface.DEFAULT;

        try {
            // An unknown name gives a null path; any exception from loading moves on to the
            // fallbacks.
            String fontAsset = FONT_MAP.get(fontName);
            typeface = Typeface.createFromAsset(context.getAssets(), fontAsset);
        } catch (Exception e) {
            try {
                // The fallbacks look in the "font/" folder, not the "fonts/" folder the map uses,
                // and try the name as given.
                typeface = Typeface.createFromAsset(context.getAssets(), "font/" + fontName + ".ttf");
            } catch (Exception e2) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), "font/" + fontName + ".otf");
                } catch (Exception e3) {
                    // Only the last failure is printed, and the default typeface is returned.
                    e3.printStackTrace();
                }
            }
        }

        return typeface;
    }

    public static List<String> getFonts() {
        return new ArrayList<>(FONT_MAP.keySet());
    }
}
