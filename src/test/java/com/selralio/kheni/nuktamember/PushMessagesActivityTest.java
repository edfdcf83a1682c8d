/*
 * Checks the message list screen. TinyDB holds cached messages under "messageList", the highest
 * message id seen under "max_id", and the card under "cardnumber". Messages from the server are
 * merged with the cache newest first, and max_id advances. When the server fails, cached messages
 * are still ordered by their dates read in English whatever the default locale. A card with no
 * messages shows the empty text. tearDown restores the locale and the failing set.
 */
package com.selralio.kheni.nuktamember;

import static com.selralio.kheni.nuktamember.StandInRunner.server;
import static com.selralio.kheni.nuktamember.StandInRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.selralio.kheni.nuktamember.Activity.PushMessagesActivity;
import com.selralio.kheni.nuktamember.Model.PushMsgModel;
import com.selralio.kheni.nuktamember.Util.TinyDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Locale;

@RunWith(StandInRunner.class)
public class PushMessagesActivityTest {
    private TinyDB db;
    /**
     * Taken when the test instance is made, so tearDown can restore the default locale that one
     * test changes.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        server();
        db = new TinyDB(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server().loyalty.failing.clear();
        Locale.setDefault(locale);
    }

    private static PushMsgModel message(String id, String date, String subject) {
        PushMsgModel message = new PushMsgModel();
        message.setID(id);
        message.setMessageDate(date);
        message.setMessageSubject(subject);
        return message;
    }

    @Test
    public void newMessagesAreMergedWithTheCachedOnesNewestFirst() {
        PushMsgModel cached = new PushMsgModel();
        cached.setID("11");
        cached.setMessageDate("Mar 5 2024 3:07PM");
        cached.setMessageSubject("Welcome");
        cached.setMessageBody("Welcome to the Nukta Rewards program.");
        ArrayList<PushMsgModel> list = new ArrayList<>();
        list.add(cached);
        db.putList("messageList", list);
        db.putString("cardnumber", "100200300");
        db.putInt("max_id", 11);
        // Sets RanBefore in the activity's own preference file, so the test starts from a state
        // where the activity has already run.
        RuntimeEnvironment.getApplication().getSharedPreferences("Activity.PushMessagesActivity", Context.MODE_PRIVATE)
                .edit().putBoolean("RanBefore", true).commit();

        PushMessagesActivity activity = Robolectric.setupActivity(PushMessagesActivity.class);
        ListView messages = activity.findViewById(R.id.lv_pushmsg);
        waitFor(() -> messages.getAdapter() != null);
        // One cached message plus the server's one new message gives 2 entries, with the newer one
        // first. max_id moves from 11 to 12.
        assertEquals(2, messages.getAdapter().getCount());
        assertEquals("Double points", ((PushMsgModel) messages.getAdapter().getItem(0)).getMessageSubject());
        assertEquals("Welcome", ((PushMsgModel) messages.getAdapter().getItem(1)).getMessageSubject());
        assertEquals(12, db.getInt("max_id"));
        assertEquals(View.GONE, activity.findViewById(R.id.emptyMessageTextView).getVisibility());
        // No log line may contain the card number.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("100200300")));
    }

    @Test
    public void whenTheServerFailsTheCachedMessagesShowByTheirEnglishDates() {
        ArrayList<PushMsgModel> list = new ArrayList<>();
        list.add(message("5", "Jan 2 2024 9:00AM", "Older"));
        list.add(message("6", "Mar 5 2024 3:07PM", "Newer"));
        db.putList("messageList", list);
        db.putString("cardnumber", "100200300");
        server().loyalty.failing.add("PushMsgList");
        // Under a French default, English month abbreviations would fail to parse. "Newer" coming
        // first shows the dates are read in English.
        Locale.setDefault(Locale.FRENCH);

        PushMessagesActivity activity = Robolectric.setupActivity(PushMessagesActivity.class);
        ListView messages = activity.findViewById(R.id.lv_pushmsg);
        waitFor(() -> messages.getAdapter() != null);
        assertEquals("Newer", ((PushMsgModel) messages.getAdapter().getItem(0)).getMessageSubject());
        assertEquals("Older", ((PushMsgModel) messages.getAdapter().getItem(1)).getMessageSubject());
    }

    @Test
    public void aCardWithoutMessagesShowsTheEmptyText() {
        db.putString("cardnumber", "100200400");
        PushMessagesActivity activity = Robolectric.setupActivity(PushMessagesActivity.class);
        View empty = activity.findViewById(R.id.emptyMessageTextView);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // With no messages returned, max_id stays 0.
        assertEquals(0, db.getInt("max_id"));
    }
}
