/*
 * Reads a classpath text resource into memory as rows of fields split on semicolons, where a field
 * in double quotes may hold semicolons and doubled quotes. Any failure while loading, including a
 * missing resource, is swallowed and keeps the rows read so far; get returns an empty string out
 * of range, while getInt and getDouble throw.
 */
package com.zalmetix.biostim.zdata;

import com.zalmetix.biostim.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Objects;

// pour stocker un fichier data (comme conf) rapidement accessible en mémoire
public class Csv {

    private final ArrayList<ArrayList<String>> content = new ArrayList<>();

    public Csv(String filename) {
        try {
            // Class-loader lookup, so the name is taken from the classpath root without a leading
            // slash; bytes decode with the platform default charset.
            BufferedReader r = new BufferedReader(new InputStreamReader(Objects.requireNonNull(this.getClass().getClassLoader().getResourceAsStream(filename))));
            String line;
            while ((line = r.readLine()) != null) {
                content.add(decoupe(line, ';', filename, content.size()));
            }
            r.close();
        } catch (Exception e) {
        }
    }

    public int nbRows() {
        return content.size();
    }

    public String get(int row, int col) {
        try {
            return content.get(row).get(col);
        } catch (Exception e) {
            return "";
        }
    }

    public int getInt(int row, int col) {
        return Integer.parseInt(content.get(row).get(col));
    }

    public double getDouble(int row, int col) {
        // Accepts a decimal comma, e.g. "1,5" reads as 1.5.
        return Double.parseDouble(content.get(row).get(col).replace(',', '.'));
    }

    /**
     * Example: a;"b""c";d gives a, b"c and d, the position jumping past the closing quote and the
     * separator after it; a trailing separator adds no empty field, and an unclosed quote is
     * logged and returns the fields so far.
     */
    private ArrayList<String> decoupe(String line, char sep, String file, int num) {
        ArrayList<String> res = new ArrayList<>();

        int pos = 0;
        while (pos < line.length()) {
            if (line.charAt(pos) == '"') { // guillemets
                int pos_fin = line.indexOf('"', pos + 1);
                while (pos_fin != -1 && line.length() > pos_fin + 1 && line.charAt(pos_fin + 1) == '"') {
                    pos_fin = line.indexOf('"', pos_fin + 2);
                }
                if (pos_fin == -1) {
                    Utils.debugInfo("line %d incohérente dans %s (%s)", num, file, line);
                    return res;
                }
                res.add(line.substring(pos + 1, pos_fin).replace("\"\"", "\""));
                pos = pos_fin + 2;
            } else {
                int pos_fin = line.indexOf(sep, pos);
                if (pos_fin == -1) {
                    res.add(line.substring(pos));
                    return res;
                }
                res.add(line.substring(pos, pos_fin));
                pos = pos_fin + 1;
            }
        }
        return res;
    }
}
