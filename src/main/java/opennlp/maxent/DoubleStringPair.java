/*
 * Pairs a double with a string and sorts them by the double alone in ascending order with
 * Double.compare, so the string never changes the order.
 */
package opennlp.maxent;

public class DoubleStringPair implements Comparable<DoubleStringPair> {

  public final String stringValue;
  public final double doubleValue;

  public DoubleStringPair(double d, String s) {
    doubleValue = d;
    stringValue = s;
  }

  @Override
  public int compareTo(DoubleStringPair p) {
    return Double.compare(doubleValue, p.doubleValue);
  }
}
