package org.torlavex.bubblegum.server.util;

/**
 * Several static utilitary methods linked to number manipulation are written here
 * 
 *
 */
public class NumberUtil {
	
	/**
	 * Return the number being the nearest to this value which has the good number of significant digits
	 * 
	 * @param value
	 * @param number_of_digit
	 * @return
	 */
	public static double getSignificantNumber(double value, int number_of_digit){
		// The value is scaled by 10^init and rounded until the rounded integer has at least
		// number_of_digit digits, or six scales have been tried. For example, 0.01234 with 2
		// digits gives 0, 0, 1, then 12 at init 3, so the result is 0.012.
		int init = 0;
		long tmp_result;
		double result;
		do{
			long factor = (long) Math.pow(10, init);
			tmp_result = Math.round(value*factor);// don't use long neither long() otherwise value would be truncated to ...01 or ...09
			result = (double)tmp_result / factor;
			init++;
		} while(tmp_result < Math.pow(10, number_of_digit-1) && init < 6);
		
		return result;
	}
}
