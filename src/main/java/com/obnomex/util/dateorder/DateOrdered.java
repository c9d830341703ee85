package com.obnomex.util.dateorder;

/**
 * DateOrderTree uses getMonth as a 0-based Calendar month and sorts by getTime, then by
 * getOrderIdx.
 */
public interface DateOrdered {

	/**
	 * get time of the object
	 * 
	 * @return time
	 */
	public long getTime();

	/**
	 * get order idx
	 * 
	 * @return order idx
	 */
	public int getOrderIdx();

	/**
	 * get year of publication
	 * 
	 * @return year
	 */
	public int getYear();

	/**
	 * get month of publication
	 * 
	 * @return month
	 */
	public int getMonth();

}
