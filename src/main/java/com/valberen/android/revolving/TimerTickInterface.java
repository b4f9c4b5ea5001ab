/*
 * Callback through which a timing indicator reports its half-way and finishing points.
 */
package com.valberen.android.revolving;

public interface TimerTickInterface {
	public enum TimerTickTypes {
		TimerTickHalfWay, TimerTickFinishing;
	}
	public void timerTick(TimerTickTypes tickType);
}
