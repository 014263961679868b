/*
 * Exercises the jukebox client end to end, inside one JVM. Each test starts a fresh client window
 * aimed at a loopback server socket, then triggers buttons, keys or header clicks. It checks the
 * request line the socket received, the text of the message dialog that followed, and the rows,
 * order and selection of the Playlist table. serve accepts once on its own thread and queues what
 * it read, so a test calls serve before the click that connects and takes the request afterwards
 * with request. Help and version are run in a child JVM, since those options end the process.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Drives a real jukeboxc window, and the Playlist window that its doList opens, against a server
// socket of the test's own on 127.0.0.1. Clicks run on the event thread without waiting, as a
// user's do, and the test answers the modal dialogs they open.

public class JukeboxcTest {
    /**
     * The name every request is expected to carry in its user: field.
     */
    String user = System.getProperty("user.name");
    ServerSocket server;
    /**
     * Filled by serve threads and drained by request; a failed serve queues the exception text, so
     * it surfaces as a mismatched assertion rather than a hang.
     */
    BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    jukeboxc client;

    @Before
    public void open() throws Exception {
	server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	// invokeAndWait, so client is set and showing before the test method starts.
	SwingUtilities.invokeAndWait(() -> {
	    client = new jukeboxc("Jukebox", "127.0.0.1", String.valueOf(server.getLocalPort()));
	    client.setVisible(true);
	});
    }

    @After
    public void close() throws Exception {
	// Closing first makes any serve thread still blocked in accept throw, which ends that thread.
	server.close();
	SwingUtilities.invokeAndWait(() -> {
	    // Window.getWindows also lists dialogs and Playlist windows, so nothing from one test
	    // stays open into the next.
	    for (Window w : Window.getWindows())
		w.dispose();
	});
    }

    // Answers one connection with reply; the request, its lines joined by \n, goes to requests.
    void serve(String reply) {
	new Thread(() -> {
	    // One accept per call: a test that connects twice calls serve twice.
	    try (Socket s = server.accept()) {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
		StringBuilder b = new StringBuilder(in.readLine());
		// Only a file request has more lines; they are read up to the empty line and joined with
		// \n, so the lines "...criteria:", "/A", "/B", "" give "...criteria:\n/A\n/B".
		if (b.indexOf("command:file") != -1)
		    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine())
			b.append('\n').append(line);
		requests.add(b.toString());
		// The reply is written after the request is queued; closing the socket at the end of the
		// try ends the reply.
		s.getOutputStream().write(reply.getBytes("ISO-8859-1"));
	    } catch (IOException e) {
		requests.add(e.toString());
	    }
	}).start();
    }

    String request() throws InterruptedException {
	// Null after 10 seconds with no request, so the following assertEquals fails instead of the
	// test hanging.
	return requests.poll(10, TimeUnit.SECONDS);
    }

    void assertNoConnection() throws IOException {
	// The 300 ms timeout stays on the server socket, so a serve after this would time out as well;
	// each use is the last step of its test.
	server.setSoTimeout(300);
	try {
	    // Any connection within the timeout fails the test; the timeout exception is the passing
	    // case.
	    server.accept().close();
	    fail("a connection was made");
	} catch (SocketTimeoutException e) {
	}
    }

    static void later(Runnable r) {
	// Not waiting matters: a click that opens a modal dialog stays inside its event until the
	// dialog closes, so invokeAndWait on it would block the test thread.
	SwingUtilities.invokeLater(r);
    }

    // Lets the event thread finish what it was given; a modal dialog opened since stays open.
    static void idle() throws Exception {
	// The empty task runs only after every event queued before it; a modal dialog pumps events
	// itself, which is why this returns with the dialog still open.
	SwingUtilities.invokeAndWait(() -> {});
    }

    static void key(Component c, int code, int modifiers) {
	// The listeners are called directly rather than the event dispatched, so focus plays no part
	// and only KeyListeners see the key.
	KeyEvent e = new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED);
	later(() -> {
	    for (KeyListener l : c.getKeyListeners())
		l.keyPressed(e);
	});
    }

    static <T> T find(Container c, Class<T> type) {
	for (Component k : c.getComponents()) {
	    // Depth first: a nested container is searched fully before later siblings, and the first
	    // match wins.
	    T t = type.isInstance(k) ? type.cast(k) : (k instanceof Container) ? find((Container) k, type) : null;
	    if (t != null)
		return t;
	}
	return null;
    }

    // The component of that type in the dialog that is showing, or null after tries checks 50 ms apart.
    static <T> T dialog(Class<T> type, int tries) throws Exception {
	for (int i = 0; i < tries; i++) {
	    for (Window w : Window.getWindows()) {
		// Only showing dialogs are searched, so one disposed in an earlier step is not found
		// again.
		T t = (w instanceof JDialog && w.isShowing()) ? find(w, type) : null;
		if (t != null)
		    return t;
	    }
	    Thread.sleep(50);
	}
	return null;
    }

    // Waits for the message dialog, closes it and returns "title: text".
    static String answer() throws Exception {
	// 200 tries at 50 ms is about ten seconds; with no dialog, pane is null and the next line
	// fails the test.
	JOptionPane pane = dialog(JOptionPane.class, 200);
	Object m = pane.getMessage();
	// A message that is a JScrollPane is read from the JTextArea it shows; any other message is
	// taken as a String.
	String text = (m instanceof JScrollPane) ? ((JTextArea) ((JScrollPane) m).getViewport().getView()).getText() : (String) m;
	// The title comes from the dialog around the pane, such as "Jukebox Response" or "Error" as
	// the tests expect.
	String title = ((JDialog) SwingUtilities.getWindowAncestor(pane)).getTitle();
	// Setting the value closes the option pane's dialog as OK would, letting the click that opened
	// it return.
	SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
	return title + ": " + text;
    }

    static void assertNoDialog() throws Exception {
	// idle first, so a dialog queued by an earlier event has had its chance to open; then one
	// check with no waiting.
	idle();
	assertNull(dialog(JOptionPane.class, 1));
    }

    static void choose(File file) throws Exception {
	// Approving on the event thread closes the chooser as a user's OK would; idle then lets the
	// save or load that follows finish.
	JFileChooser chooser = dialog(JFileChooser.class, 200);
	SwingUtilities.invokeAndWait(() -> {
	    chooser.setSelectedFile(file);
	    chooser.approveSelection();
	});
	idle();
    }

    Playlist openPlaylist(String reply) throws Exception {
	serve(reply);
	// client.list_button is read here, on the test thread, when the method reference is made.
	later(client.list_button::doClick);
	idle();
	// The list request is taken off the queue unchecked, so a later request call gets the next
	// one.
	request();
	assertTrue(client.playlist_frame.isShowing());
	return client.playlist_frame;
    }

    // One letter a row, from the titles.
    static String titles(Playlist p) {
	String s = "";
	// Column 2 is the title, so the ABCDE rows read e.g. "ACDBE" after a move.
	for (int i = 0; i < p.track_model.getRowCount(); i++)
	    s += p.track_model.getValueAt(i, 2);
	return s;
    }

    static String selected(Playlist p) {
	// Prints as e.g. "[1, 2]".
	return Arrays.toString(p.track_table.getSelectedRows());
    }

    // An empty artist or album repeats the one before.
    static final String REPEATS = "Miles Davis\tKind of Blue\tSo What\t/m/1\r\n\t\tBlue in Green\t/m/3\r\nNina Simone\t\tSinnerman\t/n/5\r\n";
    /**
     * Five rows with one-letter titles A to E and files /A to /E, alike in artist and album, so
     * moves and sorts show in titles.
     */
    static final String ABCDE = "a\tx\tA\t/A\r\na\tx\tB\t/B\r\na\tx\tC\t/C\r\na\tx\tD\t/D\r\na\tx\tE\t/E\r\n";

    String run(String arg) throws Exception {
	// The class path is the directory or jar that jukeboxc was loaded from.
	String classes = new File(jukeboxc.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes, "jukeboxc", arg)
	    .redirectErrorStream(true).start();
	// Errors are merged into the output, and all of it is read before waitFor.
	String out = new String(p.getInputStream().readAllBytes());
	assertEquals(0, p.waitFor());
	return out;
    }

    @Test
    public void helpAndVersionPrintAndExit() throws Exception {
	String help = run("--help");
	assertTrue(help.startsWith("NAME\n\njukeboxc.jar - graphical jukebox network client"));
	assertEquals(help, run("-h"));
	assertEquals("jukeboxc.jar-0.1\n", run("--version"));
	assertEquals("jukeboxc.jar-0.1\n", run("-V"));
    }

    @Test
    public void playSendsOptionsAndCriteriaAndShowsTheReply() throws Exception {
	// Strict adds "j" to the options; unticked, the options are empty, as the second request
	// shows.
	client.strict_checkbox.setSelected(true);
	client.search_text.setText("+beatles \"abbey road\"");
	serve("Playing 2 tracks\r\n");
	later(client.play_button::doClick);
	assertEquals("Jukebox Response: Playing 2 tracks", answer());
	assertEquals("user:" + user + " command:start options:j criteria:+beatles \"abbey road\"", request());

	client.strict_checkbox.setSelected(false);
	serve("Playing 7 tracks\r\n");
	// Enter in the search field plays, just as the button does.
	key(client.search_text, KeyEvent.VK_ENTER, 0);
	assertEquals("Jukebox Response: Playing 7 tracks", answer());
	assertEquals("user:" + user + " command:start options: criteria:+beatles \"abbey road\"", request());
    }

    @Test
    public void badCriteriaAreRefusedWithoutAConnection() throws Exception {
	client.search_text.setText("a;b;c:d;");
	later(client.play_button::doClick);
	// ';' and ':' are named together in one message; a lone "&" below is named in the singular.
	assertEquals("Error: Invalid selection criteria (The characters \";:\" are not allowed)", answer());
	client.search_text.setText("rock & roll");
	later(client.list_button::doClick);
	assertEquals("Error: Invalid selection criteria (The character \"&\" is not allowed)", answer());
	assertNoDialog();
	// No serve was set up: both refusals happen before any connection.
	assertNoConnection();
    }

    @Test
    public void stopSendsTheStopRequest() throws Exception {
	serve("Stopped\r\n");
	later(client.stop_button::doClick);
	assertEquals("Jukebox Response: Stopped", answer());
	assertEquals("user:" + user + " command:stop", request());
    }

    @Test
    public void playlistOpensWithTheListedTracksOrShowsTheError() throws Exception {
	serve("No tracks selected\r\n");
	// Ctrl+P in the search field lists; with empty criteria the options are "e".
	key(client.search_text, KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK);
	assertEquals("Error: No tracks selected", answer());
	assertEquals("user:" + user + " command:list options:e criteria:", request());
	assertNoDialog();
	assertNull(client.playlist_frame);

	Playlist p = openPlaylist(REPEATS);
	assertEquals(3, p.track_model.getRowCount());
	// Row 1 has an empty artist and album and shows those of row 0; row 2 has an empty album and
	// shows "Kind of Blue". Every listed row starts selected.
	assertEquals("Miles Davis Kind of Blue Blue in Green", p.track_model.getValueAt(1, 0) + " " + p.track_model.getValueAt(1, 1) + " " + p.track_model.getValueAt(1, 2));
	assertEquals("Nina Simone Kind of Blue", p.track_model.getValueAt(2, 0) + " " + p.track_model.getValueAt(2, 1));
	assertEquals("[0, 1, 2]", selected(p));
    }

    @Test
    public void allClearsAndDisablesTheSelectionFields() throws Exception {
	client.search_text.setText("jazz");
	later(client.all_checkbox::doClick);
	idle();
	assertEquals("", client.search_text.getText());
	// All clears the text and disables search, strict and and; play then sends options "a".
	assertFalse(client.search_text.isEnabled() || client.strict_checkbox.isEnabled() || client.and_checkbox.isEnabled());
	serve("Playing 7 tracks\r\n");
	later(client.play_button::doClick);
	answer();
	assertEquals("user:" + user + " command:start options:a criteria:", request());
    }

    @Test
    public void sequentialAndContinuousFollowEachOtherInBothWindows() throws Exception {
	Playlist p = openPlaylist(ABCDE);
	// In a new Playlist, Continuous starts ticked but disabled; ticking Sequential in the main
	// window ticks it there too, enables Continuous and clears it in both windows.
	assertTrue(p.continuous_checkbox.isSelected() && !p.continuous_checkbox.isEnabled());
	later(client.sequential_checkbox::doClick);
	idle();
	assertTrue(p.sequential_checkbox.isSelected() && p.continuous_checkbox.isEnabled());
	assertFalse(client.continuous_checkbox.isSelected() || p.continuous_checkbox.isSelected());

	later(p.continuous_checkbox::doClick);
	idle();
	assertTrue(client.continuous_checkbox.isSelected());

	// Unticking Sequential in the Playlist unticks the main one and disables Continuous, which
	// then shows as ticked again.
	later(p.sequential_checkbox::doClick);
	idle();
	assertFalse(client.sequential_checkbox.isSelected() || client.continuous_checkbox.isEnabled());
	assertTrue(client.continuous_checkbox.isSelected());
    }

    @Test
    public void playlistPlaySendsTheSelectedFilesInRowOrder() throws Exception {
	Playlist p = openPlaylist(ABCDE);
	// Row 3 is selected before rows 0 and 1, yet the files go in row order, /A /B /D, with options
	// "f".
	p.track_table.setRowSelectionInterval(3, 3);
	p.track_table.addRowSelectionInterval(0, 1);
	serve("Playing 3 tracks\r\n");
	later(p.play_button::doClick);
	assertEquals("Jukebox Response: Playing 3 tracks", answer());
	assertEquals("user:" + user + " command:file options:f criteria:\n/A\n/B\n/D", request());

	p.track_table.clearSelection();
	later(p.play_button::doClick);
	assertEquals("Error: No tracks selected", answer());
	assertNoConnection();
    }

    @Test
    public void savedRowsLoadBack() throws Exception {
	Playlist p = openPlaylist(REPEATS);
	File file = File.createTempFile("playlist", ".txt");
	file.deleteOnExit();
	// Rows 1 and 2 are saved; set("") empties the table so the loaded rows stand alone, Blue in
	// Green keeping the album it showed.
	p.track_table.setRowSelectionInterval(1, 2);
	later(p.save_button::doClick);
	choose(file);

	SwingUtilities.invokeAndWait(() -> p.set(""));
	later(p.load_button::doClick);
	choose(file);
	assertEquals("Blue in GreenSinnerman", titles(p));
	assertEquals("Kind of Blue Nina Simone /n/5", p.track_model.getValueAt(0, 1) + " " + p.track_model.getValueAt(1, 0) + " " + ((TrackData) p.track_model.getRow(1)).file);
	assertEquals("[0, 1]", selected(p));
    }

    @Test
    public void upAndDownMoveTheSelectedBlocks() throws Exception {
	Playlist p = openPlaylist(ABCDE);
	p.track_table.setRowSelectionInterval(2, 3);
	later(p.up_button::doClick);
	idle();
	// Rows C and D move up one past B, and the selection moves with them.
	assertEquals("ACDBE [1, 2]", titles(p) + " " + selected(p));

	key(p.track_table, KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK);
	idle();
	assertEquals("ABCDE [2, 3]", titles(p) + " " + selected(p));

	// A block at the top, or the bottom, stays put while the others move.
	p.track_table.setRowSelectionInterval(0, 0);
	p.track_table.addRowSelectionInterval(3, 3);
	// Rows A and D: A is already at the top and stays, D moves above C, giving ABDCE with [0, 2].
	key(p.track_table, KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK);
	idle();
	assertEquals("ABDCE [0, 2]", titles(p) + " " + selected(p));

	p.track_table.setRowSelectionInterval(1, 1);
	p.track_table.addRowSelectionInterval(4, 4);
	later(p.down_button::doClick);
	idle();
	// Rows B and E: E is at the bottom and stays, B moves below D, giving ADBCE with [2, 4].
	assertEquals("ADBCE [2, 4]", titles(p) + " " + selected(p));
    }

    @Test
    public void headerClicksSortAscendingAndShiftClicksDescending() throws Exception {
	// Artists b, C and a differ in case; sorting column 0 gives a, b, C, so titles ACB, and a
	// shift-click on titles gives CBA.
	Playlist p = openPlaylist("b\tx\tB\t/1\r\nC\ty\tA\t/2\r\na\tz\tC\t/3\r\n");
	JTableHeader header = p.track_table.getTableHeader();
	for (int[] click : new int[][] {{0, 0}, {2, InputEvent.SHIFT_DOWN_MASK}}) {
	    Rectangle r = header.getHeaderRect(click[0]);
	    // A single button-1 click at the middle of the header cell of that column.
	    MouseEvent e = new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, click[1], r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1);
	    later(() -> header.dispatchEvent(e));
	    idle();
	    assertEquals(click[0] == 0 ? "ACB" : "CBA", titles(p));
	}
    }

    @Test
    public void anUnreachableServerIsAnErrorAndNoReply() throws Exception {
	server.close();
	later(client.stop_button::doClick);
	// getLocalPort still returns the bound port after close; only the one error dialog appears.
	assertTrue(answer().startsWith("Error: I/O Error (host 127.0.0.1, port " + server.getLocalPort() + ")"));
	assertNoDialog();
    }

    @Test
    public void rules() throws Exception {
	assertEquals(Arrays.asList("a", "b", ""), Util.split("a\tb\t", "\t"));
	// A trailing separator gives an empty last field; a lone \r does not split at "\r\n".
	assertEquals(Arrays.asList("", "x\ry"), Util.split("\r\nx\ry", "\r\n"));

	// Continuous is sent only while it is enabled, i.e. with Sequential.
	Playlist p = openPlaylist(ABCDE);
	// setSelected, unlike doClick, fires no action event, so only the state itself reaches the
	// request: options "am".
	client.all_checkbox.setSelected(true);
	client.and_checkbox.setSelected(true);
	assertEquals("user:" + user + " command:start options:am criteria:", client.play_request());
	// The buffer's text follows the request line and its CRLF; an empty buffer leaves a request
	// ending in "\r\n".
	assertEquals("user:" + user + " command:file options:f criteria:\r\n", p.playlist_request(new StringBuffer()));
	later(client.sequential_checkbox::doClick);
	later(client.continuous_checkbox::doClick);
	idle();
	// With Sequential and Continuous both ticked, the list options run e, a, m, s, c.
	assertEquals("user:" + user + " command:list options:eamsc criteria:", client.list_request());
	assertEquals("user:" + user + " command:file options:fsc criteria:\r\n/A\r\n", p.playlist_request(new StringBuffer("/A\r\n")));
    }
}
