/*
 * Shortens chart axis labels for a chart range: for range 1, 7, 14, 30, 90 or 365 it returns a new
 * list holding characters 5 to 15 of each label, and for any other range it returns the given list
 * unchanged.
 */
package com.elvarix.act.chart.fragment.helper;

import java.util.ArrayList;
import java.util.List;

public class LabelHelper {

    public static List<String> getLabel(int range,List<String> label){
        List<String> labels = new ArrayList<String>();
        switch (range){
            case 1:
                for(String l : label){
                    // Takes the eleven characters at indices 5 to 15; a label shorter than 16
                    // characters throws StringIndexOutOfBoundsException.
                    l = l.substring(5, 16);
                    labels.add(l);
                }
                label = labels;
                break;
            case 7:
            case 14:
            case 30:
            case 90:
            case 365:
                for(String l : label){
                    l = l.substring(5, 16);
                    labels.add(l);
                }
                // Range 1 and these ranges return the trimmed copy; every other range returns the
                // input list itself.
                label = labels;
                break;
            default:
                break;
        }
        return label;
    }
}
