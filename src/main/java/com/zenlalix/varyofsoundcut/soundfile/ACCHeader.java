/*
 * Declares an empty class with no fields or methods.
 */
package com.zenlalix.varyofsoundcut.soundfile;

public class ACCHeader {
}
