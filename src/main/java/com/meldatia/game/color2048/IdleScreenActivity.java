/*
 * Keeps the screen awake while the user is active and lets it turn off after five idle minutes.
 * startIdleTimer binds to the activity's content view, sets keep-screen-on and starts run, which
 * checks idleness and then reposts itself on that view every 10 seconds. User interactions and
 * resumes set the flag again and reset the timestamp; until startIdleTimer has found a view, all
 * three methods return early.
 */
package com.meldatia.game.color2048;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;

public abstract class IdleScreenActivity extends Activity implements Runnable {

	private static int idleTimeoutMs = 300000;		//after 5 minutes
	private static int checkIntervalMs = 10000;		//every 10 seconds
	private long lastInteractionTime;
	private View contentView = null;
	
	public IdleScreenActivity()
	{
		lastInteractionTime = SystemClock.uptimeMillis();	
	}
	
		
	@Override
	protected void onResume() {
		if (contentView == null)
			return;
		contentView.setKeepScreenOn(true);
		lastInteractionTime = SystemClock.uptimeMillis();
		super.onResume();
	}
	
	@Override
	public void onUserInteraction() {
		if (contentView == null)
			return;
		contentView.setKeepScreenOn(true);
		lastInteractionTime = SystemClock.uptimeMillis();
		super.onUserInteraction();
	}
	
	@Override
	public void run() {
		if (contentView == null)
			return;
		// Idle time is measured in uptime; for example, a last touch at uptime 1,000 ms counts as
		// idle once uptime passes 301,000 ms.
		boolean keepScreenOn = (SystemClock.uptimeMillis() - lastInteractionTime <=
				idleTimeoutMs);
		if (!keepScreenOn)
			contentView.setKeepScreenOn(false);
		//post check again
		contentView.postDelayed(this, checkIntervalMs);
    }
	
	void startIdleTimer()
	{
		//set idle timeout
		contentView = findViewById(android.R.id.content);
		if (contentView == null)
			return;
		contentView.setKeepScreenOn(true);
        run();
	}    
}
