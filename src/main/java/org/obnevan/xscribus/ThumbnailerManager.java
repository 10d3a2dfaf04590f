/*
 * Declares an empty class with no fields or methods.
 */
package org.obnevan.xscribus;

public class ThumbnailerManager
{
}
