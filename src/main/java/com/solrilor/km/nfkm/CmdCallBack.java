package com.solrilor.km.nfkm;

/**
 * Asks the user for what an operation needs (cards, pass phrases). Each prompt says what is wanted.
 */
public interface CmdCallBack {
	/**
	 * Asks for a card to be put into the slot (taking out the one there); false cancels the operation.
	 */
	boolean insertCard(Slot slot, String prompt);
	/**
	 * Asks for the pass phrase of a card or softcard being written ("" for none); null cancels.
	 */
	String newPassPhrase(String prompt);
	/**
	 * Asks for the pass phrase of a card or softcard; null cancels.
	 */
	String passPhrase(String prompt);
}
