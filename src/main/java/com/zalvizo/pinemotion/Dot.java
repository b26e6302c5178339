package com.zalvizo.pinemotion;

/**
 * Declared by Timelapse (field dot) and not used otherwise.
 */
public class Dot {
}
