/*
 * Reads the saved security level and returns the matching strategy singleton: CPU requests always
 * get CPUStragety with that level, while memory requests pick a strategy by level.
 */
package com.task.killer.manage;

import android.content.Context;

import com.task.killer.strategy.AbstractStrategy;
import com.task.killer.strategy.CPUStragety;
import com.task.killer.strategy.HighSecurityStrategy;
import com.task.killer.strategy.LowSecurityStrategy;
import com.task.killer.strategy.MediumSecurityStrategy;

/**
 * Picks the kill strategy for the security level the user chose in the filter dialog.
 */
public class StrategyFactory {

	public enum Stragety {
		MEMORY_STRATEGY, CPU_STRATEGY
	}

	public static AbstractStrategy getStrategy(Context context, Stragety stragety) {
		int level = ConfigureManager.getInstance(context).getSecurityLevel();
		if (stragety == Stragety.CPU_STRATEGY) {
			return CPUStragety.getInstance(context, level);
		}
		// Medium and low get their own strategies; any other value, including an unexpected one,
		// falls to the high-security strategy.
		switch (level) {
		case AbstractStrategy.SECURITY_LEVEL_MEDIUM:
			return MediumSecurityStrategy.getInstance(context);
		case AbstractStrategy.SECURITY_LEVEL_LOW:
			return LowSecurityStrategy.getInstance(context);
		default:
			return HighSecurityStrategy.getInstance(context);
		}
	}
}
