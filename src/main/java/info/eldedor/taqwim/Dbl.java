/*
 * A mutable double box, used to return values through parameters.
 */
package info.eldedor.taqwim;

public class Dbl {
	public double val;
	public Dbl(double v) {val = v;}
}
