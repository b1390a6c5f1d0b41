/*
 * Exposes a Lua library that schedules local Android notifications one at a time from a
 * time-sorted queue kept in static fields. The Lua scheduleNotification call reads a delay and an
 * options table, turns the delay into an absolute elapsed-realtime timestamp and inserts the
 * message into the queue. When the new entry falls before the one already armed, pending alarms
 * are dropped and the chain restarts from it. Each alarm broadcasts back to this receiver, which
 * posts the built notification and arms the next queued time. cancelNotification clears posted
 * notifications, alarms and the whole queue.
 */
package plugin.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.util.Log;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LuaLoader extends BroadcastReceiver implements JavaFunction {

    /**
     * Count of entries armed so far; it rises in step with currentNotification and is reset to the
     * same value, so it is shown in the "new alerts" text and used as the PendingIntent request
     * code.
     */
    public static int mIncrementalNotificationId = 0;
    /**
     * Index into notificationTimes of the next entry to arm; entries below it have already been
     * handed to the AlarmManager, and createNotification sees it already incremented, so 1 means
     * the first entry of a chain.
     */
    private static  int currentNotification = 0;
    //Variables for notification timing
    private static HashMap<Double, CustomNotification> notificationMessages = new HashMap<>();
    /**
     * Ascending queue of trigger times in elapsed-realtime ms; each is a key of
     * notificationMessages, kept unique by the collision loop in luaScheduleNotification.
     */
    private static List<Double>  notificationTimes = new ArrayList<>();
    /**
     * Every PendingIntent created since the last reset, kept so cancellation can cancel both the
     * alarm and the intent itself.
     */
    private static List<PendingIntent> pendingIntentsList = new ArrayList<>();

    /**
     * Extra keys shared by createPendingIntent, which writes them, and onReceive, which reads
     * them.
     */
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";

    /**
     * Fired by the alarm set in scheduleNotification: posts the parcelled notification and then
     * arms the following queue entry, which is what keeps the chain going. The queue lives in
     * static fields, so a new process starts with an empty list and arms nothing further.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        notificationManager.notify(id, notification);
        scheduleNextNotification();
    }

    /**
     * Builds the notification for the queue entry at timeToNotify and is called after
     * currentNotification has been incremented. Its inbox lines list the messages of every queued
     * entry from index 0 through this one, so the third entry shows three lines.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    Notification createNotification(CustomNotification customNotification, double timeToNotify){
        //Variables for app details
        int labelId = TPNEnvironment.getActivity().getApplicationContext().getApplicationInfo().labelRes;
        // The package name scopes the by-name drawable lookups below for the small icon and the
        // optional large icon.
        String packageName = TPNEnvironment.getActivity().getApplicationContext().getPackageName();
        //Folder reference to the app icon (should exist on drawable folder)
        int iconResId = TPNEnvironment.getActivity().getResources().getIdentifier("notificationicon", "drawable", packageName);
        int largeIconResId =  TPNEnvironment.getActivity().getApplicationContext().getResources().getIdentifier( "corona_statusbar_icon_default", "drawable", packageName);

        // Here we set what we want to open when the user click on the notification
        Intent notificationIntent = new Intent(TPNEnvironment.getActivity().getApplicationContext(), TPNEnvironment.getActivity().getClass());
        //Mark the opened activity as started from a local notification
        notificationIntent.putExtra("NotificationType", "local");
        // SINGLE_TOP with CLEAR_TOP brings an existing instance of the activity forward instead of
        // stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one content
        // intent whose extras are replaced each time.
        PendingIntent contentIntent = PendingIntent.getActivity(TPNEnvironment.getActivity().getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String content;
        // Only the first entry of a chain shows its own text; later ones show a count, e.g. the
        // third armed entry reads "You have 3 new alerts" because mIncrementalNotificationId was
        // incremented alongside currentNotification.
        if(currentNotification == 1) {
            content = customNotification.getMessage();
        }else{
            content = "You have " + mIncrementalNotificationId + " new alerts";
        }

        List<Integer> color = customNotification.getColor();

        // setLights receives -1, which as an ARGB int is opaque white, then the on and off times
        // in ms from the entry's led list, index 0 on and index 1 off.
        Notification.Builder mBuilder = new Notification.Builder(TPNEnvironment.getActivity().getApplicationContext())
                //-- Notification General attributes
                .setContentTitle(TPNEnvironment.getActivity().getApplicationContext().getString(labelId))
                .setContentText(content)
                //-- Icon
                .setSmallIcon(iconResId)
                //-- Behaviour attributes
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setSound(customNotification.getSound())
                //Notification color LED
                .setLights(-1, customNotification.getNotificationLed().get(0), customNotification.getNotificationLed().get(1));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
            // From the second entry of a chain on, the notification is flagged as a group summary
            // in one shared group.
            mBuilder.setGroupSummary(currentNotification > 1).setGroup("draderexNotification");
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // The color list is stored in RGBA order while Color.argb takes alpha first, hence
            // index 3 before indexes 0 to 2.
            mBuilder.setColor(Color.argb(color.get(3),color.get(0),color.get(1),color.get(2)));
        }

        Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
        // Moves events into the expanded layout
        inboxStyle.setBigContentTitle(TPNEnvironment.getActivity().getApplicationContext().getString(labelId));
        // The large icon is decoded only when the Lua useLargeIcon option was truthy.
        if(customNotification.getUseLargeIcon()) mBuilder.setLargeIcon(BitmapFactory.decodeResource(TPNEnvironment.getActivity().getApplicationContext().getResources(), largeIconResId)); // you cant access R.
        if(currentNotification > 1){
            // For example, the second armed entry gets the summary "2 new alerts ".
            inboxStyle.setSummaryText(currentNotification + " new alerts ");
        }
        // indexOf finds the entry by Double equality, which holds because timeToNotify was read
        // from this same list.
        for(int i = 0 ; i <= notificationTimes.indexOf(timeToNotify) ; i++){
            inboxStyle.addLine(notificationMessages.get(notificationTimes.get(i)).getMessage());
        }
        // Moves the expanded layout object into the notification object.
        mBuilder.setStyle(inboxStyle);
        // Build the notification.
        return mBuilder.build();
    }

    /**
     * Wraps the notification in a broadcast back to this receiver and records the intent so it can
     * be cancelled later.
     */
    public PendingIntent createPendingIntent(Notification notification){
        // Intent is created for this receiver to call its onReceive method when a notification
        // should be raised
        Intent notificationIntent = new Intent(TPNEnvironment.getActivity().getApplicationContext(), LuaLoader.class);
        // The fixed id 1 means each posted notification replaces the previous one in the tray.
        notificationIntent.putExtra(NOTIFICATION_ID, 1);
        // Include the notification as a parcelable into the scheduling intent
        notificationIntent.putExtra(NOTIFICATION, notification);
        // The request code keeps intents for different entries distinct; reusing a code after a
        // counter reset makes FLAG_UPDATE_CURRENT update the matching existing intent instead.
        PendingIntent intent = PendingIntent.getBroadcast(TPNEnvironment.getActivity().getApplicationContext(), mIncrementalNotificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntentsList.add(intent);
        return intent;
    }

    /**
     * The delay argument is an absolute elapsed-realtime time in ms, matching the ELAPSED_REALTIME
     * clock; this alarm type does not wake the device, so delivery can wait until it is awake.
     */
    public void scheduleNotification (PendingIntent intent, double delay) {
        AlarmManager alarmManager = (AlarmManager) TPNEnvironment.getActivity().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, (long)delay, intent);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void scheduleNextNotification(){
        // Does nothing once every queued entry has been armed, which ends the chain until
        // luaScheduleNotification restarts it.
        if(currentNotification < notificationTimes.size()){
            double notificationTime = notificationTimes.get(currentNotification);
            CustomNotification customNotification = notificationMessages.get(notificationTime);
            // Counters advance before building so createNotification sees the 1-based position of
            // this entry.
            currentNotification++;
            mIncrementalNotificationId++;
            Notification notification = createNotification(customNotification, notificationTime);
            PendingIntent intent = createPendingIntent(notification);
            scheduleNotification(intent, notificationTime);
        }

    }

    /**
     * Clears every notification the app has posted, cancels every recorded alarm, and resets the
     * queue and both counters so the next schedule starts a fresh chain at index 0.
     */
    public void cancelNotification () {
        NotificationManager nm = (NotificationManager) TPNEnvironment.getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        AlarmManager am = (AlarmManager) TPNEnvironment.getActivity().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        for(PendingIntent intent : pendingIntentsList){
            am.cancel(intent);
            intent.cancel();
        }
        pendingIntentsList.clear(); //Empty pending intent list
        notificationMessages.clear();
        notificationTimes.clear();
        mIncrementalNotificationId = 0;
        currentNotification = 0;
    }


    @Override
    public int invoke(LuaState L) {

        // Registers a module named by the first Lua argument with two functions; returning 1
        // reports one result to Lua.
        L.register(L.checkString(1),
           new NamedJavaFunction[]{
                new JF("cancelNotification", new JavaFunction() {
                    public int invoke(LuaState L) {
                        cancelNotification();
                        return 0;
                    }
                }),
                new JF("scheduleNotification", new JavaFunction() {
                    public int invoke(LuaState L) {
                        // Below Jelly Bean the call does nothing and returns no values.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            luaScheduleNotification(L);
                        return 0;
                    }
                })
        });

        return 1;
    }

    /**
     * Reads argument 1 as a delay in seconds, where a table gives 180000 seconds, and argument 2
     * as the options table. A bad time or alert logs and returns without queuing, while bad sound,
     * color or LED values fall back to defaults.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void luaScheduleNotification(LuaState L){
        double notificationTime;

        if(L.isTable(1)){
            notificationTime = 180000;

        }else{
            try{
                notificationTime = L.checkNumber(1);
            }catch (Exception e){
                Log.i("draderexException", "Exception get notification TIME from lua : " + e);
                return;
            }
        }
        //Correcting time to device elapsed
        notificationTime = notificationTime * 1000; //ms
        // Example: a delay of 60 becomes 60000 ms, and with elapsedRealtime at 5,000,000 the
        // stored time is 5,060,000.
        notificationTime += SystemClock.elapsedRealtime();

        String notificationMessage;
        // Unlike the fields below, a non-table second argument is not caught here and raises a Lua
        // error.
        L.checkType(2, LuaType.TABLE);
        //get notification message
        try{
            L.getField(2, "alert");
            notificationMessage = L.checkString(-1);
            L.pop(1);
        }catch (Exception e){
            Log.i("draderexException", "Exception get notification MESSAGE from lua : " + e);
            return;
        }
        //get notification sound
        L.getField(2, "sound");
        Uri sound= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if(!L.isNil(-1)){
            try{
                L.checkString(-1);
                // A name such as "beep.mp3" is cut at the first dot, so the raw resource "beep" is
                // looked up in this package.
                String[] tempSound = L.checkString(-1).split("\\.");
                int soundID = TPNEnvironment.getActivity().getApplicationContext().getResources().getIdentifier(tempSound[0], "raw", TPNEnvironment.getActivity().getApplicationContext().getPackageName());
                sound = Uri.parse("android.resource://" + TPNEnvironment.getActivity().getApplicationContext().getPackageName() + "/" + soundID);
            }catch (Exception e){
                Log.i("draderexException", "Exception get notification SOUND from lua : " + e);
                sound= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        // Each getField pushes one value, so each option is popped after reading to leave the
        // stack as it was.
        L.pop(1);
        //get notification color icon
        L.getField(2, "iconColor");
        //Default corona color
        List<Integer> iconColor = new ArrayList<>(Arrays.asList(26, 179, 255, 255)); //RGBA {R, G, B, A}
        if(!L.isNil(-1)){
            try{
                //Lua color fill 0-1 range
                iconColor.clear();
                // Reads elements 1 to 4 as fractions from 0 to 1, e.g. 0.5 gives ceil(127.5) =
                // 128; any failure restores the whole default color.
                for(int i = 1 ; i < 5 ; i++){
                    L.rawGet(-1, i);
                    iconColor.add((int) Math.ceil(255 * L.checkNumber(-1)));
                    L.pop(1);
                }
            }catch (Exception e){
                Log.i("draderexException", "Exception get notification ICON COLOR from lua : " + e);
                iconColor = new ArrayList<>(Arrays.asList(26, 179, 255, 255)); //RGBA {R, G, B, A}
            }
        }
        L.pop(1);

        L.getField(2, "useLargeIcon");
        // toBoolean turns nil, and so a missing field, into false.
        Boolean useLargeIcon = L.toBoolean(-1);
        L.pop(1);

        // Setting LED lights
        L.getField(2, "led");
        List<Integer> notificationLed = new ArrayList<>(Arrays.asList(1000, 1000)); //default 1000ms, 1000ms
        if(!L.isNil(-1)){
            try{
                notificationLed.clear();
                L.getField(-1, "timeOn");
                // The int cast truncates fractional millisecond values.
                notificationLed.add((int) L.checkNumber(-1));
                L.pop(1);
                L.getField(-1, "timeOff");
                notificationLed.add((int) L.checkNumber(-1));
                L.pop(1);
            }catch (Exception e){
                Log.i("draderexException", "Exception get notification LED configurations from lua : " + e);
                notificationLed = new ArrayList<>(Arrays.asList(1000, 1000)); //default 1000ms, 1000ms
            }
        }
        //END Setting LED lights
        L.pop(1);

        //Creating custom notification struct
        CustomNotification notification = new CustomNotification(notificationMessage, sound, iconColor, useLargeIcon, notificationLed);
        //shift the time until it no longer collides with an already queued one
        while(notificationMessages.keySet().contains(Double.valueOf(notificationTime))){
            // Keeps keys unique, so two entries requested for the same millisecond end up at t and
            // t+1.
            notificationTime += 1;
        }
        //adding Time and notification to queue
        notificationMessages.put(Double.valueOf(notificationTime), notification);
        notificationTimes.add(Double.valueOf(notificationTime));
        // Sorting keeps the queue in trigger order, so an insert can shift already armed entries
        // to a higher index.
        Collections.sort(notificationTimes);

        //If the new added time comes before the one already scheduled, bump the current scheduleNotification
        int index = notificationTimes.indexOf(notificationTime);
        // The new entry precedes the armed one when it lands at index 0 or below
        // currentNotification. Example: times [10, 20, 30] with 10 fired and 20 armed
        // (currentNotification 2); adding 15 gives index 1, so all alarms are cancelled, the
        // counters reset to 1 and 15 is armed, with 20 following from onReceive. Otherwise, when
        // index equals currentNotification and the previous time has passed, the else branch arms
        // the entry directly; if that time is still ahead, its onReceive arms this one.
        if(index == 0 || index < currentNotification){
            AlarmManager am = (AlarmManager) TPNEnvironment.getActivity().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            for(PendingIntent intent : pendingIntentsList){
                am.cancel(intent);
                intent.cancel();
            }
            pendingIntentsList.clear(); //Empty pending intent list
            // Setting both counters to index makes scheduleNextNotification arm this entry and
            // leave them at index + 1 as usual.
            mIncrementalNotificationId = index;
            currentNotification = index;

            // Later entries follow one by one through onReceive.
            scheduleNextNotification();
        }else if(index == currentNotification && notificationTimes.get(index - 1) <= SystemClock.elapsedRealtime()){
            //The one before it has already fired and scheduled nothing after it
            scheduleNextNotification();
        }
    }

    //Class that contains all the necessary info to create a notification
    private class CustomNotification {
        /**
         * The values read from one Lua options table, stored per queued time in
         * notificationMessages.
         */
        private String message;
        private Uri sound;
        /**
         * Four ints from 0 to 255 in RGBA order; createNotification reads index 3 as alpha.
         */
        private List<Integer> color; //RGBA {R, G, B, A}
        private Boolean useLargeIcon;
        /**
         * Two entries, on time then off time, in the order setLights reads them.
         */
        private List<Integer> notificationLed; //ms

        /**
         * The lists are stored as passed, not copied.
         */
        CustomNotification(String message, Uri sound, List<Integer> color, Boolean useLargeIcon, List<Integer> notificationLed){
            this.message = message;
            this.sound = sound;
            this.color = color;
            this.useLargeIcon = useLargeIcon;
            this.notificationLed = notificationLed;
        }

        public String getMessage(){
            return message;
        }

        public Uri getSound(){
            return sound;
        }

        public List<Integer> getColor(){
            return color;
        }

        Boolean getUseLargeIcon(){
            return useLargeIcon;
        }

        List<Integer> getNotificationLed(){
            return notificationLed;
        }
    }

    /**
     * Adapter that gives an anonymous JavaFunction the name under which register exposes it to
     * Lua.
     */
    private class JF implements NamedJavaFunction {
        String name;
        JavaFunction function;

        JF(String name, JavaFunction function) {
            this.name = name;
            this.function = function;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Delegates to the wrapped function and returns its result count unchanged.
         */
        public int invoke(LuaState L) {
            return this.function.invoke(L);
        }
    }
}
