/*
 * Shows a list of tracks in a window and lets the user pick, reorder, save, load and play them,
 * while keeping its two playback checkboxes in step with the parent jukeboxc window. Playlist text
 * arrives as lines separated by the parent's inetnl string, each holding four tab-separated
 * fields, and set parses it into TrackModel rows and selects every row. The button and key
 * handlers then work from the current selection: doPlay builds a request from the selected files
 * and passes it to parent.action, doSave writes the rows to a file, and doUp and doDown shift the
 * selected runs and carry the selection with them. Loading a file rebuilds the text with inetnl
 * and goes through set again, which replaces every row.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class Playlist extends JFrame
implements ActionListener, ListSelectionListener {
    /**
     * Holds the rows; the table, header sorting and the up and down moves all change this one
     * model.
     */
    TrackModel	track_model = new TrackModel();
    JTable	track_table;
    /**
     * Shared by every action; several separate runs of rows can be selected at once, so the loops
     * below test each index between the minimum and the maximum.
     */
    ListSelectionModel
		track_select;
    JButton	play_button;
    JButton	stop_button;
    JButton	save_button;
    JButton	load_button;
    JButton	close_button;
    JCheckBox	sequential_checkbox;	// sequential playback
    JCheckBox	continuous_checkbox;
    JButton	up_button;
    JButton	down_button;
    /**
     * Last text given to set; it must be non-null when the constructor runs, because Util.split
     * calls indexOf on it.
     */
    String	playlist = null;

    /**
     * Supplies inetnl, hostnl, user and its own checkboxes, and receives play, stop and checkbox
     * changes.
     */
    jukeboxc parent;

    Playlist(jukeboxc parent, String playlist) {
	super("Playlist");
	this.track_table = new JTable(track_model);
	this.track_select = new DefaultListSelectionModel();
	this.play_button = new JButton("Play");
	this.stop_button = new JButton("Stop");
	this.save_button = new JButton("Save");
	this.load_button = new JButton("Load");
	this.close_button = new JButton("Close");
	this.sequential_checkbox = new JCheckBox("Sequential");
	this.continuous_checkbox = new JCheckBox("Continuous");
	this.up_button = new JButton(getImageIcon("up-arrow.gif"));
	this.down_button = new JButton(getImageIcon("down-arrow.gif"));
	// Both parent and playlist must be assigned before createPanel runs, since building the table
	// calls set, which reads both, and the button panel copies the parent's checkboxes.
	this.parent = parent;
	this.playlist = playlist;
	// Closing only hides the window, so the same instance and its rows survive to be shown again.
	setDefaultCloseOperation(HIDE_ON_CLOSE);
	setContentPane(createPanel());
	pack();
	// Runs after pack because centring uses the packed width and height, shrinking the frame first
	// if it is larger than the screen.
	Util.centreFrame(this);	
    }

    Icon getImageIcon(String filename) {
	return new ImageIcon(getClass().getResource(filename));
    }

    JPanel createPanel() {
	JPanel panel = Util.verticalBoxPanel(5, 5, 5, 5);
	panel.add(createTablePanel());
	panel.add(Box.createRigidArea(new Dimension(5, 5)));
	panel.add(createButtonPanel());
	return panel;
    }

    JPanel createTablePanel() {
	JPanel panel = new JPanel();
	// Multiple intervals let the user pick scattered tracks; play, save and the move methods all
	// skip the unselected gaps.
	track_select.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	track_select.addListSelectionListener(this);
	track_table.setSelectionModel(track_select);
	// Header clicks sort the rows, and each sort clears the selection.
	track_model.allowSortByHeader(track_table);
	// Widths of 150, 150 and 300 add up to the 600 pixel width given to the scroll pane below.
	track_table.getColumnModel().getColumn(0).setPreferredWidth(150);
	track_table.getColumnModel().getColumn(1).setPreferredWidth(150);
	track_table.getColumnModel().getColumn(2).setPreferredWidth(300);

	JScrollPane scroll_pane = new JScrollPane(track_table);
	scroll_pane.setPreferredSize(new Dimension(600, 500));

	panel.setLayout(new BorderLayout());
	panel.setBorder(Util.createEtchedTitledBorder("Selected Tracks"));
	panel.add(scroll_pane, BorderLayout.CENTER);

	set(playlist);

	track_table.addKeyListener(new KeyAdapter() {
	    public void keyPressed(KeyEvent e) {
		int key = e.getKeyCode();
		// The modifiers must equal Ctrl alone, so Ctrl+Shift+Up does nothing; Left acts as Up and
		// Right as Down.
		if (e.getModifiers() != InputEvent.CTRL_MASK)
		    return;
		switch (key) {
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_UP:
		    doUp();
		    break;
		case KeyEvent.VK_RIGHT:
		case KeyEvent.VK_DOWN:
		    doDown();
		    break;
		}
		return;
	    }
	});
	return panel;
    }

    JPanel createButtonPanel() {
	JPanel panel = Util.horizontalBoxPanel(5, 5, 5, 5);

	JPanel arrow_panel = Util.verticalBoxPanel(0, 0, 0, 0);
	// The two arrows stack into a column 25 pixels wide and 26 high.
	Dimension buttonSize = new Dimension(25, 13);
	up_button.setPreferredSize(buttonSize);
	down_button.setPreferredSize(buttonSize);
	arrow_panel.add(up_button);
	arrow_panel.add(down_button);

	Dimension gap_size = new Dimension(5, 0);
	panel.add(arrow_panel);
	// Glue on both ends of the row keeps the controls centred when the window widens.
	panel.add(Box.createHorizontalGlue());
	panel.add(play_button);
	panel.add(Box.createRigidArea(gap_size));
	panel.add(stop_button);
	panel.add(Box.createRigidArea(gap_size));
	panel.add(save_button);
	panel.add(Box.createRigidArea(gap_size));
	panel.add(load_button);
	panel.add(Box.createRigidArea(gap_size));
	panel.add(close_button);
	panel.add(Box.createRigidArea(gap_size));
	panel.add(sequential_checkbox);
	panel.add(Box.createRigidArea(gap_size));
	panel.add(continuous_checkbox);
	panel.add(Box.createHorizontalGlue());

	play_button.addActionListener(this);
	stop_button.addActionListener(this);
	save_button.addActionListener(this);
	load_button.addActionListener(this);
	close_button.addActionListener(this);
	up_button.addActionListener(this);
	down_button.addActionListener(this);
	sequential_checkbox.addActionListener(this);
	continuous_checkbox.addActionListener(this);

	play_button.setToolTipText("Play the selected tracks");
	stop_button.setToolTipText("Stop playing music");
	save_button.setToolTipText("Save the selected tracks to a file");
	load_button.setToolTipText("Load a playlist from a file");
	close_button.setToolTipText("Close the playlist window");
	up_button.setToolTipText("Move the selected tracks up (Ctrl-Up)");
	down_button.setToolTipText("Move the selected tracks down (Ctrl-Down)");
	sequential_checkbox.setToolTipText("Play tracks in order, not randomly");
	continuous_checkbox.setToolTipText("Play continuously, even when sequential");

	// Runs last so the new checkboxes start with the parent's states, including whether Continuous
	// is enabled.
	setCheckboxes();

	return panel;
    }

    /**
     * Dispatches by comparing the source with each field; a checkbox click passes
     * propagate_to_checkbox false because the box already shows its new value, and true for the
     * parent so the change reaches it.
     */
    public void actionPerformed(ActionEvent e) {
	Object o = e.getSource();
	if (o == play_button)
	    doPlay();
	else if (o == stop_button)
	    parent.doStop();
	else if (o == save_button)
	    doSave();
	else if (o == load_button)
	    doLoad();
	else if (o == close_button)
	    setVisible(false);
	else if (o == up_button)
	    doUp();
	else if (o == down_button)
	    doDown();
	else if (o == sequential_checkbox)
	    setSequential(sequential_checkbox.isSelected(), false, true);
	else if (o == continuous_checkbox)
	    setContinuous(continuous_checkbox.isSelected(), false, true);
    }

    /**
     * propagate_to_checkbox copies the value into this window's checkbox when the change comes
     * from elsewhere. propagate_to_parent forwards a user's click to the parent, which is called
     * with propagate_to_parent false, the flag that here stops forwarding.
     */
    void setSequential(boolean sequential, boolean propagate_to_checkbox, boolean propagate_to_parent) {
	if (propagate_to_checkbox)
	    sequential_checkbox.setSelected(sequential);
	// Continuous is only usable in sequential mode; playlist_request ignores it while it is
	// disabled.
	continuous_checkbox.setEnabled(sequential);
	// Continuous is forced to the opposite of sequential: turning Sequential on clears it, turning
	// it off ticks the now disabled box, and the false flag keeps this inner change from reaching
	// the parent.
	setContinuous(sequential == false, true, false);
	if (propagate_to_parent)
	    parent.setSequential(sequential, true, false);
    }

    /**
     * With both flags false this changes nothing.
     */
    void setContinuous(boolean continuous, boolean propagate_to_checkbox, boolean propagate_to_parent) {
	if (propagate_to_checkbox)
	    continuous_checkbox.setSelected(continuous);
	if (propagate_to_parent)
	    parent.setContinuous(continuous, true, false);
    }

    /**
     * Reads the parent's checkbox fields directly, so the parent must have built them before this
     * window is created.
     */
    void setCheckboxes() {
	sequential_checkbox.setSelected(parent.sequential_checkbox.isSelected());
	continuous_checkbox.setSelected(parent.continuous_checkbox.isSelected());
	continuous_checkbox.setEnabled(parent.continuous_checkbox.isEnabled());
    }

    // playlist contains a list of tracks, one per line:
    // artist, album, title and file separated by tabs;
    // an empty artist or album repeats the previous one
    void set(String playlist) {
	String last_artist;
	String last_album;
	this.playlist = playlist;

	// Util.split keeps the piece after the last separator, so text ending in inetnl yields a final
	// empty line, which the field count below then skips.
	Vector vec_data = Util.split(this.playlist, parent.inetnl);
	track_model.removeAllRows();
	last_artist = "";
	last_album = "";
	for (Iterator i = vec_data.iterator(); i.hasNext(); ) {
	    Vector vec_track = Util.split((String) i.next(), "\t");
	    // Example: a line with only artist, album and title has three fields and is dropped, as is
	    // a line with five.
	    if (vec_track.size() != 4)
		continue;
	    String artist = (String) vec_track.get(0);
	    String album = (String) vec_track.get(1);
	    String title = (String) vec_track.get(2);
	    String file = (String) vec_track.get(3);
	    // Example: a line with artist A and album X, followed by a line starting with two tabs,
	    // gives the second row artist A and album X too; an empty artist on the first line stays
	    // empty.
	    if (artist.equals(""))
		artist = last_artist;
	    if (album.equals(""))
		album = last_album;
	    last_artist = artist;
	    last_album = album;
	    track_model.addRow(new TrackData(artist, album, title, file));
	}
	// Every loaded row starts selected, so Play or Save right after a load uses the whole list; an
	// empty list clears the selection rather than setting an interval that ends at -1.
	if (track_model.getRowCount() == 0)
	    track_select.clearSelection();
	else
	    track_select.setSelectionInterval(0, track_model.getRowCount() - 1);
  	track_table.revalidate(); // for rows have changed, not columns
  	track_table.repaint();
    }

    void doPlay() {
	// Either bound being -1 means nothing is selected.
	int min_row = track_select.getMinSelectionIndex();
	int max_row = track_select.getMaxSelectionIndex();
	if (min_row == -1 || max_row == -1) {
	    error("No tracks selected");
	    return;
	}
	StringBuffer b = new StringBuffer(65536);
	// Only selected rows inside the range are sent, each file followed by inetnl; the extra inetnl
	// after the loop leaves an empty line at the end, so files a and b give a, inetnl, b, inetnl,
	// inetnl.
	for (int i = min_row; i <= max_row; i++)
	    if (track_select.isSelectedIndex(i))
		b.append(((TrackData) track_model.getRow(i)).file).append(parent.inetnl);
	b.append(parent.inetnl);
	String response = parent.action(playlist_request(b));
	// A null response shows no dialog.
	message(response);
    }

    String playlist_request(StringBuffer b) {
	// Options start as f; Sequential adds s, and Continuous adds c only while it is both enabled
	// and ticked, so with both on the request reads options:fsc, then criteria: and inetnl, then
	// the file list.
	String req_str = "user:" + parent.user + " command:file options:f";
	if (sequential_checkbox.isSelected())
	    req_str += "s";
	if (continuous_checkbox.isEnabled() && continuous_checkbox.isSelected())
	    req_str += "c";
	req_str += " criteria:" + parent.inetnl;
	req_str += b.toString();
	return req_str;
    }

    void doSave() {
	int min_row = track_select.getMinSelectionIndex();
	int max_row = track_select.getMaxSelectionIndex();
	if (min_row == -1 || max_row == -1) {
	    error("No tracks selected");
	    return;
	}
	JFileChooser file_chooser = new JFileChooser();
	file_chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	int retval = file_chooser.showSaveDialog(this);
	if (retval != JFileChooser.APPROVE_OPTION)
	    return;
	File file = file_chooser.getSelectedFile();
	if (file == null)
	    return;

	StringBuffer b = new StringBuffer(65536);
	// Every field is written in full, with no blanks for repeated artists or albums, and each line
	// ends with the parent's hostnl rather than inetnl; doLoad reads the file back line by line,
	// so set again sees four fields per line.
	for (int i = min_row; i <= max_row; i++)
	    if (track_select.isSelectedIndex(i)) {
		TrackData d = (TrackData) track_model.getRow(i);
		b.append(d.artist);
		b.append('\t');
		b.append(d.album);
		b.append('\t');
		b.append(d.title);
		b.append('\t');
		b.append(d.file);
		b.append(parent.hostnl);
	    }

	// Failures from opening the FileWriter and from the checkError test both end in the same
	// dialog naming the file.
	try {
	    PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
	    out.print(b.toString());
	    out.flush();
	    out.close();
	    // PrintWriter hides write errors, such as a full disk, until checkError is asked.
	    if (out.checkError())
		throw new IOException("Write error");
	} catch (IOException e) {
	    JOptionPane.showMessageDialog(null, "File: " + file.getName() + "\n" + e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
	}
    }

    void doLoad() {
	JFileChooser file_chooser = new JFileChooser();
	file_chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	int retval = file_chooser.showOpenDialog(this);
	if (retval != JFileChooser.APPROVE_OPTION)
	    return;
	File file = file_chooser.getSelectedFile();
	if (file == null)
	    return;

	StringBuffer b = new StringBuffer(65536);
	// Try-with-resources closes the reader both at the end of the file and on an error.
	try (BufferedReader in = new BufferedReader(new FileReader(file))) {
	    while (true) {
		String s = in.readLine();
		if (s == null)
		    break;
		// readLine drops whatever line ending the file used, and inetnl is appended so set can
		// split on it.
		b.append(s).append(parent.inetnl);
	    }
	} catch (IOException e) {
	    JOptionPane.showMessageDialog(null, "File: " + file.getName() + "\n" + e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
	    // After a read error the current rows are left as they were.
	    return;
	}

	set(b.toString());
    }

    /**
     * Each run of consecutive selected rows moves up one place: the row just above the run is
     * taken out and reinserted just below it.
     */
    void doUp() {
	if (track_select.isSelectionEmpty())
	    return;
	int min_row = track_select.getMinSelectionIndex();
	int max_row = track_select.getMaxSelectionIndex();
	int row_count = track_model.getRowCount();

	for (int i_src = min_row; i_src <= max_row; i_src++) {
	    if (track_select.isSelectedIndex(i_src) == false)
		continue;
	    int i_dst = i_src + 1;
	    // Stops on the first unselected row after the run, or at row_count.
	    while (i_dst < row_count && track_select.isSelectedIndex(i_dst))
		i_dst++;
	    // A run that already starts at the top cannot move and is left alone.
	    if (i_src != 0) {
		Object obj = track_model.getRow(i_src - 1);
		// Inserting before removing keeps i_dst at its original position, since the removed index
		// lies above it; example: rows r0 to r4 with 2 and 3 selected become r0 r2 r3 r1 r4, and
		// the selection becomes 1 and 2.
		track_model.insertRow(obj, i_dst);
		track_model.removeRow(i_src - 1);
		// The selection follows the run: the row above the run becomes selected and the run's old
		// last row is deselected.
		track_select.addSelectionInterval(i_src - 1, i_src - 1);
		track_select.removeSelectionInterval(i_dst - 1, i_dst - 1);
	    }
	    // Jumps past the run, and the loop's increment then also steps over the unselected row at
	    // i_dst.
	    i_src = i_dst;
	}
    }

    /**
     * Mirror of doUp, walking runs from the bottom: the row just below each run is moved to just
     * above it.
     */
    void doDown() {
	if (track_select.isSelectionEmpty())
	    return;
	int min_row = track_select.getMinSelectionIndex();
	int max_row = track_select.getMaxSelectionIndex();
	int row_count = track_model.getRowCount();

	for (int i_src = max_row; i_src >= min_row; i_src--) {
	    if (track_select.isSelectedIndex(i_src) == false)
		continue;
	    int i_dst = i_src - 1;
	    while (i_dst >= 0 && track_select.isSelectedIndex(i_dst))
		i_dst--;
	    // A run that ends at the last row stays where it is.
	    if (i_src != row_count - 1) {
		Object obj = track_model.getRow(i_src + 1);
		// Here removal comes first, because the removed index lies below the insertion point and
		// does not shift it; example: rows r0 to r4 with 1 and 2 selected become r0 r3 r1 r2 r4,
		// and the selection becomes 2 and 3.
		track_model.removeRow(i_src + 1);
		track_model.insertRow(obj, i_dst + 1);
		track_select.addSelectionInterval(i_src + 1, i_src + 1);
		track_select.removeSelectionInterval(i_dst + 1, i_dst + 1);
	    }
	    i_src = i_dst;
	}
    }

    public void valueChanged(ListSelectionEvent e) {
    }

    void error(String s) {
	error(s, null);
    }

    void error(String s, Throwable e) {
	// A one-line message with no throwable is shown as plain text, and anything else appears in a
	// scrolling area.
	if (s == null && e == null)
	    return;
	JOptionPane.showMessageDialog(null, Util.exceptionToDisplay(s, e), "Error", JOptionPane.ERROR_MESSAGE);
    }

    void message(String s) {
	if (s == null)
	    return;
	// Multi-line responses are placed in a scrolling text area by Util.exceptionToDisplay.
	JOptionPane.showMessageDialog(null, Util.exceptionToDisplay(s, null), "Jukebox Response", JOptionPane.PLAIN_MESSAGE);
    }
}
