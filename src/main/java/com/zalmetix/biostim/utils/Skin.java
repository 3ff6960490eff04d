/*
 * Maps the configured style number to stylesheet and image-folder resource paths; the popup and
 * web stylesheets, button height and PNG background colour are fixed.
 */
package com.zalmetix.biostim.utils;

import com.zalmetix.biostim.Main;

import java.awt.Color;
import java.net.URL;

public abstract class Skin {

    public static URL getCss() {
        // Styles 2 and 3 have their own stylesheets, and every other value falls back to skin 1.
        if (Main.getConfig().style == 2)
            return Main.class.getResource("/res/style/style_skin2.css");
        if (Main.getConfig().style == 3)
            return Main.class.getResource("/res/style/style_skin3.css");
        else
            return Main.class.getResource("/res/style/style_skin1.css");
    }

    public static String getImgPath() {
        // Style 2 reuses the skin 1 images, while any other value N uses "/res/img/skinN", for
        // example 3 gives "/res/img/skin3".
        if (Main.getConfig().style == 2)
            return "/res/img/skin1";
        else
            return String.format("/res/img/skin%d", Main.getConfig().style);
    }

    public static URL getCssPopup() {
        return Main.class.getResource("/res/style/style_popup1.css");
    }

    public static String getWebCss() {
        return "/res/style/style_webview1.css";
    }

    public static double getButtonHeight() {
        return 80;
    }

    public static Color getCouleurFondPng() {
        // The alpha of 0 makes this a fully transparent background.
        return new Color(0, 0, 0, 0);
    }

}
