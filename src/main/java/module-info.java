/**
 * Declares the Biostim module: the JavaFX, desktop, database, mail, PDF, JSON, serial-port and
 * native-access modules it reads, the packages whose public types it exports, and the packages it
 * opens for deep reflection. Exports govern ordinary access, while opens let the named frameworks
 * reach private members, which FXML injection and Gson field binding rely on.
 */
module Biostim {
    requires javafx.controls;
    requires javafx.fxml;
    requires javafx.media;
    requires javafx.swing;
    requires javafx.web;
    requires java.desktop;
    requires java.prefs;
    requires java.sql;
    requires org.jsoup;
    requires itextpdf;
    requires jssc;
    requires jakarta.activation;
    requires jakarta.mail;
    requires com.google.gson;
    requires org.json;
    requires com.sun.jna;
    requires com.sun.jna.platform;
    requires com.microsoft.sqlserver.jdbc;
    requires java.net.http;
    
    exports com.zalmetix.biostim;
    exports com.zalmetix.biostim.utils;
    exports com.zalmetix.biostim.zdata;
    exports com.zalmetix.biostim.view;
    exports com.zalmetix.biostim.view.configuration;
    exports com.zalmetix.biostim.view.main;
    exports com.zalmetix.biostim.view.patient;
    exports com.zalmetix.biostim.view.planche;
    exports com.zalmetix.biostim.view.programme;
    exports com.zalmetix.biostim.view.programme.bfb;
    exports com.zalmetix.biostim.view.programme.bilan;
    exports com.zalmetix.biostim.utilsfx;
    
    // A qualified opens grants reflection only to the listed modules; reflective access from any
    // other module fails at run time with InaccessibleObjectException.
    opens com.zalmetix.biostim to javafx.graphics, javafx.fxml;
    opens com.zalmetix.biostim.utils to com.google.gson, javafx.fxml;
    // Opened but not exported, so other modules cannot compile against these types, while Gson can
    // still read and write their fields.
    opens com.zalmetix.biostim.comm to com.google.gson;
    opens com.zalmetix.biostim.zdata to com.google.gson;
    opens com.zalmetix.biostim.graph to javafx.fxml;
    // Ressources lues par le ClassLoader (new Image("/res/..."), url() des CSS, getResourceAsStream)
    opens res;
    opens res.html_fr;
    opens res.img;
    opens res.img.astronaute;
    opens res.img.avion;
    opens res.img.balance;
    opens res.img.div_anim;
    opens res.img.emy;
    opens res.img.foot;
    opens res.img.halloween;
    opens res.img.hiver;
    opens res.img.lapin;
    opens res.img.logo;
    opens res.img.lyon;
    opens res.img.maze;
    opens res.img.menfis;
    opens res.img.montagne;
    opens res.img.montgolfiere;
    opens res.img.noel;
    opens res.img.pacman;
    opens res.img.paques;
    opens res.img.perifit;
    opens res.img.pompier;
    opens res.img.skin1;
    opens res.img.skin3;
    opens res.images;
    opens res.style;
    opens com.zalmetix.biostim.view.configuration to javafx.fxml;
    opens com.zalmetix.biostim.view.main to javafx.fxml;
    opens com.zalmetix.biostim.view.patient to javafx.fxml;
    opens com.zalmetix.biostim.view.planche to javafx.fxml;
    opens com.zalmetix.biostim.view.programme to javafx.fxml;
    opens com.zalmetix.biostim.view.programme.bfb to javafx.fxml;
    opens com.zalmetix.biostim.view.programme.bilan to javafx.fxml;
}
