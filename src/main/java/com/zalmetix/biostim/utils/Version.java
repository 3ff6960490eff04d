/*
 * Holds the build's version identifiers and derives from them a test flag, an SAV flag and a
 * documentation address carrying the current language.
 */
package com.zalmetix.biostim.utils;

public abstract class Version {
	public static final String version_soft = "2025.2j";
	public static final int num_version_soft = 20250210;
	public static final String checkSumFile= "20250210.hash";

	public static final String urlDocVersion = "https://vendor.example/biostim/doc/doc_2025.2.php";
	public static String getUrlDocVersion(){
		// The first character of the language suffix is dropped before it becomes the lang
		// parameter.
		return urlDocVersion+"?lang="+ TransientConfig.langueSuffixe.substring(1);
	}
	public static boolean isSAV(){
		return version_soft.contains("SAV");
	}
	public static boolean isVersionTest(){
		return version_soft.charAt(0)==' ';
	}

	public static final String versionBLEconnect="2.05";
	public static final String versionMacBle="1.04";
}
