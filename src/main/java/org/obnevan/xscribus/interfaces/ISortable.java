/*
 * Declares a one-method contract whose implementers sort themselves by an integer key.
 */
package org.obnevan.xscribus.interfaces;

public interface ISortable {
    public void sortBy(int key);
}
