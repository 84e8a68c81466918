// Stand-in for the chart library's Highlight (the library is not served): the touched entry's place,
// which the app's listener and marker take and do not read.
package com.github.mikephil.charting.highlight;

/**
 * Empty here, while the library's Highlight holds the touched entry's x, y and data set index.
 */
public class Highlight {
}
