/*
 * Plain holder of an id, a title and a descr string, with no behaviour.
 */
package io.jalvarex.utility;

public class FAQItem {
    public int id;
    public String title;
    public String descr;
}
