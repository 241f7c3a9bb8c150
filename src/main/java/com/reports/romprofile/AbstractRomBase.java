/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package com.reports.romprofile;

public abstract class AbstractRomBase {
}
