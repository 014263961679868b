import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;

// non-dependent utility classes

class Util {
    // split the string at every occurence of a delimiter
    static Vector split(String line, String delim) {
	// delim must not be empty, or ito never advances. A trailing delimiter gives a final empty
	// piece: "a\tb\t" split on "\t" yields "a", "b", "". An empty line yields one empty piece.
	Vector vec = new Vector();
	int ifrom = 0;
	int ito = line.indexOf(delim);
	while (ito != -1) {
	    vec.add(line.substring(ifrom, ito));
	    ito += delim.length();
	    ifrom = ito;
	    ito = line.indexOf(delim, ifrom);
	}
	vec.add(line.substring(ifrom));
	return vec;
    }

    // horizontal box panel allowing margins
    static JPanel horizontalBoxPanel(int top, int left, int bottom, int right) {
	JPanel p = new JPanel();
	p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
	p.setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
	return p;
    }

    // vertical box panel with a titled etched border
    static JPanel verticalBoxPanel(String title) {
	JPanel p = new JPanel();
	p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
	p.setBorder(createEtchedTitledBorder(title));
	return p;
    }

    // vertical box panel with margins
    static JPanel verticalBoxPanel(int top, int left, int bottom, int right) {
	JPanel p = new JPanel();
	p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
	p.setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
	return p;
    }

    // create a titled border given a title string
    private static final Border etched_border = BorderFactory.createCompoundBorder(
	BorderFactory.createEtchedBorder(),
	BorderFactory.createEmptyBorder(5, 5, 5, 5));

    static Border createEtchedTitledBorder(String title) {
	return BorderFactory.createTitledBorder(etched_border, title);
    }

    // given a control and button, whenever a key is hit on the
    // control, click on the button.
    static void redirect_key_to_button(JComponent control, final int keycode, final int mod, final JButton b) {
	control.addKeyListener(new KeyAdapter() {
	    public void keyPressed(KeyEvent e) {
		// Modifiers must match exactly; mod 0 means no modifier key is held.
		if (e.getKeyCode() == keycode
		    && e.getModifiers() == mod)
		    b.doClick();
	    }
	});
    }

    // given a control and button, whenever Enter is hit on the
    // control, click on the button.
    static void redirect_enter_to_button(JComponent control, JButton b) {
	redirect_key_to_button(control, KeyEvent.VK_ENTER, 0, b);
    }

    // centre a component on the screen
    static void centreFrame(Component c) {
	Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();
	if (screen_size == null)
	    return;
	// The component is first shrunk to fit the screen, then centred: 800x600 on a 1920x1080 screen
	// sits at 560, 240.
	int w = (c.getWidth() > screen_size.width ? screen_size.width : c.getWidth());
	int h = (c.getHeight() > screen_size.height ? screen_size.height : c.getHeight());
	c.setSize(w, h);
	c.setLocation(screen_size.width / 2 - c.getWidth() / 2, screen_size.height / 2 - c.getHeight() / 2);	
    }

    // convert a throwable object to readable string
    static String exceptionToString(String s, Throwable e) {
	StringWriter sw = new StringWriter();
	PrintWriter pw = new PrintWriter(sw);
	pw.println(s);
	if (e != null) {
	    pw.println();
	    pw.println("Message: " + e.getMessage());
	    e.printStackTrace(pw);
	}
	return sw.toString();
    }

    // convert a string to something displayable for a JOptionPane
    static Object exceptionToDisplay(String s, Throwable e) {
	return exceptionToDisplay(s, e, 300, 150);
    }

    static Object exceptionToDisplay(String s, Throwable e, int w, int h) {
	// s may be null only when e is given. A single-line message with no exception is returned as
	// plain text; anything else goes into a read-only scroll area.
	if (e == null && s.indexOf("\n") == -1)
	    return s;
	// convert exception to a scrollable area
	JTextArea error_area = new JTextArea();
	error_area.setEditable(false);
	error_area.append(exceptionToString(s, e));
	// Caret at 0 so the area opens scrolled to the top.
	error_area.getCaret().setDot(0);
	JScrollPane scroll_pane = new JScrollPane(error_area);
	scroll_pane.setPreferredSize(new Dimension(w, h));
	return scroll_pane;
    }

}
