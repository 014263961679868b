/*
 * Stand-in for jukeboxd, the jukebox network server, which is not part of this project. It answers
 * the requests that jukeboxc sends, from a catalogue file, and has no audio device: "playing" prints
 * each file on standard output in the order it would play.
 *
 *   java stubs/jukeboxd.java [port [catalogue]]     (defaults: 1221, stubs/tracks.tsv)
 *
 * The catalogue has one track a line: artist, album, title, file and space-separated tags,
 * separated by tabs.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class jukeboxd
{

   static List<String[]> catalogue = new ArrayList<>();
   static boolean playing = false;

   public static void
   main(String[] args) throws IOException
   {
      int port = (args.length >= 1) ? Integer.parseInt(args[0]) : 1221;
      String catalogue_file = (args.length >= 2) ? args[1] : "stubs/tracks.tsv";

      for (String line : Files.readAllLines(Path.of(catalogue_file), StandardCharsets.ISO_8859_1))
      {
         String[] fields = line.split("\t", -1);

         if (fields.length >= 4)
         {
            catalogue.add(new String[] {fields[0], fields[1], fields[2], fields[3],
                    (fields.length >= 5) ? fields[4] : ""});
         }
      }

      ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
      System.err.println("jukeboxd stand-in: " + catalogue.size() + " tracks, port " + port);

      while (true)
      {
         try (Socket socket = server.accept())
         {
            BufferedReader from = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            List<String> lines = new ArrayList<>();
            String line = from.readLine();

            // A file request lists one file a line after the first, up to an empty line.
            while (line != null && !line.isEmpty())
            {
               lines.add(line);
               line = lines.get(0).contains(" command:file") ? from.readLine() : null;
            }

            String reply = lines.isEmpty() ? "Empty request" : answer(lines);
            OutputStream to = socket.getOutputStream();
            to.write((reply.replace("\n", "\r\n") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            to.flush();
         }
      }
   }

   /**
    * The first line reads "user:U command:C", followed for start, list and file by " options:O
    * criteria:TEXT".
    */
   static String
   answer(List<String> lines)
   {
      String rest = lines.get(0).substring(lines.get(0).indexOf(" command:") + 9);
      int at = rest.indexOf(" options:");
      String command = (at == -1) ? rest.trim() : rest.substring(0, at);
      String options = "";
      String criteria = "";

      if (at != -1)
      {
         rest = rest.substring(at + 9);
         at = rest.indexOf(" criteria:");
         options = (at == -1) ? rest : rest.substring(0, at);
         criteria = (at == -1) ? "" : rest.substring(at + 10);
      }

      switch (command)
      {
         case "list":
         {
            List<String> rows = new ArrayList<>();

            for (String[] track : select(options, criteria))
            {
               rows.add(String.join("\t", track[0], track[1], track[2], track[3]));
            }

            return rows.isEmpty() ? "No tracks selected" : String.join("\n", rows);
         }
         case "start":
         {
            List<String> files = new ArrayList<>();

            for (String[] track : select(options, criteria))
            {
               files.add(track[3]);
            }

            if (options.indexOf('s') == -1)
               Collections.shuffle(files);

            return play(files, options);
         }
         case "file":
            return play(lines.subList(1, lines.size()), options);
         case "stop":
         {
            String reply = playing ? "Stopped" : "Nothing was playing";
            playing = false;
            return reply;
         }
         default:
            return "Unknown command: " + command;
      }
   }

   static String
   play(List<String> files, String options)
   {
      if (files.isEmpty())
         return "No tracks selected";

      playing = true;

      for (String file : files)
      {
         System.out.println(file);
      }

      return "Playing " + files.size() + " track" + ((files.size() == 1) ? "" : "s")
              + ((options.indexOf('s') == -1) ? " in random order" : " sequentially")
              + ((options.indexOf('c') == -1) ? "" : ", continuously");
   }

   /**
    * With "a" every track; with no terms the favourites, the tracks that have tags; else the
    * tracks that hold no banned term, every required term and, where there are other terms, at
    * least one of those.
    */
   static List<String[]>
   select(String options, String criteria)
   {
      List<String> terms = terms(criteria);
      List<String[]> selected = new ArrayList<>();

      for (String[] track : catalogue)
      {
         if (options.indexOf('a') != -1
                 || (terms.isEmpty() ? !track[4].isBlank() : matches(track, terms, options)))
         {
            selected.add(track);
         }
      }

      return selected;
   }

   static boolean
   matches(String[] track, List<String> terms, String options)
   {
      // Strict ("j") searches the tags alone.
      String text = ((options.indexOf('j') != -1) ? track[4]
              : String.join("\t", track[0], track[1], track[2], track[4])).toLowerCase();
      boolean others = false;
      boolean any = false;

      for (String term : terms)
      {
         char sign = term.charAt(0);
         boolean found = text.contains(term.substring(1));

         // And ("m") makes every unsigned term required.
         if (sign == ' ' && options.indexOf('m') != -1)
            sign = '+';

         if ((sign == '-' && found) || (sign == '+' && !found))
            return false;

         if (sign == ' ')
         {
            others = true;
            any = any || found;
         }
      }

      return any || !others;
   }

   /**
    * Splits the criteria at whitespace into lower-case terms, each led by its sign: '+', '-' or '
    * '. A single- or double-quoted group is one term.
    */
   static List<String>
   terms(String criteria)
   {
      List<String> terms = new ArrayList<>();
      int n = criteria.length();
      int i = 0;

      while (i < n)
      {
         char sign = criteria.charAt(i);

         if (Character.isWhitespace(sign))
         {
            ++i;
            continue;
         }

         if (sign == '+' || sign == '-')
            ++i;
         else
            sign = ' ';

         int end;
         String term;

         if (i < n && (criteria.charAt(i) == '"' || criteria.charAt(i) == '\''))
         {
            end = criteria.indexOf(criteria.charAt(i), i + 1);
            end = (end == -1) ? n : end;
            term = criteria.substring(i + 1, end);
            i = end + 1;
         }
         else
         {
            for (end = i; end < n && !Character.isWhitespace(criteria.charAt(end)); ++end)
               ;
            term = criteria.substring(i, end);
            i = end;
         }

         if (!term.isEmpty())
            terms.add(sign + term.toLowerCase());
      }

      return terms;
   }

}

/* vim: set autoindent expandtab tabstop=3 shiftwidth=3 : */
