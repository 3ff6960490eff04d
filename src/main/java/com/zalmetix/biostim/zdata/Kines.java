/*
 * Holds numbered names in two parallel lists, nums[k] pairing with noms[k], and rewrites the
 * configured JSON file after every add and every successful delete.
 */
package com.zalmetix.biostim.zdata;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Utils;

import java.util.ArrayList;

public class Kines {

    public ArrayList<Integer> nums = new ArrayList<>();
    public ArrayList<String> noms = new ArrayList<>();

    // attribue le premier numéro libre
    public int add(String nom) {
        int newNum;
        // This loop has an empty body; with nums [0, 1, 3] it stops at 2.
        for (newNum = 0; nums.contains(newNum); newNum++);
        nums.add(newNum);
        noms.add(nom);
        Utils.saveJson(this, Main.getConfig().getKineJson());
        return newNum;
    }

    public void delete(int i) {
        var pos = nums.indexOf(i);
        if (pos >= 0) {
            nums.remove(pos);
            noms.remove(pos);
            Utils.saveJson(this, Main.getConfig().getKineJson());
        }
    }
}
