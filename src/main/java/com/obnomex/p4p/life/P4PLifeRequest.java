package com.obnomex.p4p.life;

public abstract class P4PLifeRequest {
	
	protected int mMaxExecuteTrials = 1; // 1 is no repeats

	public abstract boolean canExecute();
	public abstract boolean execute();
	
	/**
	 * Each call uses one trial; the default 1 allows no retry.
	 */
	public boolean hasExecutionTrialsLeft() { //for multiple trials queue handling
		return --mMaxExecuteTrials > 0;
	}
}
