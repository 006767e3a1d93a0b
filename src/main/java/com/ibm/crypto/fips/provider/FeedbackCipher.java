/*
 * Declares what a feedback mode exposes: its mode name, its IV and a reset of its state back to
 * that IV.
 */
package com.ibm.crypto.fips.provider;

/**
 * A mode of operation that keeps an IV and a feedback state.
 */
interface FeedbackCipher {

    String getFeedback();

    byte[] getIV();

    /** Puts the feedback state back to the IV. */
    void reset();
}
