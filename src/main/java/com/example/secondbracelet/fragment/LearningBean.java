package com.example.secondbracelet.fragment;

/** One word card: the English word, its Chinese meaning, its phonetic symbol, and the names of
 * its sound and image files (in ConstantParams' word folders). Serializable, so that a word card
 * keeps it in its arguments. */
public class LearningBean implements java.io.Serializable {
	private final String engWord, chsMeans, symbol, sound_fn, org_fn;

	public LearningBean(String engWord, String chsMeans, String symbol, String sound_fn, String org_fn) {
		this.engWord = engWord;
		this.chsMeans = chsMeans;
		this.symbol = symbol;
		this.sound_fn = sound_fn;
		this.org_fn = org_fn;
	}

	public String getEngWord() { return engWord; }
	public String getChsMeans() { return chsMeans; }
	public String getSymbol() { return symbol; }
	public String getSound_fn() { return sound_fn; }
	public String getOrg_fn() { return org_fn; }
}
