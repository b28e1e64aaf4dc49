/*
 * A mutable int box, used to return values through parameters.
 */
package info.eldedor.taqwim;

public class Ntgr {
	public int val;
	public Ntgr(int v) {val = v;}
}
