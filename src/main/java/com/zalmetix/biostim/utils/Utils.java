/*
 * Static helpers shared across the application: date formats, SQL and URL escaping, console
 * logging tagged with the caller's location, JavaFX toasts, alerts, input dialogs and file
 * choosers, old-file purging, zip writing, Gson-based JSON reading and writing, and time and
 * number parsing and step sizes. The logging methods share the static fields lastmsg and nbRepet,
 * so repeated identical messages collapse into one count line. Alerts are built by a supplier and
 * handed to AlertQueue. Every JSON helper locks on the single shared gson instance, so
 * serializations never run concurrently.
 */
package com.zalmetix.biostim.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.view.configuration.CloudManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public abstract class Utils {
	public final static SimpleDateFormat formatDateFormulaire = new SimpleDateFormat("dd-MM-yyyy-HH'h'-mm'm'-ss's'");
	public final static SimpleDateFormat formatDateFormulaire2 = new SimpleDateFormat("dd-MM-yyyy");
	public final static SimpleDateFormat debugDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");   // pour les logs
	public final static SimpleDateFormat cloudDateFormat = new SimpleDateFormat("yyyyMMdd");
	public final static SimpleDateFormat cloudTimeFormat = new SimpleDateFormat("HHmm");
	public final static SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss");
	public final static SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyyMMdd");
	public final static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Pretty-printing Gson shared by every JSON helper below, each of which synchronizes on this
	 * instance.
	 */
	public static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Last message printed by debugInfo and the number of identical calls swallowed since then.
	 */
	private static String lastmsg = "";
	private static int nbRepet = 0;
	/**
	 * Timestamp of the previous tempsPassage call in milliseconds; 0 means no call yet.
	 */
	private static long lastTps = 0;

	public static boolean isValidEmail(String email) {
		String regex = "^[\\w]+([\\w._-]*[\\w])?@[\\w]+([\\w.-]*[\\w])?\\.[a-zA-Z]{2,}$";
		return email.matches(regex);
	}

	/**
	 * Escapes first, then truncates, so max counts escaped characters; a doubled quote cut in half
	 * at the boundary is dropped whole.
	 */
	public static String SQLformat(String s, int max) {
		String ss = SQLformat(s);
		if (ss.length() < max)
			return ss;
		String res = ss.substring(0, max);
		// Counts the run of quotes at the cut end: "l'a" escapes to "l''a"; with max 2 the cut
		// "l'" ends in one quote, which is dropped to give "l", while with max 3 "l''" keeps its
		// even pair.
		int q = 0;
		while (q < res.length() && res.charAt(res.length() - 1 - q) == '\'') q++;
		return q % 2 == 1 ? res.substring(0, res.length() - 1) : res;
	}

	/**
	 * Traced on a\"b': the quote doubles to a\"b'', the double quote goes to leave a\b'', then the
	 * backslash doubles to give a\\b''.
	 */
	public static String SQLformat(String s) {
		// doubler les ', supprimer les " et doubler les \
		return s.replace("'", "''").replace("\"", "").replace("\\", "\\\\");
	}

	/**
	 * Form encoding in UTF-8, so spaces become "+". On failure the log names the caller of this
	 * method, one frame further up, and an empty string is returned.
	 */
	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			debugLine(1, "urlEncode error (%s) : %s", s, e);
		}
		return "";
	}

	/**
	 * SQL escaping runs first, so "l'a" becomes "l%27%27a" after URL encoding.
	 */
	public static String UrlSqlEncode(String s) {
		return urlEncode(SQLformat(s));
	}

	/**
	 * With outToFile false every message is printed. With it true, consecutive identical messages
	 * are only counted: "A","A","A","B" prints A, then "A (2 fois)" and B. A pending count is
	 * printed only when a different message arrives.
	 */
	static public void debugInfo(String msg) {
		if (!(lastmsg.equals(msg)) || !Main.getConfig().outToFile) {
			String date = debugDateFormat.format(new Date());
			if (nbRepet > 0) {
				System.out.format("%s  %s (%d fois)%n%n", date, lastmsg, nbRepet);
			}
			System.out.println(date + "  " + msg);
			lastmsg = msg;
			nbRepet = 0;
		} else {
			nbRepet++;
		}
	}

	static public void debugInfo(String msg, Object... args) {
		// Formatting happens before the duplicate check, so identical formatted text collapses
		// even when built from different arguments.
		msg = String.format(msg, args);
		debugInfo(msg);
	}

	static public void debugLine(String msg, Object... args) {
		msg = String.format(msg, args);
		// Frame 0 is getStackTrace, frame 1 this method, frame 2 its caller, whose location is
		// logged with the package prefix removed to shorten it.
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		String ste2 = ste[2].toString();
		if (ste2.startsWith("com.zalmetix.biostim.")) {
			ste2 = ste2.substring("com.zalmetix.biostim.".length());
		}
		debugInfo("%s : %s", ste2, msg);
	}

	/**
	 * i picks how far above the caller to report: 0 is the caller, 1 the caller's caller. The
	 * package prefix is kept here.
	 */
	static public void debugLine(int i, String msg, Object... args) {
		msg = String.format(msg, args);
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		debugInfo("%s : %s", ste[2 + i].toString(), msg);
	}

	/**
	 * The location comes from the exception's own trace, where index 0 is the point it was thrown.
	 */
	static public void debugLine(Exception e, int i, String msg, Object... args) {
		msg = String.format(msg, args);
		StackTraceElement[] ste = e.getStackTrace();
		debugInfo("%s : %s", ste[i].toString(), msg);
	}

	/**
	 * An interrupted sleep returns early without any error.
	 */
	static public void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Logs at the caller's location the seconds elapsed since the previous call, to three
	 * decimals: 1234 ms later prints "-> +1.234s".
	 */
	static public void tempsPassage() {
		long tps = System.currentTimeMillis();
		if (lastTps == 0) {
			debugLine(1, "-> start");
		} else {
			debugLine(1, "-> +%5.3fs", (tps - lastTps) / 1000.0);
		}
		lastTps = tps;
	}

	/**
	 * affichage d'un message dans une fenêtre transparente, non blocant, et qui se ferme automatiquement
	 * @param msg
	 * @param args
	 */
	static public void makeToast(String msg, Object... args) {
		String toastMsg = String.format(msg, args);
		debugInfo("toast : %s", toastMsg);
		// Shown only when called on the FX thread with a primary stage present; otherwise the
		// message is only logged.
		if (Main.primaryStage != null && Platform.isFxApplicationThread()) {
			Stage toastStage = new Stage();
			toastStage.initOwner(Main.primaryStage);
			toastStage.setResizable(false);
			toastStage.initStyle(StageStyle.TRANSPARENT);

			Text text = new Text(toastMsg);
			text.setFont(Font.font("Verdana", 40));
			text.setFill(Color.WHITE);

			StackPane root = new StackPane(text);
			root.setStyle("-fx-background-radius: 20; -fx-background-color: rgba(0,0,0,1); -fx-padding: 50px;");
			Scene scene = new Scene(root);
			scene.setFill(Color.TRANSPARENT);
			toastStage.setScene(scene);
			toastStage.show();

			// Waits 2 s on a separate thread so the FX thread is not blocked, then runs the 500 ms
			// fade on the FX thread via runLater. The stage closes once the fade ends, about 2.5 s
			// after showing.
			new Thread(() -> {
				sleep(2000);
				Platform.runLater(() -> {
					Timeline fadeOutTimeline = new Timeline();
					KeyFrame fadeOutKey1 = new KeyFrame(Duration.millis(500), new KeyValue(toastStage.getScene().getRoot().opacityProperty(), 0));
					fadeOutTimeline.getKeyFrames().add(fadeOutKey1);
					fadeOutTimeline.setOnFinished(event -> toastStage.close());
					fadeOutTimeline.play();
				});
			}).start();
		} else {
			debugLine("toast non affiché");
		}
	}

	/**
	 * affichage d'un message dans une fenêtre pop-up modale
	 * @param titre
	 * @param s
	 * @param ok
	 */
	public static boolean popupAlertAndWaitAvecTitre(String titre, String s, String ok) {
		// Blocks on future.get() until the queued alert's Future completes; any exception,
		// interruption included, returns false.
		Future<Boolean> future = AlertQueue.showAlertAndWait(() -> {
			debugInfo("Popup Alerte : %s", titre != null ? titre : s);
			Alert alert = new Alert(AlertType.INFORMATION);
			FxUtils.setCssPopup(alert.getDialogPane());
			alert.setHeaderText(titre);
			alert.setContentText(s);
			if (ok != null) {
				// lookupButton returns null when the pane has no OK button, hence the check before
				// renaming it.
				Button okButton = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
				if (okButton != null) okButton.setText(ok);
			}
			return alert;
		});
		try {
			return future.get();
		} catch (Exception ignored) {
			return false;
		}
	}

	public static void popupAlertAndWait(String s, String ok) {
		popupAlertAndWaitAvecTitre(null, s, ok);
	}

	/**
	 * popup avec option de bouton modifié
	 * @param titre
	 * @param s
	 * @param ok
	 */
	public static void popupAlertAvecTitre(String titre, String s, String ok) {
		// Only queues the alert factory and returns at once, without waiting for the alert's
		// result.
		AlertQueue.addAlerte(() -> {
			debugInfo("Popup Alerte : %s", titre != null ? titre : s);
			Alert alert = new Alert(AlertType.INFORMATION);
			FxUtils.setCssPopup(alert.getDialogPane());
			alert.setHeaderText(titre);
			alert.setContentText(s);
			if (ok != null) {
				Button okButton = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
				if (okButton != null) okButton.setText(ok);
			}
			return alert;
		});
	}

	public static void popupAlert(String s) {
		popupAlertAvecTitre(null, s, null);
	}

	public static void popupAlert(String s, String ok) {
		popupAlertAvecTitre(null, s, ok);
	}

	/**
	 * Blocks until the queued confirmation's Future completes, logs the question with its result,
	 * and returns false on any exception.
	 */
	public static boolean popupDialog(String s, boolean cancelByDefault) {
		Future<Boolean> future = AlertQueue.showAlertAndWait(() -> {
			Alert alert = new Alert(AlertType.CONFIRMATION);
			FxUtils.setCssPopup(alert.getDialogPane());
			alert.setHeaderText(s);
			if (cancelByDefault) {
				// par défaut pour enter : cancel
				((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setDefaultButton(false);
				((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setDefaultButton(true);
			}
			return alert;
		});
		try {
			boolean res = future.get();
			debugInfo("Popup : %s => %b", s, res);
			return res;
		} catch (Exception ignored) {
			return false;
		}
	}

	public static boolean popupDialog(String s) {
		// Enter defaults to Cancel in this form.
		return popupDialog(s, true);
	}

	/**
	 * showAndWait requires the FX thread. The prompt goes through translation, and an empty
	 * Optional means the dialog was cancelled.
	 */
	public static Optional<String> popupReadVal(String s, String input) {
		TextInputDialog dialog = new TextInputDialog(input);
		FxUtils.setCssPopup(dialog.getDialogPane());
		dialog.setHeaderText(null);
		dialog.setContentText(TransientConfig.translate(s));
		dialog.initStyle(StageStyle.UTILITY);
		dialog.initOwner(Main.sceneMain.getWindow());
		return dialog.showAndWait();
	}

	public static Optional<String> popupReadInt(String s, String input) {
		TextInputDialog dialog = new TextInputDialog(input);
		// Returning null vetoes an edit, so the field only ever holds digits. An empty field is
		// allowed, so the result may be an empty string, and a minus sign can't be typed.
		UnaryOperator<TextFormatter.Change> filter = change -> {
			String text = change.getControlNewText();
			if (text.matches("\\d*")) {
				return change;
			}
			return null;
		};
		dialog.getEditor().setTextFormatter(new TextFormatter<>(filter));
		FxUtils.setCssPopup(dialog.getDialogPane());
		dialog.setHeaderText(null);
		dialog.setContentText(TransientConfig.translate(s));
		dialog.initStyle(StageStyle.UTILITY);
		dialog.initOwner(Main.sceneMain.getWindow());
		return dialog.showAndWait();
	}

	public static Optional<String> popupReadMultiline(String s, String input) {
		// The TextArea replaces the dialog's own editor, so input preloads the area and the
		// dialog's result only tells OK from cancel. On OK the area's text is returned.
		TextInputDialog dialog = new TextInputDialog();
		FxUtils.setCssPopup(dialog.getDialogPane());
		dialog.setHeaderText(null);
		dialog.setTitle(TransientConfig.translate(s));
		dialog.initStyle(StageStyle.UTILITY);
		dialog.initOwner(Main.sceneMain.getWindow());
		TextArea textArea = new TextArea(input);
		textArea.setWrapText(true);
		dialog.getDialogPane().setContent(textArea);  // développe la fenêtre
		// Deferred so the focus request runs once the dialog is showing.
		Platform.runLater(textArea::requestFocus);
		Optional<String> retour = dialog.showAndWait();
		if (retour.isPresent()) {
			return Optional.ofNullable(textArea.getText());
		} else {
			return retour;
		}
	}

	/**
	 * Runs the action on CompletableFuture's default async executor and waits at most timeoutMs.
	 * On timeout or failure it cancels the future and logs the location two frames above this
	 * method's caller.
	 */
	public static void executeWithTimeout(Runnable action, long timeoutMs) {
		CompletableFuture<Void> future = CompletableFuture.runAsync(action);
		try {
			future.get(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			future.cancel(true);
			debugLine(2, "executeWithTimeout : %s", e);
		}
	}

	/**
	 * The event source must be the TextField whose text is updated. When inRep is set its text is
	 * used as the start directory; otherwise its parent is. An empty field falls back to the
	 * parent of background's path.
	 */
	public static void chooseFile(MouseEvent event, TextField background, boolean inRep)  {
		try {
			FileChooser fileChooser = new FileChooser();
			TextField textField = (TextField)event.getSource();
			if (!textField.getText().isEmpty()){
				if (inRep){
					fileChooser.setInitialDirectory(new File(textField.getText()));
				}else{
					fileChooser.setInitialDirectory(new File(textField.getText()).getParentFile());
				}
			}else if (background!=null && !background.getText().isEmpty()){
				fileChooser.setInitialDirectory(new File(background.getText()).getParentFile());
			}
			File file;
			try{
				file = fileChooser.showOpenDialog(Main.sceneMain.getWindow());
			}catch(IllegalArgumentException e) {
				fileChooser.setInitialDirectory(null);  // si on a modifié le texte et que c'est un répertoire bidon
				file = fileChooser.showOpenDialog(Main.sceneMain.getWindow());
			}
			if (file != null) {
				textField.setText(file.getPath());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The source field's text is used directly as the start directory; a rejected one triggers the
	 * same retry without a start directory.
	 */
	public static void chooseDir(MouseEvent event) {
		try {
			TextField temp = (TextField)event.getSource();
			DirectoryChooser directoryChooser = new DirectoryChooser();
			File initdir = new File(temp.getText());
			directoryChooser.setInitialDirectory(initdir);
			File dir;
			try{
				dir = directoryChooser.showDialog(Main.sceneMain.getWindow());
			}catch (IllegalArgumentException e) {
				directoryChooser.setInitialDirectory(null);  // si on a modifié le texte et que c'est un répertoire bidon
				dir = directoryChooser.showDialog(Main.sceneMain.getWindow());
			}
			if (dir != null) {
				temp.setText(dir.getPath());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts in the configured auto-save directory. A cancelled dialog leaves dir null, so the
	 * exception caught here makes the method return null, as any other failure does.
	 */
	public static String chooseDir(String title) {
		try {
			DirectoryChooser directoryChooser = new DirectoryChooser();
			File initdir = new File(Main.getConfig().getSauvegarde_auto());
			directoryChooser.setInitialDirectory(initdir);
			directoryChooser.setTitle(title);
			File dir;
			try{
				dir = directoryChooser.showDialog(Main.sceneMain.getWindow());
			} catch (IllegalArgumentException e) {
				directoryChooser.setInitialDirectory(null);  // si on a modifié le texte et que c'est un répertoire bidon
				dir = directoryChooser.showDialog(Main.sceneMain.getWindow());
			}
			return dir.getPath();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Names are sorted and walked from last to first, counting those with the prefix. The first 10
	 * counted are kept whatever their age; later ones are deleted only if modified before
	 * purgeTime. With names carrying a fileDateFormat timestamp, this order runs from newest to
	 * oldest. An unreadable directory ends in the catch.
	 */
	static public void deleteOldFiles(String rep, String prefix) {
		try {
			File repsav = new File(rep);
			String[] files = repsav.list();
			assert files != null;
			Arrays.sort(files);
			int nbfichiers = 0;
			// 10 days in milliseconds: 10 × 24 × 3600 × 1000 = 864,000,000.
			long purgeTime = System.currentTimeMillis() - 10L * 24 * 3600 * 1000;
			for (int i = files.length - 1; i >= 0; i--) {
				String file = files[i];
				if (file.startsWith(prefix)) {
					nbfichiers++;
					if (nbfichiers > 10) {
						File f = new File(rep + "/" + file);
						long lastModified = f.lastModified();
						if (lastModified < purgeTime) {
							debugInfo("deleting file " + file);
							f.delete();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The direct check joins strRep and form with no separator, so strRep must end with one.
	 * Otherwise the directory is scanned for a name the default-locale Collator ranks equal to
	 * form. If nothing matches, the nonexistent first path is returned.
	 */
	public static File findFileWhateverEncoded(String strRep, String form) {
		String filename = strRep + form;
		File f = Paths.get(filename).toFile();
		if (!f.exists()) {
			File rep = new File(strRep);
			Collator collator = Collator.getInstance(Locale.getDefault());    // compare file names with the locale Collator rather than equals
			String[] files = rep.list();
			if (files != null) for (String file : files) {
				if (collator.compare(file, form) == 0) {
					f = new File(rep, file);
					break;
				}
			}
		}
		return f;
	}

	public static String readHtmlRes(String name) {
		if (name == null || name.isEmpty()) return "";
		// The language suffix selects the html folder that is read.
		return readFileInJar("res/html" + TransientConfig.langueSuffixe + "/" + name);
	}

	/**
	 * Reads a classpath resource as UTF-8. A missing resource makes requireNonNull throw, which
	 * ends in an empty string, as any read error does.
	 */
	public static String readFileInJar(String name) {
		if (name == null || name.isEmpty()) return "";
		try {
			StringBuilder sb = new StringBuilder();
			Reader r = new BufferedReader(new InputStreamReader(Objects.requireNonNull(Main.class.getClassLoader().getResourceAsStream(name)), StandardCharsets.UTF_8));
			int amt;
			char[] buf = new char[1024];
			while ((amt = r.read(buf)) > 0) sb.append(buf, 0, amt);
			return sb.toString();
		} catch (Exception ignored) {
		}
		return "";
	}

	/**
	 * The entry is named after the file's base name only, so directory structure is flattened.
	 * Errors are logged, not thrown.
	 */
	static public void addToZipFile(String fileName, ZipOutputStream zos) {
		try {
			File file = new File(fileName);
			FileInputStream fis = new FileInputStream(file);
			ZipEntry zipEntry = new ZipEntry(file.getName());
			zos.putNextEntry(zipEntry);
			byte[] bytes = new byte[1024];
			int length;
			while ((length = fis.read(bytes)) >= 0) {
				zos.write(bytes, 0, length);
			}
			zos.closeEntry();
			fis.close();
		} catch (Exception e) {
			debugInfo("Impossible d'ajouter le fichier %s dans le fichier de sauvegarde %s", fileName, e.toString());
		}
	}

	static public void addToZipFile(String fileName, String content, ZipOutputStream zos) {
		try {
			ZipEntry zipEntry = new ZipEntry(fileName);
			zos.putNextEntry(zipEntry);
			// Encoded with the platform's default charset.
			zos.write(content.getBytes());
			zos.closeEntry();
		} catch (Exception e) {
			debugInfo("Impossible d'ajouter le fichier %s dans le fichier de sauvegarde %s", fileName, e.toString());
		}
	}

	/**
	 * The org.json parse accepts only a JSON object. An array, a bare string or a null o
	 * (serialized as "null") throws, so the method returns null.
	 */
	static public String toJson(Object o) {
		String res;
		synchronized (gson) {
			try {
				res = gson.toJson(o);
				new JSONObject(res);
			} catch (Exception e) {
				e.printStackTrace();
				res = null;
			}
		}
		return res;
	}

	// Returns true once the file is written.
	static public boolean saveJson(Object o, String filename) {
		synchronized (gson) {
			try {
				String str = gson.toJson(o);
				if (str != null) {
					new JSONObject(str);
					try (OutputStreamWriter file = new OutputStreamWriter(Files.newOutputStream(Paths.get(filename)), StandardCharsets.UTF_8)) {
						file.write(str);
					}
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Unlike the file readers there is no fallback here; parse exceptions reach the caller.
	 */
	public static <T> T fromJson(String s, Class<T> myclass) {
		synchronized (gson) {
			return gson.fromJson(s, myclass);
		}
	}

	/**
	 * A read or parse error, or a null result such as from an empty file, falls back to an
	 * instance from the public no-argument constructor. If that fails too, the failure is logged
	 * and reported through CloudManager.sendJdd, and null is returned. The lock is held during
	 * file I/O.
	 */
	static public <T> T fromJsonFile(String filename, Class<T> myclass) {
		synchronized (gson) {
			try {
				String content = new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
				T res = gson.fromJson(content, myclass);
				if (res != null) return res;
			} catch (Exception e) {
				debugLine("Lecture json from file %s : %s", filename, e.toString());
			}
			try {
				return myclass.getConstructor().newInstance();
			} catch (Exception e) {
				debugLine("Création json from file %s : %s", filename, e.toString());
				CloudManager.sendJdd("impossible de relire %s / type %s", filename, myclass.getSimpleName());
				return null;
			}
		}
	}

	/**
	 * No fallback: I/O errors and Gson parse exceptions reach the caller, and an empty file gives
	 * null.
	 */
	static public <T> T fromJsonFileWithException(String filename, Class<T> myclass) throws IOException {
		synchronized (gson) {
			String content = new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
			return gson.fromJson(content, myclass);
		}
	}

	/**
	 * Copies the stream to standard output line by line on a new thread, so the caller is not
	 * blocked; the thread ends when the stream does.
	 */
	public static void copyToOut(InputStream src) {
		new Thread(() -> {
			Scanner sc = new Scanner(src);
			while (sc.hasNextLine()) {
				System.out.println(sc.nextLine());
			}
		}).start();
	}

	/**
	 * The URL must be https because the connection is cast to HttpsURLConnection. Each line, the
	 * last included, gets a '\n', and the body is decoded with the platform charset. An error
	 * status makes getInputStream throw.
	 */
	public static String getHttp(String url) throws Exception {
		URL obj = new URL(url);
		HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
		// optional default is GET
		con.setRequestMethod("GET");
		//add request header
		con.setRequestProperty("User-Agent", "Biostim");
		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String inputLine;
		StringBuilder response = new StringBuilder();
		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine).append('\n');
		}
		in.close();
		return response.toString();
	}

	/**
	 * The step grows with magnitude: 49→1, 50→5, 999→10, 1000→100, 10000→1000. Negative values get
	 * 1.
	 */
	static public int getIntDelta(int value) {
		if (value < 50) {
			return 1;
		} else if (value < 100) {
			return 5;
		} else if (value < 1000) {
			return 10;
		} else if (value < 10000) {
			return 100;
		} else return 1000;
	}

	/**
	 * Thresholds sit 0.001 below round numbers, so 4.9995 already steps by 0.5 while 4.99 steps by
	 * 0.1.
	 */
	static public double getDoubleDelta(double value) {
		if (value < 4.999) {
			return 0.1;
		} else if (value < 19.999) {
			return 0.5;
		} else if (value < 99.999) {
			return 1.0;
		} else if (value < 499.999) {
			return 5.0;
		} else return 50.0;
	}

	/**
	 * 19→1, 20→5, 60→15.
	 */
	static public int getDeltaDuree(int duree) {
		if (duree < 20) {
			return 1;
		} else if (duree < 60) {
			return 5;
		} else return 15;
	}

	/**
	 * Accepts an optional sign. Null, decimals and values outside int range all give false.
	 */
	static public boolean isInteger(String string) {
		try {
			Integer.parseInt(string);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Seconds to mm:ss with minutes uncapped: 125 → "02:05", 6000 → "100:00".
	 */
	static public String stringOfTime(Integer time) {
		if (time != null) {
			int minute = time / 60;
			int seconde = time % 60;
			return String.format("%02d:%02d", minute, seconde);
		} else {
			return "";
		}
	}

	/**
	 * Formatted in the default locale, so the separator may be a comma. Rounding is half-up: 19.96
	 * stays below 20 and prints "20.0", while 20.6 prints "21".
	 */
	static public String stringOfReglage(double reglage) {
		if (reglage < 20) {
			return String.format("%.1f", reglage);  // en dessous de 20 on peut avoir des décimales
		} else {
			return String.format("%.0f", reglage);  //  sinon pas de décimale
		}
	}

	/**
	 * Spaces are removed, then "2:05" gives 2 × 60 + 5 = 125. An empty string gives 0. Text
	 * without a colon, or with non-numeric parts, prints the stack trace and returns 0. Parts
	 * after a second colon are ignored.
	 */
	static public int intOfTime(String time) {
		int seconde = 0;
		try {
			time = time.replaceAll(" ", "");
			if (!time.isEmpty()) {
				String[] temp = time.split(":");
				int min = Integer.parseInt(temp[0]);
				int sec = Integer.parseInt(temp[1]);
				seconde = min * 60 + sec;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return seconde;
	}

	/**
	 * Trailing non-digits are cut before parsing and a comma becomes a dot: "12,5 %" → "12,5" →
	 * 12.5. At least one digit is required, otherwise charAt throws.
	 */
	static public double parseDoubleSuffix(String num) {
		int lastOK = num.length() - 1;
		while (!Character.isDigit(num.charAt(lastOK))) lastOK--;
		num = num.substring(0, lastOK + 1);
		return Double.parseDouble(num.replaceAll(",", "."));
	}

	/**
	 * Same suffix cut as for doubles, but a comma is kept, so "1,5" throws NumberFormatException.
	 * "30 s" gives 30.
	 */
	static public int parseIntSuffix(String num) {
		int lastOK = num.length() - 1;
		while (!Character.isDigit(num.charAt(lastOK))) lastOK--;
		num = num.substring(0, lastOK + 1);
		return Integer.parseInt(num);
	}

}
