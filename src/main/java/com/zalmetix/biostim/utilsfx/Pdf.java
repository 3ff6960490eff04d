/*
 * Exports snapshots of JavaFX nodes to A4 PDF files with iText, then opens each file in the
 * desktop's default viewer. Every export registers addHeader on a PdfWriter before opening the
 * document, then adds titles and node snapshots. Each snapshot goes through SwingFXUtils to a
 * BufferedImage, which imageFromBufImage re-encodes as PNG and scales to fit the page area.
 * createPDF and createBilanPDF ask for a file name in a save dialog and do all their work on the
 * calling thread. createHistPDF writes to a fixed file, takes its snapshots on the calling thread
 * (JavaFX requires the FX application thread for them) and leaves the PDF writing to a background
 * thread in remplirPdf.
 */
package com.zalmetix.biostim.utilsfx;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;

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
	private static final Font font24 = new Font(Font.FontFamily.TIMES_ROMAN, 24, Font.BOLD);
	private static final Font font18 = new Font(Font.FontFamily.TIMES_ROMAN, 18);
	private static final Font font10 = new Font(Font.FontFamily.TIMES_ROMAN, 10);

	/**
	 * The first node is put on one page, scaled to fit. The second node is cut into vertical
	 * slices, one slice per page.
	 */
	public static void createPDF(Node node1, Node node2, String namePDF) {
		// The result is null when the user cancels the dialog, and then nothing is written.
		File pdfFile = openDocument(namePDF);
		if (pdfFile != null) {
			try {
				Document doc = new Document(PageSize.A4);
				FileOutputStream fos = new FileOutputStream(pdfFile);
				// The page-end handler is registered before the document is opened, so the header
				// is drawn on every page, including the first.
				addHeader(PdfWriter.getInstance(doc, fos));
				doc.open();
				float pheight = doc.getPageSize().getHeight() - doc.leftMargin() - doc.rightMargin();
				float pwidth = doc.getPageSize().getWidth() - doc.topMargin() - doc.bottomMargin();
				doc.newPage();
				// Snapshotting with default parameters renders the node at its current size.
				BufferedImage bufImage = SwingFXUtils.fromFXImage(node1.snapshot(new SnapshotParameters(), null), null);
				doc.add(imageFromBufImage(bufImage, pwidth, pheight));

				BufferedImage bufImage1 = SwingFXUtils.fromFXImage(node2.snapshot(new SnapshotParameters(), null), null);
				int pos = 0;
				int iheight = (int) bufImage1.getHeight();
				int iwidth = (int) bufImage1.getWidth();
				while (pos < iheight) {
					doc.newPage();
					BufferedImage temp;
					// Each slice is twice the image's width in height, and the last slice takes
					// what remains. For a 500×1300 image this gives rows 0–1000 and then
					// 1000–1300, because 1000 + 1000 > 1300.
					if (pos + 2 * iwidth > iheight) {
						temp = bufImage1.getSubimage(0, pos, iwidth, iheight - pos);
					} else {
						temp = bufImage1.getSubimage(0, pos, iwidth, 2 * iwidth);
					}
					pos += 2 * iwidth;
					doc.add(imageFromBufImage(temp, pwidth, pheight));
				}
				fos.flush();
				doc.close();
				fos.close();
				Desktop d = Desktop.getDesktop();
				// The file is opened only after both the document and the stream have been closed.
				d.open(pdfFile);
			} catch (Exception e) {
				Utils.popupAlert(TransientConfig.translate("contentErrorPDF"));
				e.printStackTrace();
			}
		}
	}

	public static void createBilanPDF(Node node1, Node node2, String namePDF, String titre, boolean isAnorectal, boolean isLanscape) {
		// This translated type string is the default file name and the base of the title.
		String type = TransientConfig.translate(isAnorectal?"Bilan_anorectal_court":"Bilan_perineal_court");
		File pdfFile = openDocument(namePDF.isEmpty()?type:namePDF);
		if (pdfFile != null) {
			try {
				Document doc = new Document(PageSize.A4);
				// Landscape output uses a rotated A4 page, which also changes pwidth and pheight
				// below.
				if(isLanscape) {
					doc.setPageSize(PageSize.A4.rotate());
				}
				FileOutputStream fos = new FileOutputStream(pdfFile);
				addHeader(PdfWriter.getInstance(doc, fos));
				doc.open();
				float pheight = doc.getPageSize().getHeight() - doc.leftMargin() - doc.rightMargin();
				float pwidth = doc.getPageSize().getWidth() - doc.topMargin() - doc.bottomMargin();
				doc.newPage();
				if (!titre.isEmpty())
					type = titre + "\n" + type;
				// When a title is given, it appears on its own line above the type.
				Paragraph pTitre = new Paragraph(type, font24);
				pTitre.setAlignment(Element.ALIGN_CENTER);
				doc.add(pTitre);
				if (node1 != null) {
					BufferedImage bufImage = SwingFXUtils.fromFXImage(node1.snapshot(new SnapshotParameters(), null), null);
					// The optional first node, a table, is limited to 80% of the usable width and
					// centred.
					Image tableau = imageFromBufImage(bufImage, pwidth*0.8f, pheight);
					tableau.setAlignment(Element.ALIGN_CENTER);
					doc.add(tableau);
				}
				BufferedImage bufImage1 = SwingFXUtils.fromFXImage(node2.snapshot(new SnapshotParameters(), null), null);
				doc.add(imageFromBufImage(bufImage1, pwidth, pheight));

				fos.flush();
				doc.close();
				fos.close();
				Desktop d = Desktop.getDesktop();
				d.open(pdfFile);
			} catch (Exception e) {
				Utils.popupAlert(TransientConfig.translate("contentErrorPDF"));
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cuts the pane into horizontal strips, each with the page's width-to-strip-height shape, and
	 * stacks them down the pages. deltaDeb skips pixels at the left of the pane and deltaFin trims
	 * pixels at the right.
	 */
	public static void createHistPDF(Pane pane, boolean isMoyenne, ProgressIndicator waiting, int deltaDeb, int deltaFin,
			String titre, String soustitre, Region entete, int max1, int max2) {
		try {
			File pdfFile = Computer.newBiostimFile("courbe.pdf");
			Document doc = new Document(PageSize.A4);
			FileOutputStream fos = new FileOutputStream(pdfFile);
			addHeader(PdfWriter.getInstance(doc, fos));
			doc.open();
			Paragraph pTitre = new Paragraph(titre, font24);
			pTitre.setAlignment(Element.ALIGN_CENTER);
			doc.add(pTitre);
			if (soustitre != null) {
				Paragraph pSousTitre = new Paragraph(soustitre, font18);
				pSousTitre.setAlignment(Element.ALIGN_CENTER);
				doc.add(pSousTitre);
			}
			doc.add(new Paragraph("  "));
			// The page height is divided into this many strip heights: 6, or 4.2 for the averaged
			// view, which gives taller strips.
			double nbHauteur = isMoyenne ? 4.2 : 6;
			float pheight = doc.getPageSize().getHeight() - doc.leftMargin() - doc.rightMargin();
			float uheight = (float) (pheight / nbHauteur);
			float pwidth = doc.getPageSize().getWidth() - doc.topMargin() - doc.bottomMargin();

			double iheight = pane.getHeight();
			double iwidth = pane.getWidth() - deltaFin;

			// incr is the pane width in pixels covered by one strip. For a 300px-high pane, pwidth
			// 523 and uheight 128, incr = 300 × 523 / 128 ≈ 1226px.
			double incr = (iheight * pwidth) / (uheight);
			SnapshotParameters sp = new SnapshotParameters();
			ArrayList<WritableImage> images = new ArrayList<WritableImage>();

			if (entete != null) {
				// The header snapshot leaves out the right-most 200px of the header region.
				sp.setViewport(new Rectangle2D(0, 0, entete.getWidth() - 200, entete.getHeight()));
				addImage(entete.snapshot(sp, null), doc, pwidth, uheight);
			}
			// Scale legend for the first channel, with the second channel added only when max2 is
			// positive.
			String echelle = String.format(TransientConfig.translate("echelleVoie", "1")+" : %d", max1);
			if (max2 > 0)
				echelle = String.format("%s / " + TransientConfig.translate("echelleVoie", "2")+" : %d", echelle, max2);
			Paragraph pmax = new Paragraph(echelle, font10);
			doc.add(pmax);
			for (double pos = deltaDeb; pos < iwidth; pos += incr) {
				// The last strip is narrower and ends exactly at iwidth. All snapshots are taken
				// here, before work moves to the background thread.
				if (pos + incr >= iwidth) {
					sp.setViewport(new Rectangle2D(pos, 0, iwidth - pos, iheight));
				} else {
					sp.setViewport(new Rectangle2D(pos, 0, incr, iheight));
				}
				images.add(pane.snapshot(sp, null));
			}
			// The document and stream are handed to the new thread and not touched again here.
			// Failures there are only printed, not shown to the user.
			new Thread(() -> remplirPdf(images, doc, fos, pwidth, uheight, pdfFile, waiting)).start();
		} catch (Exception e) {
			Utils.popupAlert(TransientConfig.translate("contentErrorPDF"));
			e.printStackTrace();
		}
	}

	private static void remplirPdf(ArrayList<WritableImage> images, Document doc, FileOutputStream fos, float pwidth,
			float uheight, File pdfFile, ProgressIndicator waiting) {
		try {
			// This runs off the FX application thread, so the indicator is shown and hidden on it.
			Platform.runLater(() -> waiting.setVisible(true));
			// Adds each strip in order, then closes the file and opens it. The indicator is hidden
			// on both the success and the failure paths.
			for (WritableImage image : images) {
				addImage(image, doc, pwidth, uheight);
			}
			fos.flush();
			doc.close();
			fos.close();
			Desktop d = Desktop.getDesktop();
			d.open(pdfFile);
			Platform.runLater(() -> waiting.setVisible(false));
		} catch (Exception e) {
			Platform.runLater(() -> waiting.setVisible(false));
			e.printStackTrace();
		}
	}

	/**
	 * Resamples each snapshot to 1200px wide with bilinear filtering, keeping its aspect ratio,
	 * then adds it followed by a blank paragraph as a spacer.
	 */
	private static void addImage(WritableImage image, Document doc, float pwidth, float uheight) {
		try {
			BufferedImage temp = SwingFXUtils.fromFXImage(image, null);
			int newW = 1200;
			// The height is found with integer division: a 1226×300 strip becomes 1200 × 300 ×
			// 1200 / 1226 ≈ 293 rows high.
			int newH = (temp.getHeight() * newW) / temp.getWidth();
			BufferedImage temp2 = new BufferedImage(newW, newH, temp.getType());
			Graphics2D g = temp2.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(temp, 0, 0, newW, newH, 0, 0, temp.getWidth(), temp.getHeight(), null);
			g.dispose();
			doc.add(imageFromBufImage(temp2, pwidth, uheight));
			doc.add(new Paragraph(" "));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Encodes the image as PNG in memory, builds an iText image from those bytes and scales it to
	 * fit pwidth × pheight, keeping its proportions.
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
		// On any failure, a stack trace is printed and null is returned.
		return image;
	}

	/**
	 * Shows a save dialog that starts in Computer.absolutePath with the suggested name. It returns
	 * null when the user cancels.
	 */
	private static File openDocument(String namePDF) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Fichier PDF", "*.pdf"));
		fileChooser.setInitialDirectory(new File(Computer.absolutePath));
		fileChooser.setInitialFileName(namePDF);
		return fileChooser.showSaveDialog(Main.primaryStage);
	}

	/**
	 * onEndPage runs as each page is finished. It reloads the configured logo from the classpath
	 * under /img/ and draws it right-aligned just above the top margin; the chunk's −30 offset
	 * lowers it.
	 */
	private static void addHeader(PdfWriter writer) {
		writer.setPageEvent(new PdfPageEventHelper() {
			@Override
			public void onEndPage(PdfWriter writer,Document document) {
				try {
					PdfContentByte cb = writer.getDirectContent();
					javafx.scene.image.Image im = new javafx.scene.image.Image(Pdf.class.getResourceAsStream("/img/"+Main.getConfig().getLogo()));
					BufferedImage bufImage = SwingFXUtils.fromFXImage(im, null);
					Image image = Pdf.imageFromBufImage(bufImage, 1000, 1000);
					// scaleToFit(1000, 1000) shrinks only images larger than 1000 points, so most
					// logos keep their natural size.
					ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(new Chunk(image,0,-30)),document.right()-document.left()+document.leftMargin(),document.top()+25, 0);
					// The personal logo is optional and drawn at the left when its path is set.
					// Any error here is printed and the page is still finished.
					if ( !Main.getConfig().logoPerso.isEmpty()) {
						Image image2 = Image.getInstance(Main.getConfig().logoPerso);
						image2.scaleToFit(1000,1000);
						ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(new Chunk(image2,0,-30)),document.leftMargin(),document.top()+25, 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
