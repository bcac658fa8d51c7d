/*
 * Holds a tag string paired with an integer count.
 */
package com.elvarix.act;

class MedTag {
    int count;
    String tag;
}
