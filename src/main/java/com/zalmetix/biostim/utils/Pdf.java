/*
 * Builds PDF reports from JavaFX nodes. Each node is snapshotted, encoded as PNG bytes and added
 * as an iText image scaled to fit a bounding box. createPDF and createBilanPDF ask for a save
 * location, write the file on the calling thread, then open it on a separate thread. createHistPDF
 * writes to a fixed file: it cuts a pane's snapshot into horizontal strips and hands the page
 * assembly to a new thread through remplirPdf. Every writer gets a page-end handler from addHeader
 * that draws logos in the top margin.
 */
package com.zalmetix.biostim.utils;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;
import com.zalmetix.biostim.Main;

import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

public class Pdf {
    /**
     * Shared static fonts: font24 for titles, font18 for subtitles and font10 for the scale line
     * of the curve report.
     */
    private static final com.itextpdf.text.Font font24 = new com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.TIMES_ROMAN, 24, com.itextpdf.text.Font.BOLD);
    private static final com.itextpdf.text.Font font18 = new com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.TIMES_ROMAN, 18);
    private static final com.itextpdf.text.Font font10 = new com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.TIMES_ROMAN, 10);

    public static void createPDF(Node node1, Node node2, String namePDF) {
        // A null result means the save dialog was cancelled, and then nothing is written.
        File pdfFile = openDocument(namePDF);
        if (pdfFile != null) {
            try {
                Document doc = new Document(PageSize.A4);
                FileOutputStream fos = new FileOutputStream(pdfFile);
                // The page-end handler is attached before the document opens, so it also runs for
                // the first page.
                addHeader(PdfWriter.getInstance(doc, fos));
                doc.open();
                // These values are the bounds given to scaleToFit, which resizes each image to fit
                // inside pwidth by pheight while keeping its aspect ratio.
                float pheight = doc.getPageSize().getHeight() - doc.leftMargin() - doc.rightMargin();
                float pwidth = doc.getPageSize().getWidth() - doc.topMargin() - doc.bottomMargin();


                doc.newPage();
                // Node.snapshot must run on the JavaFX application thread, so this method is
                // expected to be called from it.
                BufferedImage bufImage = SwingFXUtils.fromFXImage(node1.snapshot(new SnapshotParameters(), null), null);
                doc.add(imageFromBufImage(bufImage, pwidth, pheight));

                BufferedImage bufImage1 = SwingFXUtils.fromFXImage(node2.snapshot(new SnapshotParameters(), null), null);
                // pos is the top row of the next slice of node2's image, in image pixels.
                int pos = 0;
                int iheight = bufImage1.getHeight();
                int iwidth = bufImage1.getWidth();
                // one page per slice, each slice twice as high as it is wide
                while (pos < iheight) {
                    doc.newPage();

                    BufferedImage temp;
                    // The last slice keeps whatever rows remain. For example, with a 500 px wide
                    // and 1800 px high image, the slices start at rows 0 (1000 rows) and 1000 (800
                    // rows), which gives two pages.
                    if (pos + 2 * iwidth > iheight) {
                        temp = bufImage1.getSubimage(0, pos, iwidth, iheight - pos);
                    } else {
                        temp = bufImage1.getSubimage(0, pos, iwidth, 2 * iwidth);
                    }
                    pos += 2 * iwidth;

                    doc.add(imageFromBufImage(temp, pwidth, pheight));
                }

                // The document must be closed before the file is opened, because closing it writes
                // the remaining PDF structure.
                fos.flush();
                doc.close();
                fos.close();
                ouvreFichier(pdfFile);
            } catch (Exception e) {
                Utils.popupAlert(TransientConfig.translate("contentErrorPDF"));
                e.printStackTrace();
            }
        }
    }

    public static void createBilanPDF(Node node1, Node node2, String namePDF, String titre, boolean is_anorectal, boolean is_landscape) {
        // The report type label doubles as the default file name when namePDF is empty, and as the
        // second line of the title.
        String type = TransientConfig.translate(is_anorectal ? "Bilan_anorectal_court" : "Bilan_perineal_court");

        File pdfFile = openDocument(namePDF.isEmpty() ? type : namePDF);
        if (pdfFile != null) {
            try {
                Document doc = new Document(PageSize.A4);
                // The page is rotated before the bounds are computed, so pwidth and pheight follow
                // the landscape orientation.
                if (is_landscape)
                    doc.setPageSize(PageSize.A4.rotate());

                FileOutputStream fos = new FileOutputStream(pdfFile);
                addHeader(PdfWriter.getInstance(doc, fos));
                doc.open();
                float pheight = doc.getPageSize().getHeight() - doc.leftMargin() - doc.rightMargin();
                float pwidth = doc.getPageSize().getWidth() - doc.topMargin() - doc.bottomMargin();


                doc.newPage();
                // A non-empty titre goes on its own line above the type label. For example, titre
                // "X" gives "X\n" followed by the label.
                if (!titre.isEmpty())
                    type = titre + "\n" + type;
                Paragraph p_titre = new Paragraph(type, font24);
                p_titre.setAlignment(Element.ALIGN_CENTER);
                doc.add(p_titre);

                // node1 is optional. When present, its table image is limited to 80% of the usable
                // width and centred under the title.
                if (node1 != null) {
                    BufferedImage bufImage = SwingFXUtils.fromFXImage(node1.snapshot(new SnapshotParameters(), null), null);
                    Image tableau = imageFromBufImage(bufImage, pwidth * 0.8f, pheight);
                    tableau.setAlignment(Element.ALIGN_CENTER);
                    doc.add(tableau);
                }

                BufferedImage bufImage1 = SwingFXUtils.fromFXImage(node2.snapshot(new SnapshotParameters(), null), null);
                // node2 is required and is added right after the table, with no explicit page
                // break.
                doc.add(imageFromBufImage(bufImage1, pwidth, pheight));

                fos.flush();
                doc.close();
                fos.close();
                ouvreFichier(pdfFile);
            } catch (Exception e) {
                Utils.popupAlert(TransientConfig.translate("contentErrorPDF"));
                e.printStackTrace();
            }
        }
    }

    public static void createHistPDF(Pane pane, boolean is_hist_m, ProgressIndicator waiting, int deltaDeb, int deltaFin, String titre, String soustitre, Region entete, int max1, int max2) {
        try {
            // No save dialog is shown here; the report always goes to the file that
            // Computer.newBiostimFile returns for "courbe.pdf".
            File pdfFile = Computer.newBiostimFile("courbe.pdf");
            Document doc = new Document(PageSize.A4);
            FileOutputStream fos = new FileOutputStream(pdfFile);
            addHeader(PdfWriter.getInstance(doc, fos));
            doc.open();

            com.itextpdf.text.Paragraph p_titre = new com.itextpdf.text.Paragraph(titre, font24);
            p_titre.setAlignment(Element.ALIGN_CENTER);
            doc.add(p_titre);
            if (soustitre != null) {
                p_titre = new com.itextpdf.text.Paragraph(soustitre, font18);
                p_titre.setAlignment(Element.ALIGN_CENTER);
                doc.add(p_titre);
            }
            doc.add(new com.itextpdf.text.Paragraph("  "));

            // nbHauteur is the number of strip heights that fit in the page height, so fewer and
            // taller strips are used when is_hist_m is true.
            double nbHauteur = is_hist_m ? 4.2 : 6;
            float pheight = doc.getPageSize().getHeight() - doc.leftMargin() - doc.rightMargin();
            float uheight = (float) (pheight / nbHauteur);
            float pwidth = doc.getPageSize().getWidth() - doc.topMargin() - doc.bottomMargin();

            double iheight = pane.getHeight();
            double iwidth = pane.getWidth() - deltaFin;
            // incr is the width of pane pixels that, once scaled to pwidth, comes out uheight
            // tall. With A4 and 36 pt margins, pheight is 770 and pwidth is 523. With nbHauteur 6,
            // uheight is about 128.3, and a 300 px high pane gives incr of about 1223 px.
            double incr = iheight * pwidth / uheight;

            SnapshotParameters sp = new SnapshotParameters();
            // deltaDeb skips that many pixels at the left of the pane, and deltaFin (above) trims
            // the same amount from its right end.
            double pos = deltaDeb;
            final ArrayList<WritableImage> images = new ArrayList<>();

            if (entete != null) {
                // The viewport drops the rightmost 200 px of the header region before it is
                // snapshotted.
                sp.setViewport(new Rectangle2D(0, 0, entete.getWidth() - 200, entete.getHeight()));
                addImage(entete.snapshot(sp, null), doc, pwidth, uheight);
            }

            // The second channel's maximum is added to the scale line only when max2 is positive.
            String echelle = String.format(TransientConfig.translate("echelleVoie", "1") + " : %d", max1);
            if (max2 > 0)
                echelle = String.format("%s / " + TransientConfig.translate("echelleVoie", "2") + " : %d", echelle, max2);
            com.itextpdf.text.Paragraph pmax = new com.itextpdf.text.Paragraph(echelle, font10);
            doc.add(pmax);

            // The pane is cut into strips of width incr, and the last strip is narrower when the
            // width is not a multiple of incr.
            while (pos < iwidth) {
                if (pos + incr >= iwidth) {
                    sp.setViewport(new Rectangle2D(pos, 0, iwidth - pos, iheight));
                } else {
                    sp.setViewport(new Rectangle2D(pos, 0, incr, iheight));
                }
                pos += incr;
                // The snapshots are all taken here, on the JavaFX thread; only the encoding and
                // writing move to the background thread.
                images.add(pane.snapshot(sp, null));
            }

            // The worker thread takes ownership of doc and fos and closes them, so this method
            // returns before the file is complete.
            new Thread(() -> remplirPdf(images, doc, fos, pwidth, uheight, pdfFile, waiting)).start();

        } catch (Exception e) {
            Utils.popupAlert(TransientConfig.translate("contentErrorPDF"));
            e.printStackTrace();
        }
    }

    /**
     * Runs off the JavaFX thread, so the progress indicator is only touched through
     * Platform.runLater. It is shown before the first strip and hidden on both success and
     * failure.
     */
    private static void remplirPdf(ArrayList<WritableImage> images, Document doc, FileOutputStream fos, float pwidth, float uheight, File pdfFile, ProgressIndicator waiting) {
        try {
            Platform.runLater(() -> waiting.setVisible(true));
            for (WritableImage image : images) {
                addImage(image, doc, pwidth, uheight);
            }
            fos.flush();
            doc.close();
            fos.close();
            // The file is opened directly in this worker thread instead of going through
            // ouvreFichier.
            Desktop.getDesktop().open(pdfFile);
            Platform.runLater(() -> waiting.setVisible(false));

        } catch (Exception e) {
            Platform.runLater(() -> waiting.setVisible(false));
            e.printStackTrace();
        }
    }

    private static void addImage(WritableImage image, Document doc, float pwidth, float uheight) {
        try {
            BufferedImage temp = SwingFXUtils.fromFXImage(image, null);
            // rescale to a fixed width of 1200 px, keeping the aspect ratio
            int newW = 1200;
            // The width is multiplied before the division so that integer rounding only happens
            // once. For example, a 2446x300 strip becomes 1200x147.
            int newH = temp.getHeight() * newW / temp.getWidth();

            // The copy keeps the pixel type of the converted snapshot.
            BufferedImage temp2 = new BufferedImage(newW, newH, temp.getType());
            Graphics2D g = temp2.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(temp, 0, 0, newW, newH, 0, 0, temp.getWidth(), temp.getHeight(), null);
            g.dispose();

            doc.add(imageFromBufImage(temp2, pwidth, uheight));
            // The blank paragraph leaves a gap between consecutive strips.
            doc.add(new com.itextpdf.text.Paragraph(" "));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes through PNG bytes because iText's Image.getInstance takes encoded image data. On
     * failure it prints the trace and returns null.
     */
    private static Image imageFromBufImage(BufferedImage bufImage, float pwidth, float pheight) {
        Image image = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(bufImage, "png", baos);
            image = Image.getInstance(baos.toByteArray());
            image.scaleToFit(pwidth, pheight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    // Desktop.open bloque le fil JavaFX sous Linux (verrou GTK) : on ouvre dans un autre fil
    public static void ouvreFichier(File f) {
        new Thread(() -> { try { Desktop.getDesktop().open(f); } catch (Exception e) { e.printStackTrace(); } }).start();
    }

    private static File openDocument(String namePDF) {
        // showSaveDialog blocks until the dialog closes and returns null on cancel. Only the PDF
        // filter is offered, and the dialog starts in Computer.absolutePath.
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Fichier PDF", "*.pdf"));
        fileChooser.setInitialDirectory(new File(Computer.absolutePath));
        fileChooser.setInitialFileName(namePDF);

        return fileChooser.showSaveDialog(Main.primaryStage);
    }

    private static void addHeader(PdfWriter writer) {
        // onEndPage runs once per finished page and reloads the configured logo each time.
        writer.setPageEvent(new PdfPageEventHelper() {
            @Override
            public void onEndPage(com.itextpdf.text.pdf.PdfWriter writer, com.itextpdf.text.Document document) {
                try {
                    PdfContentByte cb = writer.getDirectContent();

                    javafx.scene.image.Image im = new javafx.scene.image.Image(Main.getConfig().getLogo());
                    BufferedImage bufImage = SwingFXUtils.fromFXImage(im, null);
                    // A bound of 1000 by 1000 leaves any image smaller than that at its natural
                    // size.
                    Image image = imageFromBufImage(bufImage, 1000, 1000);
                    // The x anchor, right minus left plus leftMargin, equals document.right(), so
                    // the logo is right-aligned to the content edge. It sits 25 pt above the
                    // content top, and the chunk's -30 offset moves it down.
                    ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT,
                            new Phrase(new Chunk(image, 0, -30)),
                            document.right() - document.left() + document.leftMargin(), document.top() + 25, 0);

                    // A second, custom logo is drawn at the left margin only when logoPerso is
                    // set. Its value is passed straight to Image.getInstance.
                    if (!Main.getConfig().logoPerso.isEmpty()) {
                        Image image2 = Image.getInstance(Main.getConfig().logoPerso);
                        image2.scaleToFit(1000, 1000);
                        ColumnText.showTextAligned(cb, Element.ALIGN_LEFT,
                                new Phrase(new Chunk(image2, 0, -30)), document.leftMargin(), document.top() + 25, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
