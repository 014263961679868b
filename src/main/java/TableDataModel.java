/*
 * Keeps table rows as arbitrary objects in one Vector and leaves the columns and their order to
 * subclasses, which supply getColumnCount, getValueAt and compareRows. The row methods edit the
 * list without notifying listeners, so the linked table has to be revalidated and repainted after
 * changes, as sortByColumn does for its own. Once allowSortByHeader links a JTable, a single
 * header click sorts that column ascending and a Shift click descending.
 */
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

// Table model that holds a list of row objects
// You extend this class to provide the columns

abstract class TableDataModel extends AbstractTableModel {
    private Vector vec_data = new Vector();
    JTable sort_table = null;
    /**
     * Column of the last sort; a negative col passed to sortByColumn sorts by it again.
     */
    private int sort_column = 0;
    private boolean sort_ascending;
    /**
     * Built on the first sort and then reused; it reads sort_column each time it compares, so
     * later sorts by other columns still use the right one.
     */
    private Comparator sort_comparator = null;

    // Override to compare two rows by the given column
    public int compareRows(Object r1, Object r2, int col) {
	return 0;
    }

    public int getRowCount() {
	return vec_data.size();
    }

    public Object getRow(int row_index) {
	return vec_data.elementAt(row_index);
    }

    synchronized public void addRow(Object o) {
	vec_data.addElement(o);
    }

    synchronized public void insertRow(Object o, int i) {
	vec_data.insertElementAt(o, i);
    }

    synchronized public void removeRow(Object o) {
	vec_data.removeElement(o);
    }

    synchronized public void removeRow(int i) {
	vec_data.removeElementAt(i);
    }

    synchronized public void removeAllRows() {
	vec_data.removeAllElements();
    }

    synchronized public int indexOf(Object o) {
	return vec_data.indexOf(o);
    }

    synchronized public void setRowAt(Object o, int i) {
	vec_data.setElementAt(o, i);
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
	// Every cell is read-only.
	return false;
    }

    // Sort rows by column
    public void sortByColumn(int col, boolean ascending) {
	// Rows change places during the sort, so the old selection would point at different rows.
	if (sort_table != null)
	    sort_table.clearSelection();
	if (col >= 0)
	    sort_column = col;
	else if (sort_column < 0 || sort_column > getColumnCount())
	    sort_column = 0;
	sort_ascending = ascending;
	int n = getRowCount();
	if (n > 0) {
	    Object obj[] = vec_data.toArray();
	    if (sort_comparator == null) {
		sort_comparator = new Comparator() {
		    public int compare(Object o1, Object o2) {
			return compareRows(o1, o2, sort_column);
		    }
		    public boolean equals(Object o) {return false;}
		};
	    }
	    Arrays.sort(obj, sort_comparator);
	    vec_data.removeAllElements();
	    // Descending order is the ascending result read backwards, so rows that compare equal also
	    // end up in reverse order.
	    if (ascending)
		for (int i = 0; i < n; i++)
		    vec_data.addElement(obj[i]);
	    else
		for (int i = 0; i < n; i++)
		    vec_data.addElement(obj[n - i - 1]);
	    if (sort_table != null) {
		sort_table.revalidate();
    	        sort_table.repaint();
	    }
	}
    }

    // A table hosting a model which extends this class
    // calls allowSortByHeader to allow the user
    // to sort the table by clicking on the column headers.
    void allowSortByHeader(JTable table) {
	sort_table = table;
	table.setColumnSelectionAllowed(false);
	table.getTableHeader().addMouseListener(new MouseAdapter() {
	    public void mouseClicked(MouseEvent e) {
		int column = sort_table.getColumnModel().getColumnIndexAtX(e.getX());
		// Converting to the model index keeps the sort on the right data after columns are
		// dragged; -1 means the click missed every column.
		column = sort_table.convertColumnIndexToModel(column);
		if (e.getClickCount() != 1 || column == -1)
		    return;
		boolean sort_ascending = (e.getModifiers() & InputEvent.SHIFT_MASK) == 0;
		sortByColumn(column, sort_ascending);
	    }
	});
    }

    // Comparator tools
    int compareString(String a, String b) {
	// Nulls compare as empty strings, and the comparison goes by char code, so Zed sorts before
	// abba.
	if (a == null)
	    a = "";
	if (b == null)
	    b = "";
	return a.compareTo(b);
    }
}
