/*
 * Writes records into the database at the paths the app uses, reads them back with a one-shot
 * listener, and checks what DataSnapshotParser makes of them. Every test begins with
 * TestSupport.reset(), and each read relies on TestSupport.idle() to deliver the listener callback
 * before the snapshot is returned. One test covers a user record with nested follow, follower and
 * block maps. The other covers beans passed to setValue and a chat room watched with a child
 * listener.
 */
package tv.pandora.plup;

import static tv.pandora.plup.TestSupport.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.data.ChatInfo;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.data.SubscriberInfo;
import tv.pandora.plup.data.UserInfo;

/** What the app writes into the database comes back through DataSnapshotParser as the app's data objects. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox whose stand-in servers TestSupport.reset() starts (one per process)
public class DataLayerTest {

    /**
     * All writes and reads go through this root built from PlupConfig's database URL, so relative
     * paths such as user/u1 resolve under it.
     */
    private final Firebase root = new Firebase(PlupConfig.FIREBASE_AUTH_URL);

    @Before
    public void reset() {
        // JUnit runs this before every test, so each test starts from TestSupport's reset state
        // rather than from records left by an earlier test.
        TestSupport.reset();
    }

    /**
     * Attaches a single-value listener and runs pending work so the callback can fire before
     * returning. The result is null if the callback has not run by then, or if the read is
     * cancelled, since onCancelled ignores the error.
     */
    private DataSnapshot read(String path) {
        // A one-element array lets the anonymous listener hand its snapshot out, because it can
        // only capture effectively final locals.
        final DataSnapshot[] snapshot = new DataSnapshot[1];
        root.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot s) {
                snapshot[0] = s;
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        // Gives the listener's callback its chance to run; whatever it has stored by now is
        // returned.
        TestSupport.idle();
        return snapshot[0];
    }

    /** The user record as MainActivity makes it at sign-up, followed and blocked from other screens, one old text number. */
    @Test
    public void userRecordParsesWithItsFollowsBlocksAndNumbersInEitherForm() {
        Firebase user = root.child("user/u1");
        // updateChildren merges these top-level fields, so the child maps written below stay
        // separate writes. Country is stored empty, and the parser is expected to turn that into
        // KR.
        user.updateChildren(map("displayName", "kim", "imgPath", "", "regDate", 1000L, "lastDate", 2000L, "type", 10000,
                "country", ""));
        // mysubscribers holds the users this one follows, keyed by uid; the parser is expected to
        // copy the key into SubscriberInfo.uid.
        user.child("mysubscribers/u2").setValue(map("displayName", "lee", "imgPath", "http://127.0.0.1/lee.jpg"));
        // subscribers holds this user's followers; each entry also carries the viewingDate that is
        // checked below.
        user.child("subscribers/u3").setValue(map("viewingDate", 3000L, "displayName", "park", "imgPath", ""));
        // block_user maps a blocked uid to true. containsBlockUser is checked for u4 and also for
        // u2, a followed user who is not blocked.
        user.child("block_user/u4").setValue(true);
        // The point value is stored as the text "15", which is the older form; the parser must
        // still give the long 15.
        user.child("point").setValue("15");

        UserInfo info = DataSnapshotParser.parseUserInfo(read("user/u1"));
        assertEquals("kim", info.getDisplayName());
        assertEquals(1000L, info.getRegDate());
        assertEquals(2000L, info.getLastDate());
        // The type was written as an int and is read back as a long.
        assertEquals(10000L, info.getType());
        assertEquals(15L, info.getPoint());
        assertEquals("KR", info.getCountry());
        SubscriberInfo follows = info.getMysubscribers().get(0);
        assertEquals("u2", follows.getUid());
        assertEquals("lee", follows.getDisplayName());
        SubscriberInfo follower = info.getSubscribers().get(0);
        assertEquals("u3", follower.getUid());
        assertEquals(3000L, follower.getViewingDate());
        assertTrue(info.containsBlockUser("u4"));
        assertFalse(info.containsBlockUser("u2"));
        // A path with no data gives a snapshot with no value, and parseUserInfo must return null
        // for it.
        assertNull(DataSnapshotParser.parseUserInfo(read("user/nobody")));
    }

    /** Objects the app hands to setValue (a chat line, a profile) are stored by their getters and read back; view-only fields stay out. */
    @Test
    public void objectsTheAppStoresReadBackThroughTheParser() {
        // Collects every chat line the child listener parses, in the order onChildAdded fires.
        final List<ChatInfo> lines = new ArrayList<>();
        Firebase chat = root.child("chat/room1");
        // limitToLast(1) keeps only the newest line in the window. Each push that enters the
        // window fires onChildAdded, so both lines reach the list.
        chat.limitToLast(1).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot s, String previous) {
                lines.add(DataSnapshotParser.parseChatInfo(s));
            }

            @Override
            public void onChildChanged(DataSnapshot s, String previous) {
            }

            @Override
            public void onChildRemoved(DataSnapshot s) {
            }

            @Override
            public void onChildMoved(DataSnapshot s, String previous) {
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        ChatInfo joined = new ChatInfo("", "kim", "u1");
        // Type -1 with an empty message is the form MainScreenTest reads as a viewer having joined
        // a room.
        joined.setType(-1);
        chat.push().setValue(joined);
        ChatInfo said = new ChatInfo("hello", "kim", "u1");
        // The colour is set only on the object; the loop below checks that it never reaches the
        // stored data.
        said.setNicknameColor("#ff0000");
        chat.push().setValue(said);
        // Delivers both pushes and their listener callbacks before the checks run.
        TestSupport.idle();

        ChatInfo last = lines.get(lines.size() - 1);
        assertEquals("hello", last.getMessage());
        assertEquals("kim", last.getAuthor());
        assertEquals("u1", last.getUid());
        // The default type 0 and the timestamp the object set for itself both survive the round
        // trip.
        assertEquals(0, last.getType());
        assertEquals(said.getTimeStamp(), last.getTimeStamp());
        assertEquals(-1, lines.get(0).getType());
        // Every stored line is checked for the missing nicknameColor key, including the join line.
        for (DataSnapshot line : read("chat/room1").getChildren()) {
            assertFalse(line.hasChild("nicknameColor"));
        }

        ProfileInfo profile = new ProfileInfo();
        profile.setDisplayName("kim");
        profile.setImgPath("http://127.0.0.1/kim.jpg");
        // setValue on a bean stores its getter values as fields under profile/u1.
        root.child("profile/u1").setValue(profile);
        ProfileInfo parsed = DataSnapshotParser.parseProfileInfo(read("profile/u1"));
        assertEquals("kim", parsed.getDisplayName());
        assertEquals("http://127.0.0.1/kim.jpg", parsed.getImgPath());
        // The same record also maps directly through DataSnapshot.getValue, which only works if
        // the stored field names match ProfileInfo's bean properties.
        assertEquals("kim", read("profile/u1").getValue(ProfileInfo.class).getDisplayName());
    }
}
