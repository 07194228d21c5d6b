package com.prilezo.arabic.audio;

/**
 * Process-wide shared-element transition bookkeeping; the dashboard resets it after each open.
 */
public class TransitionState {

    public static boolean inTransition;
    public static int transitionIndex;
}
