package standin;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the console of the hosts (the proxy and the server stand-ins): each line printed to
 * System.out is shown as it is and kept in LINES, so that a test running a host in its own JVM can
 * read what the host and the plugin printed.
 */
public final class Output {

  public static final List<String> LINES = new CopyOnWriteArrayList<>();

  private static boolean captured;

  public static synchronized void capture() {
    if (captured) return;
    captured = true;
    System.setOut(new PrintStream(System.out, true) {
      @Override
      public void println(String line) {
        super.println(line);
        LINES.add(line);
      }
    });
  }

  /**
   * Plugin message content for a reader: printable ASCII as it is, every other byte as \xNN.
   */
  public static String escape(byte[] data) {
    StringBuilder builder = new StringBuilder();
    for (byte b : data) {
      if (b >= 0x20 && b < 0x7f) builder.append((char) b);
      else builder.append(String.format("\\x%02x", b & 0xff));
    }
    return builder.toString();
  }
}
