/*
 * A graphical client for a jukebox network server. `main` handles the help and version flags or
 * reads an optional host and port, then builds a window with a search field, five checkboxes and
 * five buttons. `actionPerformed` routes each button press to `doPlay`, `doStop` or `doList`.
 * Those build a one-line text request from the user name, option letters and search text, and
 * `action` sends it over a new TCP connection, reading the reply until the server closes. Replies
 * appear in dialogs, except list replies, which fill one `Playlist` window that is reused. The
 * sequential and continuous settings are kept in step with that window through `setSequential` and
 * `setContinuous`, whose propagate flags say which side still needs updating.
 */
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class jukeboxc extends JFrame implements ActionListener
{

   public static void
   main(String[] args)
   {
      // Only the first argument is checked for flags. With "host -h", the "-h" is taken as the
      // port, fails to parse and ends the program with status 1.
      if (args.length >= 1
              && (args[0].equals("-h") || args[0].equals("--help")))
      {
         System.out.println(help());
         System.exit(0);
      }

      if (args.length >= 1
              && (args[0].equals("-V") || args[0].equals("--version")))
      {
         System.out.println("jukeboxc.jar-0.1");
         System.exit(0);
      }

      // With no arguments the host is "jukebox" and the port "1221"; one argument sets only the
      // host. The port stays a string here and is parsed in the constructor.
      String host = (args.length >= 1) ? args[0] : "jukebox";
      String port_str = (args.length >= 2) ? args[1] : "1221";
      JFrame f = new jukeboxc("Jukebox", host, port_str);
      f.show();
   }

   static String
   help()
   {
      // The same text is printed for --help and shown in a dialog by `doHelp`.
      return
              "NAME\n"
              + "\n"
              + "jukeboxc.jar - graphical jukebox network client\n"
              + "\n"
              + "SYNOPSIS\n"
              + "\n"
              + "  java -jar jukeboxc.jar [options] [host [port]]\n"
              + "  options:\n"
              + "    -h, --help    - Show the help message then exit\n"
              + "    -V, --version - Show the version message then exit\n"
              + "\n"
              + "DESCRIPTION\n"
              + "\n"
              + "jukeboxc.jar is a graphical client for jukeboxd, the jukebox network server.\n"
              + "The first argument, if any, specifies the hostname of the jukebox server.\n"
              + "The default host name is \"jukebox\". The second argument, if any, specifies\n"
              + "the TCP port to connect to. The default port is 1221.\n"
              + "\n"
              + "This client lets the user select music by artist, title and category. By\n"
              + "default (i.e. if no selection is entered), it plays the user's favourite\n"
              + "tracks (as specified in Jukebox tags in the table of contents files).\n"
              + "\n"
              + "The specification of selection criteria is reasonably good. Plus (+) and\n"
              + "minus (-) characters can precede search terms to require or ban their\n"
              + "presence in matching tracks. Single or double quotes can be used to group\n"
              + "terms together into a phrase (Apostrophes must be quoted with double quotes).\n"
              + "\n"
              + "There are several check boxes that affect things. The \"All\" checkbox selects\n"
              + "all tracks. The \"Strict\" checkbox causes the selection criteria to be searched\n"
              + "for in jukebox tags only. Artist names and album and track titles are not\n"
              + "considered. This means that tracks are selected by category rather than name.\n"
              + "The \"And\" checkbox makes every search term mandatory. This has the same effect\n"
              + "as adding a \"+\" character to the start of every search term that does not\n"
              + "already start with a \"+\" or \"-\"). The \"Sequential\" checkbox causes the\n"
              + "selected tracks to be played sequentially rather than in random order. When\n"
              + "tracks are played sequentially, the jukebox stops when it reaches the end of\n"
              + "the sequence. This is useful for playing a single album. The \"Continuous\"\n"
              + "checkbox causes jukebox to continue at the top of the sequence instead.\n"
              + "\n"
              + "The user can start or stop the jukebox, view selected tracks (i.e. playlists)\n"
              + "and reduce the selection manually before playing them. Playlists can also be\n"
              + "saved and loaded again to be played later. If you want to reorder the tracks\n"
              + "in a playlist, select them with the mouse and then click the up arrow button\n"
              + "or type Control-Up to move the the selection up. Click the down arrow button\n"
              + "or type Control-Down to move the selection down.\n"
              + "\n"
              + "Pressing return/enter while the search term field has focus is the same as\n"
              + "clicking on the Play button. Pressing Control-P is the same as clicking the\n"
              + "Playlist button.\n"
              + "\n"
              + "BUGS\n"
              + "\n"
              + "Does not defend against a broken/malicious jukebox server. If the server does\n"
              + "not respond when expected, this client will wait forever. Since the server\n"
              + "should always be on a locally controlled host, this shouldn't be an issue.\n"
              + "Accepting this flaw means that this program can run under java-1.2. Fixing it\n"
              + "would require at least java-1.4.\n"
              + "\n"
              + "SEE ALSO\n"
              + "\n"
              + "  rip(1), riptrack(1), mktoc(1), toc2names(1), toc2tags(1),\n"
              + "  cdr(1), cdrw(1), burn(1), burnw(1), cdbackup(1), mp3backup(1),\n"
              + "  jukebox(1), jukeboxc(1), jukeboxc.jar(1), jukeboxd(8),\n"
              + "  jukeboxd-init.d(8), jukebox.conf(5),\n"
              + "  http://jukebox.example/jukebox/Jukebox-HOWTO\n"
              + "\n"
              + "AUTHOR\n"
              + "\n"
              + "maintainer <maintainer@jukebox.example>\n";
   }

   /**
    * The login name of the user running the client, sent as the "user:" field of every request.
    */
   String user = System.getProperty("user.name");
   String hostnl = System.getProperty("line.separator");
   /**
    * CRLF ends every request sent. `doList` also uses it to tell a multi-line playlist reply from
    * a one-line server message.
    */
   String inetnl = "\r\n";
   JTextField search_text = new JTextField(20);
   JCheckBox all_checkbox = new JCheckBox("All");
   JCheckBox strict_checkbox = new JCheckBox("Strict");
   JCheckBox and_checkbox = new JCheckBox("And");
   JCheckBox sequential_checkbox = new JCheckBox("Sequential");
   JCheckBox continuous_checkbox = new JCheckBox("Continuous");
   JButton play_button = new JButton("Play");
   JButton stop_button = new JButton("Stop");
   JButton list_button = new JButton("Playlist");
   JButton help_button = new JButton("Help");
   JButton quit_button = new JButton("Quit");
   /**
    * Stays null until the first list reply that looks like a playlist; after that the same window
    * is refilled. `setSequential` and `setContinuous` check it for null before forwarding.
    */
   Playlist playlist_frame = null;
   String host;
   /**
    * Parsed from the string passed in; it is not range-checked here, so a bad value only shows up
    * when `action` opens a socket.
    */
   int port;

   public
   jukeboxc(String title, String host, String port)
   {
      super(title);
      this.host = host;

      try
      {
         // A non-numeric port such as "abc" shows an error dialog and exits with status 1 before
         // any window is built.
         this.port = Integer.parseInt(port);
      }
      catch (NumberFormatException x)
      {
         error("Invalid port number: '" + port + "'", x);
         System.exit(1);
      }

      // The window system does not close the window itself; the listener exits the whole process,
      // which also closes any open playlist window.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      addWindowListener(
              new WindowAdapter()
              {
                 public void windowClosing(WindowEvent e)
                 {
                    System.exit(0);
                 }

              }
      );

      // The content is packed before the call to `Util.centreFrame`, so the frame already has its
      // final size when that call runs.
      setContentPane(createMainPanel());
      pack();
      Util.centreFrame(this);
   }

   JPanel
   createMainPanel()
   {
      JPanel main_panel = Util.verticalBoxPanel(5, 5, 5, 5);
      JPanel search_panel =
              Util.verticalBoxPanel("Jukebox Selection Criteria");
      JPanel checkbox_panel = Util.horizontalBoxPanel(0, 0, 0, 0);
      JPanel button_panel = Util.horizontalBoxPanel(5, 5, 5, 5);
      Dimension rigid = new Dimension(5, 5);

      checkbox_panel.add(Box.createHorizontalGlue());
      checkbox_panel.add(all_checkbox);
      checkbox_panel.add(Box.createRigidArea(rigid));
      checkbox_panel.add(strict_checkbox);
      checkbox_panel.add(Box.createRigidArea(rigid));
      checkbox_panel.add(and_checkbox);
      checkbox_panel.add(Box.createRigidArea(rigid));
      checkbox_panel.add(sequential_checkbox);
      checkbox_panel.add(Box.createRigidArea(rigid));
      checkbox_panel.add(continuous_checkbox);
      checkbox_panel.add(Box.createHorizontalGlue());

      // Start state: Sequential off, Continuous ticked but disabled. Request builders add "c" only
      // while Continuous is enabled, so no "c" is sent until Sequential is turned on.
      sequential_checkbox.setSelected(false);
      continuous_checkbox.setSelected(true);
      continuous_checkbox.setEnabled(false);

      button_panel.add(Box.createHorizontalGlue());
      button_panel.add(play_button);
      button_panel.add(Box.createRigidArea(rigid));
      button_panel.add(stop_button);
      button_panel.add(Box.createRigidArea(rigid));
      button_panel.add(list_button);
      button_panel.add(Box.createRigidArea(rigid));
      button_panel.add(help_button);
      button_panel.add(Box.createRigidArea(rigid));
      button_panel.add(quit_button);
      button_panel.add(Box.createHorizontalGlue());

      search_panel.add(search_text);
      search_panel.add(checkbox_panel);
      main_panel.add(search_panel);
      main_panel.add(button_panel);

      // Strict and And get no listener; their state is read only when a request string is built.
      all_checkbox.addActionListener(this);
      sequential_checkbox.addActionListener(this);
      continuous_checkbox.addActionListener(this);
      play_button.addActionListener(this);
      stop_button.addActionListener(this);
      list_button.addActionListener(this);
      help_button.addActionListener(this);
      quit_button.addActionListener(this);
      // The search field's Enter key and Control with `VK_P` are passed to Util together with the
      // Play and Playlist buttons.
      Util.redirect_enter_to_button(search_text, play_button);
      Util.redirect_key_to_button(search_text, KeyEvent.VK_P,
              ActionEvent.CTRL_MASK, list_button);

      play_button.setToolTipText("Play default/selected music");
      stop_button.setToolTipText("Stop playing music");
      list_button.setToolTipText("Show default/selected music (Ctrl-P)");
      help_button.setToolTipText("Show the documentation");
      quit_button.setToolTipText("Quit this application");
      all_checkbox.setToolTipText("Don't select tracks, just play anything");
      strict_checkbox.setToolTipText
              ("Search in jukebox tags only, not in artists and titles as well");
      and_checkbox.setToolTipText("Search for tracks that match all search terms");
      sequential_checkbox.setToolTipText("Play tracks in order, not randomly");
      continuous_checkbox.setToolTipText("Play continuously, even when sequential");
      search_text.requestFocus();

      return main_panel;
   }

   public void
   actionPerformed(ActionEvent e)
   {
      // Events are told apart by comparing the source with each component field by identity.
      Object source = e.getSource();

      if (source == play_button)
      {
         doPlay();
      }
      else if (source == stop_button)
      {
         doStop();
      }
      else if (source == list_button)
      {
         doList();
      }
      else if (source == help_button)
      {
         doHelp();
      }
      else if (source == quit_button)
      {
         System.exit(0);
      }
      else if (source == all_checkbox)
      {
         // Ticking All disables the search field and the Strict and And boxes, and clears the
         // text, so the request carries empty criteria. Unticking enables them again but does not
         // bring the old text back.
         boolean selected = all_checkbox.isSelected();
         search_text.setEnabled(!selected);
         strict_checkbox.setEnabled(!selected);
         and_checkbox.setEnabled(!selected);

         if (selected)
         {
            search_text.setText("");
         }
      }
      else if (source == sequential_checkbox)
      {
         // The checkbox already shows the new state, so it is not set again. The playlist window,
         // if any, is still told.
         setSequential(sequential_checkbox.isSelected(), false, true);
      }
      else if (source == continuous_checkbox)
      {
         setContinuous(continuous_checkbox.isSelected(), false, true);
      }
   }

   /**
    * Turning sequential on enables Continuous and unticks it; turning it off disables Continuous
    * and ticks it. For example, ticking Sequential sends "s" but no "c" until the user also ticks
    * Continuous. The flags stop updates from echoing back: each forwarded call passes true for the
    * checkbox and false for the playlist.
    */
   void
   setSequential(boolean sequential, boolean propagate_to_checkbox,
           boolean propagate_to_playlist)
   {
      if (propagate_to_checkbox)
      {
         sequential_checkbox.setSelected(sequential);
      }

      continuous_checkbox.setEnabled(sequential);
      // The playlist window is not told from here, because it gets its own `setSequential` call
      // just below.
      setContinuous(!sequential, true, false);

      if (playlist_frame != null && propagate_to_playlist)
      {
         playlist_frame.setSequential(sequential, true, false);
      }
   }

   void
   setContinuous(boolean continuous, boolean propagate_to_checkbox,
           boolean propagate_to_playlist)
   {
      if (propagate_to_checkbox)
      {
         continuous_checkbox.setSelected(continuous);
      }

      if (playlist_frame != null && propagate_to_playlist)
      {
         playlist_frame.setContinuous(continuous, true, false);
      }
   }

   void
   doPlay()
   {
      // Bad characters stop the request before any connection is made.
      if (!checkRequest())
         return;

      String request = play_request();
      String response = action(request);
      // `message` ignores null, which `action` returns after it has already shown an error dialog.
      message(response);
   }

   void
   doStop()
   {
      // Stop carries no criteria, so there is nothing to validate.
      String request = stop_request();
      String response = action(request);
      message(response);
   }

   void
   doList()
   {
      if (!checkRequest())
         return;

      String request = list_request();
      String response = action(request);

      if (response != null)
      {
         // `action` strips trailing line ends, so a one-line reply has no CRLF and no tab left in
         // it and is shown as an error. A reply such as "x\ty\r\nz\tw" is treated as a playlist
         // instead.
         if (response.indexOf(inetnl) == -1 && response.indexOf("\t") == -1)
         {
            error(response);
         }
         else
         {
            // The first playlist reply creates the window with this frame passed in. Later replies
            // replace its contents with `set` and then call its `setCheckboxes`.
            if (playlist_frame == null)
            {
               playlist_frame = new Playlist(this, response);
            }
            else
            {
               playlist_frame.set(response);
               playlist_frame.setCheckboxes();
            }

            playlist_frame.show();
         }
      }
   }

   boolean
   checkRequest()
   {
      String criteria = search_text.getText();
      boolean ok = true;
      String invalid = "";

      // Allowed characters are letters, digits, whitespace and , . ? ! + - " '. Each other
      // character is collected once. For "rock;*;" the collected string is ";*", and the dialog
      // reads: The characters ";*" are not allowed. Empty criteria pass.
      for (int i = 0; i < criteria.length(); ++i)
      {
         char ch = criteria.charAt(i);

         if (!Character.isDigit(ch) && !Character.isLetter(ch) && !Character.isWhitespace(ch)
                 && ch != ',' && ch != '.' && ch != '?' && ch != '!'
                 && ch != '+' && ch != '-' && ch != '\"' && ch != '\'')
         {
            if (invalid.indexOf(ch) == -1)
            {
               invalid = invalid + ch;
            }

            ok = false;
         }
      }

      if (!ok)
      {
         // With one bad character the wording is singular ("character", "is"); with more it is
         // plural.
         error("Invalid selection criteria "
                 + "(The character"
                 + ((invalid.length() == 1) ? "" : "s")
                 + " \"" + invalid + "\" "
                 + ((invalid.length() == 1) ? "is" : "are")
                 + " not allowed)");
      }

      return ok;
   }

   String
   play_request()
   {
      // The request has the form "user:U command:start options:LETTERS criteria:TEXT". Letters are
      // added in the fixed order a, j, m, s, c. For example, Strict and Sequential with criteria
      // "jazz" give "options:js criteria:jazz".
      String request = "user:" + user + " command:start options:";

      if (all_checkbox.isSelected())
         request = request + "a";

      if (strict_checkbox.isSelected())
         request = request + "j";

      if (and_checkbox.isSelected())
         request = request + "m";

      if (sequential_checkbox.isSelected())
         request = request + "s";

      // Continuous is enabled only while Sequential is ticked, so "c" never appears without "s".
      if (continuous_checkbox.isEnabled() && continuous_checkbox.isSelected())
         request = request + "c";

      request = request + " criteria:" + search_text.getText();
      return request;
   }

   String
   stop_request()
   {
      return "user:" + user + " command:stop";
   }

   String
   list_request()
   {
      // The request has the same layout as `play_request`, but the command is list and the options
      // always start with "e".
      String request = "user:" + user + " command:list options:e";

      if (all_checkbox.isSelected())
         request = request + "a";

      if (strict_checkbox.isSelected())
         request = request + "j";

      if (and_checkbox.isSelected())
         request = request + "m";

      if (sequential_checkbox.isSelected())
         request = request + "s";

      if (continuous_checkbox.isEnabled() && continuous_checkbox.isSelected())
         request = request + "c";

      request = request + " criteria:" + search_text.getText();
      return request;
   }

   String
   action(String request)
   {
      // CRLF is added only if the request does not already end with it, so the request is never
      // terminated twice.
      if (!request.endsWith(inetnl))
         request = request + inetnl;

      // Each request opens a new connection, which the try-with-resources closes on every path out
      // of the block.
      try (Socket socket = new Socket(host, port))
      {
         InputStream from = socket.getInputStream();
         OutputStream to = socket.getOutputStream();
         to.write(request.getBytes());
         byte[] buf = new byte[1024];
         int n;
         StringBuffer sb = new StringBuffer(buf.length);

         // `read` returns -1 at end of stream, so the reply is complete only when the server
         // closes its side. No timeout is set, so a silent server leaves this blocking.
         while ((n = from.read(buf)) > 0)
         {
            // ISO-8859-1 maps each byte to exactly one char, so the reply bytes are kept one for
            // one.
            sb.append(new String(buf, 0, n, "ISO-8859-1")); // no translation
         }

         // All trailing CR and LF characters are removed; for example, "OK\r\n" becomes "OK".
         while ((n = sb.length()) > 0
                 && (sb.charAt(n - 1) == '\r' || sb.charAt(n - 1) == '\n'))
         {
            sb.deleteCharAt(n - 1);
         }

         return sb.toString();
      }
      catch (UnknownHostException x)
      {
         error("Unknown Host Error (" + host + ")", x);
      }
      catch (IOException x)
      {
         error("I/O Error (host " + host + ", port " + port + ")", x);
      }

      // This point is reached only after one of the catch blocks has shown its error dialog.
      return null;
   }

   void
   error(String msg)
   {
      error(msg, null);
   }

   void
   error(String msg, Throwable x)
   {
      // With both arguments null no dialog appears. A null message with an exception is still
      // passed on to Util.
      if (msg == null && x == null)
         return;

      JOptionPane.showMessageDialog
      (
              null,
              Util.exceptionToDisplay(msg, x),
              "Error",
              JOptionPane.ERROR_MESSAGE
      );
   }

   void
   message(String msg)
   {
      // A null reply, meaning a failed request already reported, shows nothing.
      if (msg == null)
         return;

      JOptionPane.showMessageDialog
      (
              null,
              Util.exceptionToDisplay(msg, null),
              "Jukebox Response",
              JOptionPane.PLAIN_MESSAGE
      );
   }

   void
   doHelp()
   {
      // The help text is passed to Util with the numbers 600 and 500 and shown in a plain dialog
      // titled Help.
      JOptionPane.showMessageDialog
      (
              null,
              Util.exceptionToDisplay(help(), null, 600, 500),
              "Help",
              JOptionPane.PLAIN_MESSAGE
      );
   }

}

/* vim: set autoindent expandtab tabstop=3 shiftwidth=3 : */
