/*
 * Delays a long-press notification by 0.4 seconds, then hands itself back to the input processor,
 * which reads the stored direction, skill and press type. Each schedule call stores either a skill
 * (resetting direction to 9) or a direction (resetting skill to null), plus a start time. Cancel
 * clears all three, so a run that still fires afterwards does nothing.
 */
package com.valvobex.view.events;

import com.badlogic.gdx.utils.Timer;
import com.valvobex.state.PlayerSkill;

public class NotifyTouchDownLongPressTask extends Timer.Task {

	private static float TOUCH_DELAY_AUTO_MOVE_SECS = 0.400f;
	
	private GameInputProcessor mapViewInputProcessor;
	
	private long timeTouchDownStarted;
	
	/**
	 * 9 means no direction, the same value the keyboard mapping returns for unmapped keys.
	 */
	private byte direction = 9;
	
	private PlayerSkill skill;
	
	/**
	 * Fixed per instance; the processor stores it when auto action starts and stops that action
	 * only on a release of the same type.
	 */
	private LongPressType longPressCancelEvent;

	NotifyTouchDownLongPressTask(GameInputProcessor mapViewInputProcessor, LongPressType longPressCancelEvent) {
		this.mapViewInputProcessor = mapViewInputProcessor;
		this.longPressCancelEvent = longPressCancelEvent;
	}
	
	public void scheduleTouchDownEvent(PlayerSkill skill, long timeTouchDownStarted) {
		this.direction = 9;
		this.skill = skill;
		this.timeTouchDownStarted = timeTouchDownStarted;
		 
		Timer.schedule(this, TOUCH_DELAY_AUTO_MOVE_SECS);
	}
	
	public void scheduleTouchDownEvent(byte direction, long timeTouchDownStarted) {
		this.skill = null;
		this.direction = direction;
		this.timeTouchDownStarted = timeTouchDownStarted;
		 
		Timer.schedule(this, TOUCH_DELAY_AUTO_MOVE_SECS);
	}
	
	@Override
	public void cancel() {
		skill = null;
		direction = 9;
		timeTouchDownStarted = 0L;
		
		super.cancel();
	}
	
	public PlayerSkill getSkill() {
		return skill;
	}
	
	public byte getDirection() {
		return direction;
	}
	
	public LongPressType getLongPressEventType() {
		return longPressCancelEvent;
	}
	
	@Override
	public void run() {
		// A zero start time marks a cleared task, so no notification is sent.
		if (timeTouchDownStarted != 0L) {
			mapViewInputProcessor.notifyTouchDownLongPast(this);
		}
	}

}
