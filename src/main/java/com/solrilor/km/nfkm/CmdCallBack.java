package com.solrilor.km.nfkm;

/**
 * Asks the user for what an operation needs (cards, pass phrases, confirmations). The prompts come
 * with the operations that use them.
 */
public interface CmdCallBack {
}
