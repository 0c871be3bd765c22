/*
 * Tests message storage and queries against the server started by WithServer. setUp registers a
 * user and adds three older news messages, 3001 to 3003, beside the server's own 1001 (news) and
 * 1002 (sale). The first test sets a limit of two per category, updates, and checks which messages
 * are kept and how the SDK queries answer. It then fetches again to check that read state survives
 * and nothing is doubled. The second test checks the unread count, including the -1 answer when
 * push is off or there is no registered ID.
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.quavalor.popinfo.sdk.background.MessageQueries;
import jp.quavalor.popinfo.sdk.background.PopinfoSettings;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends WithServer {

	@Before
	public void setUp() throws Exception {
		AndroidHost.registered();
		for (int i = 1; i <= 3; i++) {
			// All three share the category news and are older than 1001, so they compete with it
			// under the per-category limit.
			server.addMessage("example-app", null, new JSONObject()
					.put("id", "300" + i).put("type", "normal").put("test", "0").put("shop", "Shop")
					.put("icon", "").put("title", "News " + i).put("content-type", "text/plain")
					.put("content", "Body " + i).put("url", "http://localhost/news/" + i)
					.put("category", "news").put("message", "News " + i)
					.put("time", "2026/01/0" + i + " 09:00:00"));
		}
	}

	private static Set<Long> ids(List<PopinfoMessage> messages) {
		Set<Long> ids = new HashSet<>();
		for (PopinfoMessage message : messages) {
			ids.add(message.id);
		}
		return ids;
	}

	@Test
	public void listLandsOnceEachKeepsTheNewestPerCategoryAndAnswersQueries() {
		// With a limit of 2 per category, news keeps 1001 and 3003 and drops 3002 and 3001.
		PopinfoSettings.setMessagesNum(app(), 2);
		Answer<Boolean> updated = new Answer<>();
		PopinfoUtilsAsync.updateMessages(app(), updated);
		// updated.get idles the main looper, so the update's callback has run before the result is
		// checked.
		assertTrue(updated.get());

		// news: 3001..3003 from January and 1001 from now, keeping the two newest; sale: 1002.
		List<PopinfoMessage> all = PopinfoUtils.getPopinfoAllMessages(app());
		assertEquals(Set.of(1001L, 1002L, 3003L), ids(all));
		assertFalse(all.get(0).read);
		// getPopinfoMessages and the cursor return a narrower set than getPopinfoAllMessages: here
		// 1001 and 1002, without 3003.
		assertEquals(Set.of(1001L, 1002L), ids(PopinfoUtils.getPopinfoMessages(app())));
		try (Cursor cursor = PopinfoUtils.getPopinfoMessageCursor(app())) {
			assertEquals(2, cursor.getCount());
		}
		assertEquals("News 3", PopinfoUtils.getPopinfoMessage(app(), 3003).title);
		assertNull(PopinfoUtils.getPopinfoMessage(app(), 3002));

		// Fetched again from the start, stored messages keep their read state and are not doubled.
		PopinfoMessageProvider.updateReadFlag(app(), "3003", 1);
		// Removing popinfo_last_message_time makes getInfoList fetch the whole list again, which
		// is what shows stored rows are not doubled.
		PopinfoPrefs.removeKey(app(), "popinfo_last_message_time");
		MessageQueries.getInfoList(app());
		assertEquals(Set.of(1001L, 1002L, 3003L), ids(PopinfoUtils.getPopinfoAllMessages(app())));
		// 1001 and 1002 are still unread and 3003 was marked read, which gives 2.
		assertEquals(2, PopinfoUtils.getUnreadMessagesCount(app()));

		Answer<String> url = new Answer<>();
		PopinfoUtilsAsync.getUrlFromId(app(), 3003, url);
		assertEquals("http://localhost/news/3", url.get());
	}

	@Test
	public void unreadCountIsMinusOneWhenPushIsOffOrUnregistered() {
		Answer<Integer> count = new Answer<>();
		PopinfoUtilsAsync.getUnreadMessagesCount(app(), count);
		// A registered user with push on gets 5 here.
		assertEquals(Integer.valueOf(5), count.get());

		PopinfoPrefs.putBool(app(), "popinfo_enabled", false);
		PopinfoUtilsAsync.getUnreadMessagesCount(app(), count);
		assertEquals(Integer.valueOf(-1), count.get());
		assertEquals(-1, PopinfoUtils.getUnreadMessagesCount(app()));

		PopinfoPrefs.putBool(app(), "popinfo_enabled", true);
		// With push back on but no registered ID, the answer is -1 again, so both conditions are
		// needed for a real count.
		PopinfoPrefs.setServerRegisteredId(app(), null);
		PopinfoUtilsAsync.getUnreadMessagesCount(app(), count);
		assertEquals(Integer.valueOf(-1), count.get());
	}
}
