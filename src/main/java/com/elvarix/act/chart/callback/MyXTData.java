/*
 * An empty class with no fields or methods.
 */
package com.elvarix.act.chart.callback;

public class MyXTData {

}
