/*
 * Tells whether the host in a URL resolves through DNS, and caches the answer per host name in a
 * static concurrent map for the life of the JVM. Only name resolution is checked; no connection is
 * attempted.
 */
package oracle.tmm.common;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;

public class TmsHostCache {

  private static ConcurrentHashMap<String, Boolean> tmsHostReachable = new ConcurrentHashMap();

  private TmsHostCache() {}

  public static boolean checkTmsHostReachable(String url) {
    return isDnsLookUpSuccess(url);
  }

  private static boolean isDnsLookUpSuccess(String url) {
    boolean reachable = false;
    String host = parseHostname(url);

    if (host == null) {
      return false;
    }

    // Failed lookups are cached as well, so a host that resolves later still reports false until
    // the JVM restarts.
    if (tmsHostReachable.containsKey(host)) {
      return tmsHostReachable.get(host).booleanValue();
    }

    try {
      InetAddress[] addresses = InetAddress.getAllByName(host);
      reachable = addresses.length != 0;
    } catch (UnknownHostException ex) {
      reachable = false;
    }

    tmsHostReachable.put(host, reachable);

    return reachable;
  }

  private static String parseHostname(String url) {

    URL parsedUrl;
    try {
      parsedUrl = new URL(url);
      return parsedUrl.getHost();
    } catch (MalformedURLException e) {
      return null;
    }
  }
}
