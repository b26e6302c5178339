/*
 * Stand-in for FancyShowCaseQueue of fancyshowcaseview 1.3.0 (me.toptas.fancyshowcase), which no
 * registry here serves: a plain stand-in written from this app's callers. The app only declares a
 * field of this type and never builds or shows one, so it has no members.
 */
package me.toptas.fancyshowcase;

public class FancyShowCaseQueue {
}
