/*
 * Renders an HTML string as styled JavaFX nodes appended to a TextFlow. toTextFlow parses the
 * markup with jsoup and hands the body to parseElement, which walks the tree depth-first and
 * passes a TextStyle down to each child. Every child element gets its own copy of that style, so
 * settings made for one subtree never reach its siblings or its parent. Tag rules set font,
 * colour, size or link and insert newline or bullet Text nodes, and an inline style attribute is
 * then applied on top of them. Text runs become Text nodes styled by a CSS string, and img
 * elements become centred ImageViews whose size is bound to the flow's width.
 */
package com.zalmetix.biostim.utilsfx;

import com.zalmetix.biostim.graph.FxUtils;
import java.awt.Desktop;
import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.binding.DoubleBinding;
import javafx.geometry.Pos;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class HtmlToJavaFX {

    /**
     * Each call replaces the flow's whole content. The trailing blank Text leaves space after the
     * last rendered line. Jsoup.parse wraps a bare fragment in html and body, so doc.body() holds
     * the given markup even when those tags are absent.
     */
    public static void toTextFlow(String html, TextFlow flow) {
        flow.getChildren().clear();
        flow.setLineSpacing(2.0);
        Document doc = Jsoup.parse(html);
        parseElement(doc.body(), flow, new TextStyle(), false);
        flow.getChildren().add(new Text("\n\n"));
    }

    /**
     * Nodes are added to the flow in document order. The style argument is only read here and
     * never changed; each child element works on its own copy. Once preserveWhitespace is true for
     * a pre element, it stays true for that element's whole subtree.
     */
    private static void parseElement(Element element, TextFlow flow, TextStyle style, boolean preserveWhitespace) {
        for (Node node : element.childNodes()) {
            if (node instanceof TextNode textNode) {
                // getWholeText keeps the source whitespace and newlines, while text() collapses
                // each whitespace run to one space.
                String text = preserveWhitespace ? textNode.getWholeText() : textNode.text();
                // Outside <pre>, whitespace-only runs between tags are dropped unless both neighbours
                // are inline; inside <pre> every run is kept as written, including bare newlines.
                if (!text.isEmpty() && (preserveWhitespace || !text.trim().isEmpty()
                        || (isInline(textNode.previousSibling()) && isInline(textNode.nextSibling())))) {
                    Text javafxText = new Text(text);
                    applyStyle(javafxText, style.copy());
                    flow.getChildren().add(javafxText);
                }
                continue;
            }

            if (node instanceof Element child) {
                // The copy is made before the tag rules run, so their changes apply only to this
                // child and its descendants.
                String tag = child.tagName().toLowerCase();
                TextStyle nextStyle = style.copy();
                boolean nextPreserveWhitespace = preserveWhitespace;

                // Pour la balise <pre>
                if (tag.equals("pre")) {
                    nextPreserveWhitespace = true;
                    nextStyle.family = "Monospaced";
                    // A pre element resets the weight to normal, even when it sits inside a bold
                    // element.
                    nextStyle.weight = FontWeight.NORMAL;
                }
                // Pour la balise <code>
                else if (tag.equals("code")) {
                    nextStyle.family = "Monospaced";
                }
                // Gras
                else if (tag.equals("b") || tag.equals("strong")) {
                    nextStyle.weight = FontWeight.BOLD;
                }
                else if (tag.equals("i") || tag.equals("em")) {
                    nextStyle.posture = FontPosture.ITALIC;
                }
                else if (tag.equals("font")) {
                    if (child.hasAttr("color")) {
                        // An unknown colour name reaches Color.web, which throws; as for inline
                        // styles the value is then ignored and the inherited colour kept.
                        try {
                            nextStyle.color = parseColor(child.attr("color"));
                        } catch (Exception ignored) {}
                    }
                    if (child.hasAttr("size")) {
                        try {
                            // Integer.parseInt accepts a leading plus sign, so size="+2" is read
                            // as 2 (13px), not as a relative size. A non-numeric value throws and
                            // is ignored.
                            nextStyle.size = htmlSizeToPixels(Integer.parseInt(child.attr("size")));
                        } catch (Exception ignored) {}
                    }
                }
                // Taille et gras titre
                else if (tag.matches("h[1-6]")) {
                    // A heading always starts on a new line. Together with the newline added after
                    // its content, this sets it on its own line.
                    flow.getChildren().add(new Text("\n"));
                    try {
                        // The regex guarantees one digit from 1 to 6, and this reverses the order:
                        // h1 maps to 6 (32px) and h2 maps to 5 (24px), down to h6, which maps to 1
                        // (10px).
                        int size = 7 - Integer.parseInt(tag.substring(1));
                        nextStyle.size = htmlSizeToPixels(size);
                        nextStyle.weight = FontWeight.BOLD;
                    } catch (Exception ignored) {}
                }
                else if (tag.equals("a")) {
                    // Only addImage reads link. Text inside an anchor gets no click handler and no
                    // link styling from this rule.
                    nextStyle.link = child.attr("href");
                }

                else if (tag.equals("br")) {
                    flow.getChildren().add(new Text("\n"));
                    // A br has no children, so the inline style, the recursion and the trailing
                    // newline are all skipped.
                    continue;
                }
                else if (tag.equals("p")) {
                    // A paragraph gets a blank line before it and a newline after its content,
                    // which separates consecutive paragraphs.
                    flow.getChildren().add(new Text("\n\n"));
                }
                else if (tag.equals("ul")) {
                    flow.getChildren().add(new Text("\n"));
                }
                else if (tag.equals("li")) {
                    // Only the bullet is added here. The li's closing newline is appended after
                    // its content has been walked.
                    flow.getChildren().add(new Text(" • "));
                }

                else if (tag.equals("img")) {
                    // addImage receives nextStyle before the img's own style attribute is parsed.
                    // It reads only link, which it inherits from an enclosing anchor.
                    addImage(child, flow, nextStyle);
                }

                // Appliquer les styles inline
                if (child.hasAttr("style")) {
                    // The attribute is lowercased, so the checks in parseInlineStyle ignore case.
                    // Because it runs after the tag rules, its values override theirs for the same
                    // element.
                    parseInlineStyle(child.attr("style").toLowerCase(), nextStyle);
                }

                // Traiter récursivement avec le préservation d'espaces
                parseElement(child, flow, nextStyle, nextPreserveWhitespace);

                // Gestion des sauts de ligne après certains éléments
                if (tag.matches("p|div|h[1-6]|li") && !nextPreserveWhitespace) {
                    // Inside pre, line breaks come from the text itself, so no extra newline is
                    // added. A pre element gets none either, because nextPreserveWhitespace is
                    // already true for it.
                    flow.getChildren().add(new Text("\n"));
                }
            }
        }
    }

    /**
     * A missing sibling (null, for the first or last child) counts as not inline, so whitespace at
     * the start or end of a block is dropped. In "<b>a</b> <i>b</i>" the space between the two
     * tags is kept.
     */
    private static boolean isInline(Node node) {
        return node instanceof TextNode || (node instanceof Element e && !e.isBlock());
    }

    private static void applyStyle(Text text, TextStyle style) {
        // Locale.ROOT keeps the decimal point as a dot (16.0px, not 16,0px), whatever the default
        // locale is. FontWeight names lowercase to CSS values such as "bold" and "normal", and
        // only italic and normal postures are emitted.
        text.setStyle(String.format(Locale.ROOT,
                "-fx-font-family: '%s'; -fx-font-weight: %s; -fx-font-style: %s; " +
                        "-fx-font-size: %.1fpx; -fx-fill: %s; -fx-underline: %b; -fx-strikethrough: %b;",
                style.family,
                style.weight.toString().toLowerCase(),
                style.posture == FontPosture.ITALIC ? "italic" : "normal",
                style.size,
                toRgbString(style.color),
                style.underline,
                style.strikethrough
        ));
    }

    /**
     * Each channel is scaled from 0–1 to 0–255 and rounded. Alpha is not written, so a translucent
     * colour is rendered opaque.
     */
    private static String toRgbString(Color color) {
        return String.format("rgb(%.0f, %.0f, %.0f)",
                color.getRed() * 255,
                color.getGreen() * 255,
                color.getBlue() * 255);
    }

    private static Color parseColor(String colorValue) {
        colorValue = colorValue.trim().toLowerCase();

        // Couleurs nommées standard HTML/CSS
        return switch (colorValue) {
            // These listed names are resolved directly. Anything else goes to Color.web, which
            // accepts hex forms such as #ff8800, rgb() and CSS colour names, and throws
            // IllegalArgumentException otherwise. Both callers catch that exception and keep the
            // inherited colour.
            case "red" -> Color.RED;
            case "green" -> Color.GREEN;
            case "blue" -> Color.BLUE;
            case "yellow" -> Color.YELLOW;
            case "orange" -> Color.ORANGE;
            case "purple" -> Color.PURPLE;
            case "pink" -> Color.PINK;
            case "cyan" -> Color.CYAN;
            case "magenta" -> Color.MAGENTA;
            case "white" -> Color.WHITE;
            case "black" -> Color.BLACK;
            case "gray", "grey" -> Color.GRAY;
            case "darkgray", "darkgrey" -> Color.DARKGRAY;
            case "lightgray", "lightgrey" -> Color.LIGHTGRAY;
            case "brown" -> Color.BROWN;
            case "gold" -> Color.GOLD;
            case "silver" -> Color.SILVER;
            default -> Color.web(colorValue);
        };
    }

    /**
     * Converts the legacy HTML font sizes 1 to 7 into pixels. Any other value gives 16, the same
     * as size 3 and the TextStyle default.
     */
    private static double htmlSizeToPixels(int htmlSize) {
        return switch (htmlSize) {
            case 1 -> 10;
            case 2 -> 13;
            case 3 -> 16;
            case 4 -> 18;
            case 5 -> 24;
            case 6 -> 32;
            case 7 -> 48;
            default -> 16;
        };
    }

    /**
     * Each property is searched for on its own, and only its first match counts. The lookbehind
     * stops "color:" from matching inside background-color or border-color. The colour value runs
     * up to the next semicolon, so "color: #f00; font-size: 20px" yields "#f00" and a size of
     * 20.0. Only whole pixel sizes match: "12pt", "1.5em" and "12.5px" leave the size unchanged.
     */
    private static void parseInlineStyle(String styleAttr, TextStyle style) {
        // Couleur
        Pattern colorPattern = Pattern.compile("(?<![\\w-])color:\\s*([^;]+)");
        Matcher colorMatcher = colorPattern.matcher(styleAttr);
        if (colorMatcher.find()) {
            try {
                String colorValue = colorMatcher.group(1).trim();
                style.color = parseColor(colorValue);
            } catch (Exception ignored) {}
        }

        // Taille de police
        Pattern sizePattern = Pattern.compile("font-size:\\s*(\\d+)px");
        Matcher sizeMatcher = sizePattern.matcher(styleAttr);
        if (sizeMatcher.find()) {
            try {
                style.size = Double.parseDouble(sizeMatcher.group(1));
            } catch (Exception ignored) {}
        }

        // Gras
        if (styleAttr.contains("font-weight:bold") || styleAttr.contains("font-weight: bold")) {
            // Only these exact spellings are recognised, with zero or one space. Values such as
            // "font-weight: 700" are ignored. These checks can set a flag but never clear one, so
            // an inherited bold, italic, underline or strikethrough stays on.
            style.weight = FontWeight.BOLD;
        }

        // Italique
        if (styleAttr.contains("font-style:italic") || styleAttr.contains("font-style: italic")) {
            style.posture = FontPosture.ITALIC;
        }

        // Souligné
        if (styleAttr.contains("text-decoration:underline") || styleAttr.contains("text-decoration: underline")) {
            style.underline = true;
        }

        // Barré
        if (styleAttr.contains("text-decoration:line-through") || styleAttr.contains("text-decoration: line-through")) {
            style.strikethrough = true;
        }
    }

    /**
     * A src starting with "jar:" is loaded through FxUtils.getResourceImage with the prefix
     * removed, so "jar:/img/a.png" becomes "/img/a.png". Any other src is loaded in the
     * background, so its width and height are 0 until loading ends; the height listener below
     * waits for that.
     */
    private static void addImage(Element imgElement, TextFlow flow, TextStyle style) {
        String src = imgElement.attr("src");
        try {
            Image image;
            if (src.startsWith("jar:")) {
                // Extraire le chemin de la ressource relative (supprimer le préfixe "jar:")
                String resourcePath = src.substring(4);
                image = FxUtils.getResourceImage(resourcePath);
            } else {
                image = new Image(src, true);
            }
            ImageView imageView = new ImageView(image);

            // Largeur de la box qui portera la zone image
            double proportion = 1;
            // proportion is the fraction of the container width the image may fill. width="50%"
            // gives 0.5, and width="300" on a 630px flow gives 300 / 600 = 0.5. The fraction is
            // fixed at this moment, so the image later scales with the container instead of
            // staying at 300px.
            if (imgElement.hasAttr("width")) {
                try {
                    String strWidth = imgElement.attr("width");
                    if (strWidth.contains("%")) {
                        strWidth = strWidth.substring(0, strWidth.indexOf('%'));
                        proportion = Double.parseDouble(strWidth) / 100;
                    }
                    else {
                        // A pixel width is turned into a fraction of the container width (flow
                        // width minus 30); if the flow has not been laid out yet the default
                        // proportion is kept.
                        if (flow.getWidth() > 30) {
                            proportion = Double.parseDouble(strWidth) / (flow.getWidth() - 30);
                        }
                    }
                } catch (Exception ignored) {}
            }
            if (imgElement.hasAttr("height")) {
                try {
                    double height = Double.parseDouble(imgElement.attr("height"));
                    // With preserveRatio set, the image fits inside both this height and the bound
                    // fit width.
                    imageView.setFitHeight(height);
                } catch (NumberFormatException ignored) {}
            }
            imageView.setPreserveRatio(true);

            if (style.link != null) {
                // Clicking opens the link in the system browser. A malformed URI or a failed
                // browse only prints a stack trace.
                imageView.setOnMouseClicked(event -> {
                    try {
                        Desktop.getDesktop().browse(new URI(style.link));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                imageView.getStyleClass().add("hand");
            }

            // The HBox gives the image its own box, whose width drives the fit width bound below.
            HBox imageContainer = new HBox(imageView);

            // Lier la largeur de l'image à la largeur du conteneur
            imageView.fitWidthProperty().bind(imageContainer.widthProperty().multiply(proportion));

            // Centrer l'image dans le conteneur
            imageContainer.setAlignment(Pos.CENTER);

            // Le conteneur prend la largeur du TextFlow moins 30 px
            imageContainer.minWidthProperty().bind(flow.widthProperty().subtract(30));
            // Binding min and max width to the same value fixes the container at the flow width
            // minus 30px, and it follows the flow on resize.
            imageContainer.maxWidthProperty().bind(flow.widthProperty().subtract(30));

            // proportion is reassigned above, so it is not effectively final; the lambda needs
            // this final copy.
            double finalProp = proportion;
            // Ajuster la hauteur du conteneur quand la hauteur de l'image est connue
            image.heightProperty().addListener((observable, oldValue, newValue) -> {
                // Only a change of height fires this listener. A container's height is bound only
                // when its image was still loading at the moment the listener was added.
                if (newValue.doubleValue() > 0) {
                    // Calculer le ratio d'aspect et mettre à jour la hauteur
                    double ratio = image.getHeight() / image.getWidth();
                    DoubleBinding heightBinding = imageContainer.widthProperty().multiply(finalProp * ratio);
                    imageContainer.minHeightProperty().bind(heightBinding);
                    imageContainer.prefHeightProperty().bind(heightBinding);
                    imageContainer.maxHeightProperty().bind(heightBinding);
                }
            });

            // The newlines on each side keep the image on its own line within the flow.
            flow.getChildren().addAll(
                    new Text("\n"),
                    imageContainer,
                    new Text("\n")
            );

        } catch (Exception e) {
            // Any failure while building the image view replaces it with a grey italic placeholder
            // showing the src.
            e.printStackTrace();

            // Remplacement par un texte indiquant l'erreur
            Text placeholder = new Text("[Image: " + src + "]");
            placeholder.setFill(Color.GRAY);
            placeholder.setFont(Font.font("System", FontPosture.ITALIC, 12));
            flow.getChildren().add(placeholder);
        }
    }


    /**
     * TextStyle holds the style values passed down the tree, and its defaults apply to unstyled
     * body text. copy() copies fields one by one, which is enough to keep copies independent
     * because String, Color and the font enums are immutable.
     */
    private static class TextStyle {
        String family = "System";
        double size = 16;
        Color color = Color.BLACK;
        FontWeight weight = FontWeight.NORMAL;
        FontPosture posture = FontPosture.REGULAR;
        boolean underline = false;
        boolean strikethrough = false;
        String link = null;

        TextStyle copy() {
            TextStyle copy = new TextStyle();
            copy.family = family;
            copy.size = size;
            copy.color = color;
            copy.weight = weight;
            copy.posture = posture;
            copy.underline = underline;
            copy.strikethrough = strikethrough;
            copy.link = link;
            return copy;
        }
    }
}
