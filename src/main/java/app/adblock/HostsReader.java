/*
 * Defines a type whose constructor takes a BufferedReader and does nothing with it.
 */
package app.adblock;

import java.io.BufferedReader;

public class HostsReader {
  public HostsReader(BufferedReader reader) {

  }
}
