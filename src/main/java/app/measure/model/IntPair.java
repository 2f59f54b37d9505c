/*
 * Mutable pair of ints in public fields, filled in constructor order.
 */
package app.measure.model;

public class IntPair {
    public int first, second;
    public IntPair(int a, int b){
        first = a; second = b;
    }
}
