/*
 * Supplies a wheel's item text by index, the item count and the maximum length.
 */
package com.elvarix.act.widget.pickerview;

  public interface WheelAdapter {
      String getItem(int index);
      int getItemsCount();
      int getMaximumLength();
  }
