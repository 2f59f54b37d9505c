/*
 * Mutable triple of ints in public fields, filled in constructor order.
 */
package app.measure.model;

public class IntTriple {
    public int first, second, third;
    public IntTriple(int a, int b, int c){
        first = a; second = b; third = c;
    }
}
