/*
 * Builds a striped two-column Android table in which each row pairs a label view with a value
 * view. Callers queue Row objects with the chainable addRow and then call build, which creates a
 * new TableLayout and wraps each row's two views in a TableRow with weighted, zero-width columns.
 * TextRow is an inner class, so it reads the outer context, font attributes and text sizes at the
 * moment it is constructed. Size setters therefore affect only TextRows created after they are
 * called.
 */
package eu.dorvafen.blutagcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.zenrelia.font.FontTextView;

import java.util.ArrayList;

import pl.ulmonitor.tagctl.R;

public class KeyValueTable {
    private Context context;

    /**
     * Column widths are split by these weights because build gives both columns a width of 0. For
     * example, leftWeight 1 and rightWeight 2 give the label a third of the row.
     */
    protected float leftWeight = 1.0f;
    protected float rightWeight = 1.0f;

    protected TableLayout table;
    protected ArrayList<Row> rows = new ArrayList<>();
    protected int evenRowColor;
    protected int oddRowColor;
    protected int cellPadding;
    private float leftTextSize = 0;
    private float rightTextSize = 0;
    /**
     * Parsed once from an XML resource and passed to every FontTextView that TextRow creates.
     */
    private final AttributeSet fontAttributes;

    public KeyValueTable(Context context) {
    	this.context = context;
        evenRowColor = context.getResources().getColor(android.R.color.darker_gray);
        oddRowColor = context.getResources().getColor(R.color.StandardBackgroundGray);
        cellPadding = (int) context.getResources().getDimension(R.dimen.inputTextPadding);
        fontAttributes = Xml.asAttributeSet(context.getResources().getXml(R.xml.myriadpro_regular));
    }

    /**
     * Takes effect only for TextRows constructed after this call. A value of 0 or less leaves the
     * view's default size, and TextView treats the float as sp.
     */
    public void setRightTextSize(float scaledPixels) {
        this.rightTextSize = scaledPixels;
    }

    /**
     * Each call makes a fresh TableLayout and replaces the table field, but it reuses the same row
     * views. Android rejects adding a view that already has a parent, so call this once per set of
     * rows.
     */
    public TableLayout build()
    {
        table = new TableLayout(context);
        TableLayout.LayoutParams tableParams = new
            TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        table.setLayoutParams(tableParams);
        table.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);

        // These parameter objects are shared by every row and cell the loop creates.
        TableRow.LayoutParams leftColParamGravity = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, leftWeight);
        TableRow.LayoutParams rightColParamGravity = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, rightWeight);
        TableRow.LayoutParams rowParamGravity = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);

        for (int i = 0; i < rows.size(); i++) {
        	TableRow rowLayout = new TableRow(context);
            rowLayout.setLayoutParams(rowParamGravity);

            // Row 0 gets evenRowColor, row 1 oddRowColor, row 2 evenRowColor again, and so on.
            rowLayout.setBackgroundColor((i % 2) == 0 ? evenRowColor : oddRowColor);
            rowLayout.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);

            View leftTextView = rows.get(i).labelView;
            leftTextView.setLayoutParams(leftColParamGravity);
            rowLayout.addView(leftTextView);

            View rightTextView = rows.get(i).valueView;
            rightTextView.setLayoutParams(rightColParamGravity);
            // Gives the value a 3 px left gap from the label and replaces any padding the caller
            // set on this view.
            rightTextView.setPadding(3,0,0,0);
            rowLayout.addView(rightTextView);

            table.addView(rowLayout);
        }
        return table;
    }

    public KeyValueTable addRow(Row row) {
        rows.add(row);
        return this;
    }

    /**
     * Creates two FontTextViews with the shared font attributes and applies a text size only when
     * that size is positive.
     */
    public class TextRow extends Row {
        public TextRow(String key, String value) {
            FontTextView keyTextView = new FontTextView(context, fontAttributes);
            keyTextView.setText(key);
            if (leftTextSize > 0) {
                keyTextView.setTextSize(leftTextSize);
            }
            this.labelView = keyTextView;
            FontTextView valueTextView = new FontTextView(context, fontAttributes);
            valueTextView.setText(value);
            if (rightTextSize > 0) {
                valueTextView.setTextSize(rightTextSize);
            }
            this.valueView = valueTextView;
        }
    }

    /**
     * Plain holder for the two cells. Subclasses must set both views before build runs, because
     * build uses them directly.
     */
    public static class Row {
        protected View labelView;
        protected View valueView;
    }
}
