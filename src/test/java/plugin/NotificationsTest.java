/*
 * Tests the notifications Lua plugin by scheduling through Lua and then advancing Robolectric's
 * clock. It fires alarms that fall due from the shadow alarm manager and reads what the shadow
 * notification manager posted. The constructor calls cancelNotification before any test runs.
 * Every check reads notification id 1, so later alerts are expected to replace that one
 * notification with a count of alerts.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import br.com.draderex.love.LuaGame;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	private final LuaGame game = new LuaGame();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) game.activity.getSystemService(Context.ALARM_SERVICE));
	private final ShadowNotificationManager posted = shadowOf((NotificationManager) game.activity.getSystemService(Context.NOTIFICATION_SERVICE));

	public NotificationsTest() {
		game.lua("n = require 'plugin.notifications' n.cancelNotification()");
	}

	/** Lets the seconds pass, firing the alarms as they fall due, as the device does. */
	private void wait(int seconds) {
		// Steps 100 ms at a time, ten steps a second, so each alarm fires within 100 ms of its due
		// time. The scheduled list is copied because firing an alarm can change it during the
		// loop.
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (ScheduledAlarm alarm : new ArrayList<ScheduledAlarm>(alarms.getScheduledAlarms())) {
				if (alarm.triggerAtTime <= SystemClock.elapsedRealtime()) {
					alarms.fireAlarm(alarm);
				}
			}
		}
		// A last idle runs any work that the final alarms posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void aScheduledNotificationIsPostedWhenDue() {
		long now = SystemClock.elapsedRealtime();
		game.lua("n.scheduleNotification(60, {alert = 'Brush your teeth', iconColor = {1, 0, 0, 1}, led = {timeOn = 300, timeOff = 700}})");
		// The alarm is set on the elapsedRealtime clock, 60 s from now, which is 60000 ms.
		assertEquals(now + 60000, alarms.peekNextScheduledAlarm().triggerAtTime);
		// Nothing is due after 59 s; two more seconds pass the 60 s mark.
		wait(59);
		assertEquals(0, posted.size());

		wait(2);
		Notification notification = posted.getNotification(1);
		assertEquals("The Dentist Dream: Brush your teeth", text(notification));
		// iconColor {1, 0, 0, 1} read as red, green, blue, alpha becomes the ARGB value
		// 0xFFFF0000.
		assertEquals(0xFFFF0000, notification.color);
		assertEquals(300, notification.ledOnMS);
		assertEquals(700, notification.ledOffMS);
	}

	@Test
	public void laterQueuedNotificationsCountTheAlerts() {
		game.lua("n.scheduleNotification(20, {alert = 'Second'}) n.scheduleNotification(10, {alert = 'First'})"
				+ " n.scheduleNotification(30, {alert = 'Third'})");
		// The alerts were queued out of order, so at 11 s only the 10-second one has fired.
		wait(11);
		assertEquals("The Dentist Dream: First", text(posted.getNotification(1)));
		// At 21 s the 20-second alert has fired too, and the single notification turns into a
		// summary of two.
		wait(10);
		Notification notification = posted.getNotification(1);
		assertEquals("The Dentist Dream: You have 2 new alerts", text(notification));
		assertEquals("2 new alerts ", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
		assertEquals(2, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
		wait(10);
		assertEquals("The Dentist Dream: You have 3 new alerts", text(posted.getNotification(1)));

		// queued after the last one has fired, the later one first
		game.lua("n.scheduleNotification(20, {alert = 'Fifth'}) n.scheduleNotification(10, {alert = 'Fourth'})");
		// The Fourth alert, due at 10 s, fires first and continues the count from three.
		wait(11);
		assertEquals("The Dentist Dream: You have 4 new alerts", text(posted.getNotification(1)));
		wait(10);
		assertEquals("The Dentist Dream: You have 5 new alerts", text(posted.getNotification(1)));
	}

	@Test
	public void badOptionsFallBackAndAMissingAlertSchedulesNothing() {
		// Neither call schedules anything: the first has no alert and the second has a delay that
		// is not a number.
		game.lua("n.scheduleNotification(5, {sound = 'x'}) n.scheduleNotification('soon', {alert = 'Never'})");
		assertEquals(0, alarms.getScheduledAlarms().size());

		game.lua("n.scheduleNotification(5, {alert = 'Defaults', sound = 'missing.ogg', iconColor = {'red'}, led = {timeOn = 'long'}})");
		wait(6);
		Notification notification = posted.getNotification(1);
		assertEquals("The Dentist Dream: Defaults", text(notification));
		// Bad colour and LED values fall back to the defaults: colour 0xFF1AB3FF and an LED
		// on-time of 1000 ms.
		assertEquals(0xFF1AB3FF, notification.color);
		assertEquals(1000, notification.ledOnMS);
	}

	@Test
	public void cancelDropsAlarmsNotificationsAndTheQueue() {
		game.lua("n.scheduleNotification(1, {alert = 'Shown'}) n.scheduleNotification(100, {alert = 'Queued'})");
		wait(2);
		game.lua("n.cancelNotification()");
		// Cancel removes both the notification already shown and the pending 100-second alarm.
		assertEquals(0, posted.size());
		assertEquals(0, alarms.getScheduledAlarms().size());

		game.lua("n.scheduleNotification(1, {alert = 'Fresh'})");
		wait(2);
		// After cancel, a new alert is shown alone, not counted with the ones that were dropped.
		assertEquals("The Dentist Dream: Fresh", text(posted.getNotification(1)));
	}
}
